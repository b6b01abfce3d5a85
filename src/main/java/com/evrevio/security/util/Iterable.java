/*
 * Re-declares the JDK Iterable contract in this package so that types here, such as StringList,
 * extend one shared interface. iterator() is overridden only to attach stricter documented
 * expectations for implementers.
 */
package com.evrevio.security.util;

import java.util.Iterator;

public interface Iterable<T> extends java.lang.Iterable<T> {

  /**
   * Please do not throw ConcurrentModificationException, if iterator is called
   * with mods of possibly immutable list; make new iterator every time and use
   * it as needed; make modifications to internal state of the iterator not
   * cause exception. Most implementations of this method should employ some
   * kind of protection with synchronized {...} block
   *
   * @return the iterator
   */
  @Override
  Iterator<T> iterator();

}
