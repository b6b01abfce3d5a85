/*
 * Stand-in for the host's ClusterService: holds the node's current cluster state.
 * Construct it as new ClusterService(clusterName, initialState), where initialState is built with
 * ClusterState.builder(clusterName).nodes(...).metadata(Metadata.builder().clusterUUID(uuid)).build().
 * updateState is the stand-in's way to publish a new state (the host does it through its master
 * service); updates are serialized so that none is lost.
 */
package org.easysearch.cluster.service;

import java.util.function.UnaryOperator;

import org.easysearch.cluster.ClusterName;
import org.easysearch.cluster.ClusterState;

public class ClusterService {
    private final ClusterName clusterName;
    private volatile ClusterState state;

    public ClusterService(ClusterName clusterName, ClusterState initialState) {
        this.clusterName = clusterName;
        this.state = initialState;
    }

    public ClusterName getClusterName() {
        return clusterName;
    }

    public ClusterState state() {
        return state;
    }

    public synchronized ClusterState updateState(UnaryOperator<ClusterState> update) {
        state = update.apply(state);
        return state;
    }
}
