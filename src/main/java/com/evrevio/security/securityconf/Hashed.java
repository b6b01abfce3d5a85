/*
 * Lets a config entry read, replace or clear its stored hash.
 */
package com.evrevio.security.securityconf;

public interface Hashed {
    String getHash();
    void setHash(String hash);
    void clearHash();
}
