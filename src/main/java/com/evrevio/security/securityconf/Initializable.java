/*
 * Reports whether an implementing component has finished initializing.
 */
package com.evrevio.security.securityconf;

public interface Initializable {
    boolean isInitialized();
}
