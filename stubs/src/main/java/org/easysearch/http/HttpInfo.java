/* Stand-in for the host's HttpInfo: a node's HTTP addresses, as nodes info reports them. */
package org.easysearch.http;

import org.easysearch.common.transport.BoundTransportAddress;

public class HttpInfo {

    private final BoundTransportAddress address;

    public HttpInfo(final BoundTransportAddress address, final long maxContentLength) {
        this.address = address;
    }

    public BoundTransportAddress address() {
        return address;
    }
}
