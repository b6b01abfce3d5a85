package com.evrevio.security.util;

/**
 * interface that a message digest conforming to this specification <b>should</b> implement.
 */
public interface ExtendedDigest extends Digest
{
    /**
     * Return the size in bytes of the internal buffer the digest applies it's compression
     * function to.
     *
     * @return byte length of the digests internal buffer.
     */
    int getByteLength();
}
