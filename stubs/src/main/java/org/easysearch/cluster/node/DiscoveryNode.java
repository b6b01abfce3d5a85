/* Stand-in for the host's DiscoveryNode: a node's name, id and transport address; every node holds data. */
package org.easysearch.cluster.node;

import org.easysearch.common.transport.TransportAddress;

public class DiscoveryNode {
    private final String name;
    private final String id;
    private final TransportAddress address;

    public DiscoveryNode(String name, String id, TransportAddress address) {
        this.name = name;
        this.id = id;
        this.address = address;
    }

    public String getName() {
        return name;
    }

    public String getId() {
        return id;
    }

    public TransportAddress getAddress() {
        return address;
    }

    public boolean isDataNode() {
        return true;
    }
}
