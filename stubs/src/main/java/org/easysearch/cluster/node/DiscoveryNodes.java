/* Stand-in for the host's DiscoveryNodes: the cluster's nodes by id, and which one is the local node. */
package org.easysearch.cluster.node;

import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class DiscoveryNodes implements Iterable<DiscoveryNode> {
    private final Map<String, DiscoveryNode> nodes;
    private final String localNodeId;

    private DiscoveryNodes(Map<String, DiscoveryNode> nodes, String localNodeId) {
        this.nodes = Collections.unmodifiableMap(nodes);
        this.localNodeId = localNodeId;
    }

    public boolean nodeExists(String nodeId) {
        return nodes.containsKey(nodeId);
    }

    public int getSize() {
        return nodes.size();
    }

    public Map<String, DiscoveryNode> getDataNodes() {
        // Every node passes this filter, because the stub's DiscoveryNode.isDataNode always gives
        // true, so this returns all nodes; the host keeps only nodes whose roles include data.
        Map<String, DiscoveryNode> dataNodes = new LinkedHashMap<>(nodes);
        dataNodes.values().removeIf(node -> !node.isDataNode());
        return dataNodes;
    }

    public DiscoveryNode getLocalNode() {
        return localNodeId == null ? null : nodes.get(localNodeId);
    }

    @Override
    public Iterator<DiscoveryNode> iterator() {
        return nodes.values().iterator();
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        private final Map<String, DiscoveryNode> nodes = new LinkedHashMap<>();
        private String localNodeId;

        public Builder add(DiscoveryNode node) {
            nodes.put(node.getId(), node);
            return this;
        }

        public Builder localNodeId(String localNodeId) {
            this.localNodeId = localNodeId;
            return this;
        }

        public DiscoveryNodes build() {
            return new DiscoveryNodes(new LinkedHashMap<>(nodes), localNodeId);
        }
    }
}
