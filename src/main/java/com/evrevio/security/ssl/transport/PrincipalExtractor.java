/*
 * Extracts a principal from a peer certificate for the REST API handlers. Nothing calls a member
 * of it yet, so it declares none.
 */
package com.evrevio.security.ssl.transport;

public interface PrincipalExtractor {
}
