/*
 * The rate tracker for a single allowed try: the first call of a client is within the limit and
 * every later one is not, until the client is reset. No time window applies.
 */
package com.evrevio.security.util;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class SingleTryRateTracker<ClientIdType> implements RateTracker<ClientIdType> {

    private final Set<ClientIdType> tried = ConcurrentHashMap.newKeySet();

    @Override
    public boolean track(final ClientIdType clientId) {
        return tried.add(clientId);
    }

    @Override
    public void reset(final ClientIdType clientId) {
        tried.remove(clientId);
    }
}
