/*
 * The audit sink that the REST API handlers are handed. Nothing calls a member of it yet, so it
 * declares none.
 */
package com.evrevio.security.auditlog;

public interface AuditLog {
}
