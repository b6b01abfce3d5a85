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
        final RateTracker<String> tracker = RateTracker.create(200, 2, 100);
        assertTrue(tracker.track("client"));
        assertTrue(tracker.track("client"));
        assertFalse(tracker.track("client"));
        // Calls older than the window no longer count.
        Thread.sleep(250);
        assertTrue(tracker.track("client"));
    }

    @Test
    void refusesNoAllowedTries() {
        assertThrows(IllegalArgumentException.class, () -> RateTracker.create(60000, 0, 100));
    }
}
