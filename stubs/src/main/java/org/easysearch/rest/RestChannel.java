/* Stand-in for the host's RestChannel: where a handler builds and sends its one response. */
package org.easysearch.rest;

import java.io.IOException;

import org.easysearch.common.xcontent.XContentBuilder;

public interface RestChannel {

    XContentBuilder newBuilder() throws IOException;

    RestRequest request();

    void sendResponse(RestResponse response);
}
