/* Stand-in for the host's AcknowledgedResponse: whether a cluster-state change was acknowledged. */
package org.easysearch.action.support.master;

import org.easysearch.action.ActionResponse;

public class AcknowledgedResponse extends ActionResponse {
    private final boolean acknowledged;

    public AcknowledgedResponse(boolean acknowledged) {
        this.acknowledged = acknowledged;
    }

    public boolean isAcknowledged() {
        return acknowledged;
    }
}
