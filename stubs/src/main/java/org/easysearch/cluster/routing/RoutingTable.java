/*
 * Stand-in for the host's RoutingTable: the shard copies of each index and their states. The
 * stand-in cluster has one node, so add(IndexMetadata) starts each primary there and leaves each
 * replica unassigned (a replica never shares its primary's node).
 */
package org.easysearch.cluster.routing;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.easysearch.cluster.metadata.IndexMetadata;

public class RoutingTable {
    public enum ShardState { UNASSIGNED, INITIALIZING, STARTED, RELOCATING }

    /** One copy of one shard. */
    public record ShardRouting(String index, int shardId, boolean primary, ShardState state) {
        public boolean active() {
            return state == ShardState.STARTED || state == ShardState.RELOCATING;
        }
    }

    private final Map<String, List<ShardRouting>> indices;

    private RoutingTable(Map<String, List<ShardRouting>> indices) {
        this.indices = Collections.unmodifiableMap(indices);
    }

    public boolean hasIndex(String index) {
        return indices.containsKey(index);
    }

    /** Every shard copy of every index. */
    public List<ShardRouting> allShards() {
        List<ShardRouting> shards = new ArrayList<>();
        indices.values().forEach(shards::addAll);
        return shards;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static Builder builder(RoutingTable routingTable) {
        Builder builder = new Builder();
        builder.indices.putAll(routingTable.indices);
        return builder;
    }

    public static class Builder {
        private final Map<String, List<ShardRouting>> indices = new TreeMap<>();

        public Builder add(IndexMetadata indexMetadata) {
            String name = indexMetadata.getIndex().getName();
            List<ShardRouting> shards = new ArrayList<>();
            for (int shard = 0; shard < indexMetadata.getNumberOfShards(); shard++) {
                shards.add(new ShardRouting(name, shard, true, ShardState.STARTED));
                for (int replica = 0; replica < indexMetadata.getNumberOfReplicas(); replica++) {
                    shards.add(new ShardRouting(name, shard, false, ShardState.UNASSIGNED));
                }
            }
            indices.put(name, Collections.unmodifiableList(shards));
            return this;
        }

        public Builder remove(String index) {
            indices.remove(index);
            return this;
        }

        public RoutingTable build() {
            return new RoutingTable(new TreeMap<>(indices));
        }
    }
}
