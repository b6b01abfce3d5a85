/*
 * Reports whether a config entry is marked hidden or reserved.
 */
package com.evrevio.security.securityconf;

public interface Hideable {
    boolean isHidden();
    boolean isReserved();
}
