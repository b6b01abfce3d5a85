/*
 * Keeps, per client, the timestamps of its calls inside the time window, and allows a client at
 * most allowedTries calls in that window. At most maxEntries clients are kept; the least recently
 * tracked one is dropped first, so memory stays bounded.
 */
package com.evrevio.security.util;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.Map;

public class HeapBasedRateTracker<ClientIdType> implements RateTracker<ClientIdType> {

    private final long timeWindowMs;
    private final int allowedTries;
    private final Map<ClientIdType, Deque<Long>> calls;

    public HeapBasedRateTracker(final long timeWindowMs, final int allowedTries, final int maxEntries) {
        this.timeWindowMs = timeWindowMs;
        this.allowedTries = allowedTries;
        // Access order makes the eldest entry the least recently tracked client.
        this.calls = new LinkedHashMap<ClientIdType, Deque<Long>>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(final Map.Entry<ClientIdType, Deque<Long>> eldest) {
                return size() > maxEntries;
            }
        };
    }

    @Override
    public synchronized boolean track(final ClientIdType clientId) {
        final long now = System.currentTimeMillis();
        final Deque<Long> timestamps = calls.computeIfAbsent(clientId, k -> new ArrayDeque<>());
        while (!timestamps.isEmpty() && timestamps.peekFirst() <= now - timeWindowMs) {
            timestamps.pollFirst();
        }
        timestamps.addLast(now);
        return timestamps.size() <= allowedTries;
    }

    @Override
    public synchronized void reset(final ClientIdType clientId) {
        calls.remove(clientId);
    }
}
