/*
 * Defines a per-client rate limiter. track records a call and reports whether the client is still
 * within its allowance, and reset drops a client's history. The static create factory picks an
 * implementation from the number of allowed tries and rejects zero or negative counts.
 */
package com.evrevio.security.util;

public interface RateTracker<ClientIdType> {

  /**
   * Tracks the current timestamp and checks whether the rate is too high.
   * @param clientId the ID of a client to track the activity for.
   * @return true if and only if the number of calls for the timeframe is still within the limit,
   * otherwise false.
   */
  boolean track(final ClientIdType clientId);

  /**
   * Removes all data for the given client.
   * @param clientId the ID of a client to clear.
   */
  void reset(final ClientIdType clientId);

  /**
   * With one allowed try, the window and capacity arguments are not used: create(60000, 1, 100)
   * returns a SingleTryRateTracker, while create(60000, 3, 100) builds a HeapBasedRateTracker with
   * all three values.
   */
  static <ClientIdType> RateTracker<ClientIdType> create(final long timeWindowMs, final int allowedTries, final int maxEntries) {
    if (allowedTries == 1) {
      return new SingleTryRateTracker<>();
    } else if (allowedTries > 1) {
      return new HeapBasedRateTracker<>(timeWindowMs, allowedTries, maxEntries);
    }
    // Reached only when allowedTries is zero or less, since the branches above cover every
    // positive count.
    throw new IllegalArgumentException("allowedTries must be > 0: " + allowedTries);
  }
}
