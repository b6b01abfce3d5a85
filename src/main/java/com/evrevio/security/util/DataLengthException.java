/*
 * An unchecked crypto exception with an optional message. Both constructors delegate to
 * RuntimeCryptoException, so callers may catch either type.
 */
package com.evrevio.security.util;

public class DataLengthException
    extends RuntimeCryptoException
{
    /**
     * Base constructor.
     */
    public DataLengthException() {
    }

    /**
     * Create a DataLengthException with the given message.
     *
     * @param message the message to be carried with the exception.
     */
    public DataLengthException(String message) {
        super(message);
    }
}
