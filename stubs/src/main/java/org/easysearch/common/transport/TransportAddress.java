/* Stand-in for the host's TransportAddress: a host and port of a node or a caller. */
package org.easysearch.common.transport;

import java.net.InetAddress;
import java.net.InetSocketAddress;

public final class TransportAddress {

    private final InetSocketAddress address;

    public TransportAddress(final InetAddress address, final int port) {
        this(new InetSocketAddress(address, port));
    }

    public TransportAddress(final InetSocketAddress address) {
        this.address = address;
    }

    public InetSocketAddress address() {
        return address;
    }

    public int getPort() {
        return address.getPort();
    }

    public String getAddress() {
        return address.getHostString();
    }

    @Override
    public String toString() {
        return getAddress() + ":" + getPort();
    }
}
