/* Stand-in for the host's NodesInfoResponse: one NodeInfo per node. */
package org.easysearch.action.admin.cluster.node.info;

import java.util.List;

import org.easysearch.action.ActionResponse;

public class NodesInfoResponse extends ActionResponse {
    private final List<NodeInfo> nodes;

    public NodesInfoResponse(List<NodeInfo> nodes) {
        this.nodes = nodes;
    }

    public List<NodeInfo> getNodes() {
        return nodes;
    }
}
