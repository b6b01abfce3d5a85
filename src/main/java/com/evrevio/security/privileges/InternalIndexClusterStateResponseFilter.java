/*
 * Returns a copy of a cluster state with the model provider index, the rules index, the audit_log
 * data stream and its backing indices removed. The names dropped from metadata are collected first
 * and then used to clean the routing table and the index blocks, so all three stay consistent. A
 * null state, or a state without metadata, is returned as it is. The original state is never
 * modified, because every change goes through builders.
 */
package com.evrevio.security.privileges;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.easysearch.cluster.ClusterState;
import org.easysearch.cluster.block.ClusterBlocks;
import org.easysearch.cluster.metadata.DataStream;
import org.easysearch.cluster.metadata.IndexMetadata;
import org.easysearch.cluster.metadata.Metadata;
import org.easysearch.cluster.routing.RoutingTable;

public final class InternalIndexClusterStateResponseFilter {
    private static final String MODEL_PROVIDER_INDEX = ".model_provider";
    private static final String RULES_INDEX = ".match_rules";
    private static final String AUDIT_DATA_STREAM = "audit_log";
    /**
     * Backing indices are matched by prefix and generation, so .ds-audit_log-000001 is removed while
     * .ds-audit_log-old-000001, which backs another data stream, stays.
     */
    private static final String AUDIT_BACKING_PREFIX = ".ds-audit_log-";

    private InternalIndexClusterStateResponseFilter() {}

    public static ClusterState filter(ClusterState state) {
        if (state == null || state.metadata() == null) {
            return state;
        }

        Set<String> removedIndices = new HashSet<String>();
        Metadata.Builder metadataBuilder = Metadata.builder(state.metadata());
        // Iterates the original metadata while removing from the builder, so the loop never
        // changes the collection it walks.
        for (IndexMetadata indexMetadata : state.metadata()) {
            String name = indexMetadata.getIndex().getName();
            if (isProtectedName(name)) {
                metadataBuilder.remove(name);
                removedIndices.add(name);
            }
        }

        // The data-stream map is copied because removeIf changes the map it is called on.
        Map<String, DataStream> dataStreams = new HashMap<String, DataStream>(state.metadata().dataStreams());
        dataStreams.keySet().removeIf(InternalIndexClusterStateResponseFilter::isProtectedName);
        metadataBuilder.dataStreams(dataStreams);

        RoutingTable routingTable = state.routingTable();
        // Routing and blocks are rebuilt only when some index was removed; otherwise the original
        // objects are reused.
        if (routingTable != null && !removedIndices.isEmpty()) {
            RoutingTable.Builder routingTableBuilder = RoutingTable.builder(routingTable);
            for (String index : removedIndices) {
                routingTableBuilder.remove(index);
            }
            routingTable = routingTableBuilder.build();
        }

        ClusterBlocks blocks = state.blocks();
        if (blocks != null && !removedIndices.isEmpty()) {
            ClusterBlocks.Builder blocksBuilder = ClusterBlocks.builder().blocks(blocks);
            for (String index : removedIndices) {
                blocksBuilder.removeIndexBlocks(index);
            }
            blocks = blocksBuilder.build();
        }

        return ClusterState.builder(state)
            .metadata(metadataBuilder)
            .routingTable(routingTable)
            .blocks(blocks)
            .build();
    }

    /**
     * Matches exact, case-sensitive names and the audit backing prefix followed by a generation only,
     * with no wildcards: ".match_rules" matches, ".match_rules_old" does not, and null never matches.
     */
    static boolean isProtectedName(String name) {
        if (name == null) {
            return false;
        }
        return MODEL_PROVIDER_INDEX.equals(name)
            || RULES_INDEX.equals(name)
            || AUDIT_DATA_STREAM.equals(name)
            || (name.startsWith(AUDIT_BACKING_PREFIX) && name.substring(AUDIT_BACKING_PREFIX.length()).matches("\\d+"));
    }
}
