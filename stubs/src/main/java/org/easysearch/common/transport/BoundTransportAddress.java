/* Stand-in for the host's BoundTransportAddress: the addresses a server listens on and the one it publishes. */
package org.easysearch.common.transport;

public final class BoundTransportAddress {

    private final TransportAddress[] boundAddresses;
    private final TransportAddress publishAddress;

    public BoundTransportAddress(final TransportAddress[] boundAddresses, final TransportAddress publishAddress) {
        this.boundAddresses = boundAddresses;
        this.publishAddress = publishAddress;
    }

    public TransportAddress publishAddress() {
        return publishAddress;
    }
}
