/*
 * Stand-in for the host's WriteRequest: a write that carries a refresh policy. The in-memory store
 * makes every write visible at once, so the policy changes nothing there.
 */
package org.easysearch.action.support;

public interface WriteRequest<R extends WriteRequest<R>> {
    enum RefreshPolicy { NONE, IMMEDIATE, WAIT_UNTIL }

    R setRefreshPolicy(RefreshPolicy refreshPolicy);
}
