/* Stand-in for the host's NodeInfo: a node and the info parts requested for it (here: HttpInfo, null when not requested or unknown). */
package org.easysearch.action.admin.cluster.node.info;

import org.easysearch.cluster.node.DiscoveryNode;
import org.easysearch.http.HttpInfo;

public class NodeInfo {
    private final DiscoveryNode node;
    private final HttpInfo http;

    public NodeInfo(DiscoveryNode node, HttpInfo http) {
        this.node = node;
        this.http = http;
    }

    public DiscoveryNode getNode() {
        return node;
    }

    public <T> T getInfo(Class<T> clazz) {
        return clazz.isInstance(http) ? clazz.cast(http) : null;
    }
}
