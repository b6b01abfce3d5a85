/*
 * Reports whether a config entry is defined statically.
 */
package com.evrevio.security.securityconf;

public interface StaticDefinable {
    boolean isStatic();
}
