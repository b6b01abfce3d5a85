/*
 * The rate trackers that RateTracker.create picks by the number of allowed tries.
 */
package com.evrevio.security.util;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class RateTrackerTest {

    @Test
    void singleTryAllowsOneCallUntilReset() {
        final RateTracker<String> tracker = RateTracker.create(60000, 1, 100);
        assertTrue(tracker.track("client"));
        assertFalse(tracker.track("client"));
        assertTrue(tracker.track("other"));
        tracker.reset("client");
        assertTrue(tracker.track("client"));
    }

    @Test
    void heapBasedAllowsTheTriesInsideTheWindow() throws InterruptedException {
        final RateTracker<String> tracker = RateTracker.create(200, 3, 100);
        for (int i = 0; i < 3; i++) {
            assertTrue(tracker.track("client"));
        }
        assertFalse(tracker.track("client"));
        // Calls older than the window no longer count.
        Thread.sleep(250);
        assertTrue(tracker.track("client"));
        assertTrue(tracker.track("client"));
        assertTrue(tracker.track("client"));
        assertFalse(tracker.track("client"));
        tracker.reset("client");
        assertTrue(tracker.track("client"));
    }

    @Test
    void heapBasedDropsTheClientThatWaitedLongest() {
        final RateTracker<String> tracker = RateTracker.create(60000, 3, 2);
        for (int i = 0; i < 3; i++) {
            assertTrue(tracker.track("a"));
            assertTrue(tracker.track("b"));
        }
        // A third client pushes out "a", the one tracked least recently; "b" keeps its history.
        assertTrue(tracker.track("c"));
        assertFalse(tracker.track("b"));
        // "a" starts afresh and pushes out "c", which waited longer than the just-tracked "b".
        assertTrue(tracker.track("a"));
        assertFalse(tracker.track("b"));
    }

    @Test
    void refusesNoAllowedTries() {
        assertThrows(IllegalArgumentException.class, () -> RateTracker.create(60000, 0, 100));
        assertThrows(IllegalArgumentException.class, () -> RateTracker.create(60000, -1, 100));
    }
}
