/* Stand-in for the host's ClusterStateResponse: the cluster name and the state answered. */
package org.easysearch.action.admin.cluster.state;

import org.easysearch.action.ActionResponse;
import org.easysearch.cluster.ClusterName;
import org.easysearch.cluster.ClusterState;

public class ClusterStateResponse extends ActionResponse {
    private final ClusterName clusterName;
    private final ClusterState state;

    public ClusterStateResponse(ClusterName clusterName, ClusterState state) {
        this.clusterName = clusterName;
        this.state = state;
    }

    public ClusterName getClusterName() {
        return clusterName;
    }

    public ClusterState getState() {
        return state;
    }
}
