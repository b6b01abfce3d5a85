/* Stand-in for the host's ClusterBlocks: the global blocks and the blocks per index. */
package org.easysearch.cluster.block;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.easysearch.rest.RestStatus;

public class ClusterBlocks {
    private final Set<ClusterBlock> global;
    private final Map<String, Set<ClusterBlock>> indices;

    private ClusterBlocks(Set<ClusterBlock> global, Map<String, Set<ClusterBlock>> indices) {
        this.global = Collections.unmodifiableSet(global);
        this.indices = Collections.unmodifiableMap(indices);
    }

    public Map<String, Set<ClusterBlock>> indices() {
        return indices;
    }

    public boolean hasGlobalBlockWithStatus(RestStatus status) {
        return global.stream().anyMatch(block -> block.status() == status);
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        private final Set<ClusterBlock> global = new HashSet<>();
        private final Map<String, Set<ClusterBlock>> indices = new HashMap<>();

        public Builder blocks(ClusterBlocks blocks) {
            global.addAll(blocks.global);
            blocks.indices.forEach((index, set) -> indices.computeIfAbsent(index, k -> new HashSet<>()).addAll(set));
            return this;
        }

        public Builder addIndexBlock(String index, ClusterBlock block) {
            indices.computeIfAbsent(index, k -> new HashSet<>()).add(block);
            return this;
        }

        public Builder removeIndexBlocks(String index) {
            indices.remove(index);
            return this;
        }

        public ClusterBlocks build() {
            Map<String, Set<ClusterBlock>> copy = new HashMap<>();
            indices.forEach((index, set) -> copy.put(index, Collections.unmodifiableSet(new HashSet<>(set))));
            return new ClusterBlocks(new HashSet<>(global), copy);
        }
    }
}
