/*
 * Stand-in for the host's ClusterState: an immutable snapshot of the cluster's name, nodes,
 * metadata, routing table and blocks. Changes go through a builder that copies a state.
 */
package org.easysearch.cluster;

import org.easysearch.cluster.block.ClusterBlocks;
import org.easysearch.cluster.metadata.Metadata;
import org.easysearch.cluster.node.DiscoveryNodes;
import org.easysearch.cluster.routing.RoutingTable;

public class ClusterState {
    private final ClusterName clusterName;
    private final DiscoveryNodes nodes;
    private final Metadata metadata;
    private final RoutingTable routingTable;
    private final ClusterBlocks blocks;

    private ClusterState(Builder builder) {
        this.clusterName = builder.clusterName;
        this.nodes = builder.nodes;
        this.metadata = builder.metadata;
        this.routingTable = builder.routingTable;
        this.blocks = builder.blocks;
    }

    public ClusterName getClusterName() {
        return clusterName;
    }

    public DiscoveryNodes nodes() {
        return nodes;
    }

    public Metadata metadata() {
        return metadata;
    }

    public RoutingTable routingTable() {
        return routingTable;
    }

    public ClusterBlocks blocks() {
        return blocks;
    }

    public static Builder builder(ClusterName clusterName) {
        return new Builder(clusterName);
    }

    public static Builder builder(ClusterState state) {
        Builder builder = new Builder(state.clusterName);
        builder.nodes = state.nodes;
        builder.metadata = state.metadata;
        builder.routingTable = state.routingTable;
        builder.blocks = state.blocks;
        return builder;
    }

    public static class Builder {
        private final ClusterName clusterName;
        private DiscoveryNodes nodes = DiscoveryNodes.builder().build();
        private Metadata metadata = Metadata.builder().build();
        private RoutingTable routingTable = RoutingTable.builder().build();
        private ClusterBlocks blocks = ClusterBlocks.builder().build();

        private Builder(ClusterName clusterName) {
            this.clusterName = clusterName;
        }

        public Builder nodes(DiscoveryNodes nodes) {
            this.nodes = nodes;
            return this;
        }

        public Builder metadata(Metadata metadata) {
            this.metadata = metadata;
            return this;
        }

        public Builder metadata(Metadata.Builder metadata) {
            return metadata(metadata.build());
        }

        public Builder routingTable(RoutingTable routingTable) {
            this.routingTable = routingTable;
            return this;
        }

        public Builder blocks(ClusterBlocks blocks) {
            this.blocks = blocks;
            return this;
        }

        public ClusterState build() {
            return new ClusterState(this);
        }
    }
}
