/* Stand-in for the host's ClusterStateAction: the action type that answers the current cluster state. */
package org.easysearch.action.admin.cluster.state;

import org.easysearch.action.ActionType;

public class ClusterStateAction extends ActionType<ClusterStateResponse> {
    public static final ClusterStateAction INSTANCE = new ClusterStateAction();

    private ClusterStateAction() {
        super("cluster:monitor/state");
    }
}
