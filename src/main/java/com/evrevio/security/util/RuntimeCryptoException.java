/*
 * An unchecked base exception for crypto failures, so callers need not declare it.
 * DataLengthException extends it.
 */
package com.evrevio.security.util;

/**
 * The foundation class for the exceptions thrown by the crypto packages.
 */
public class RuntimeCryptoException
    extends RuntimeException
{
    public RuntimeCryptoException() {
        super();
    }

    public RuntimeCryptoException(String message) {
        super(message);
    }
}
