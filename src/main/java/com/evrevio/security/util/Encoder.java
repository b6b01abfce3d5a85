package com.evrevio.security.util;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Encode and decode byte arrays (typically from binary to 7-bit ASCII
 * encodings).
 */
public interface Encoder {
  /**
   * @return the maximum amount of output to be expected when the specified
   *         number of bytes are encoded.
   */
  int getEncodedLength(int inputLength);

  /**
   * @return the maximum number of bytes when a string of the specified length
   *         is decoded.
   */
  int getMaxDecodedLength(int stringLength);

  /**
   * @param buffer buffer
   * @param offset offset
   * @param length length
   * @param out out encoded output stream
   * @return the number of bytes produced.
   * @throws java.io.IOException IOException
   */
  int encode(byte[] buffer, int offset, int length, OutputStream out) throws IOException;

  /**
   * decode the Base64-encoded byte data writing it to the given output stream,
   * whitespace characters will be ignored.
   *
   * @return the number of bytes produced.
   * @param data data byte
   * @param off off byte
   * @param length length byte
   * @param out out byte
   * @throws java.io.IOException IOException
   */
  int decode(byte[] data, int off, int length, OutputStream out) throws IOException;

  /**
   * decode the Base64-encoded String data writing it to the given output stream,
   * whitespace characters will be ignored.
   *
   * @param data data byte
   * @param out out byte
   * @return the number of bytes produced.
   * @throws java.io.IOException IOException
   */
  int decode(String data, OutputStream out) throws IOException;
}
