/* Stand-in for the host's ClusterStateHealth: status and shard counts computed from a state's routing table. */
package org.easysearch.cluster.health;

import org.easysearch.cluster.ClusterState;
import org.easysearch.cluster.routing.RoutingTable;
import org.easysearch.cluster.routing.RoutingTable.ShardState;

public class ClusterStateHealth {
    private ClusterHealthStatus status = ClusterHealthStatus.GREEN;
    private int activePrimaryShards;
    private int activeShards;
    private int relocatingShards;
    private int initializingShards;
    private int unassignedShards;

    /**
     * Only the routing table is read here, so a global block with status SERVICE_UNAVAILABLE
     * leaves the status as the shards make it, unlike the host, which reports RED for such a
     * block.
     */
    public ClusterStateHealth(ClusterState state) {
        for (RoutingTable.ShardRouting shard : state.routingTable().allShards()) {
            if (shard.active()) {
                activeShards++;
                if (shard.primary()) {
                    activePrimaryShards++;
                }
            } else if (shard.primary()) {
                status = ClusterHealthStatus.RED;
            } else if (status == ClusterHealthStatus.GREEN) {
                status = ClusterHealthStatus.YELLOW;
            }
            if (shard.state() == ShardState.RELOCATING) {
                relocatingShards++;
            } else if (shard.state() == ShardState.INITIALIZING) {
                initializingShards++;
            } else if (shard.state() == ShardState.UNASSIGNED) {
                unassignedShards++;
            }
        }
    }

    public ClusterHealthStatus getStatus() {
        return status;
    }

    public int getActivePrimaryShards() {
        return activePrimaryShards;
    }

    public int getActiveShards() {
        return activeShards;
    }

    public int getRelocatingShards() {
        return relocatingShards;
    }

    public int getInitializingShards() {
        return initializingShards;
    }

    public int getUnassignedShards() {
        return unassignedShards;
    }
}
