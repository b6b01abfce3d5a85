/* Stand-in for the host's ClusterAdminClient: nodes info and cluster state. */
package org.easysearch.client;

import org.easysearch.action.ActionFuture;
import org.easysearch.action.admin.cluster.node.info.NodesInfoRequest;
import org.easysearch.action.admin.cluster.node.info.NodesInfoResponse;
import org.easysearch.action.admin.cluster.state.ClusterStateRequest;
import org.easysearch.action.admin.cluster.state.ClusterStateResponse;

public interface ClusterAdminClient {
    ActionFuture<NodesInfoResponse> nodesInfo(NodesInfoRequest request);

    ActionFuture<ClusterStateResponse> state(ClusterStateRequest request);
}
