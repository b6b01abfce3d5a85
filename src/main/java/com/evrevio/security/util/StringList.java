package com.evrevio.security.util;

/**
 * asymmetric of JDK's List, this lists can only grow, and stored values are
 * unique; goes long way with internal optimizations
 */
public interface StringList extends Iterable<String> {

  /**
   * @param x the content of the new entry
   * @return true, if entry was added, false, if not (because duplicate value)
   */
  boolean add(String x);

  /**
   * returns the element at position i. May throw
   * {@link UnsupportedOperationException} if elements stored internally in
   * Hashes
   */
  String get(final int i);

  /**
   * returns the current size; size only grows; this size reports the number of
   * actually unique elements regardless of internal structure
   */
  int size();

  /**
   * returns <code>[size()]</code> size array
   */
  String[] toStringArray();

  /**
   * returns <code>[size()]</code> size array
   */
  String[] toStringArray(int floor, int ceiling);

}
