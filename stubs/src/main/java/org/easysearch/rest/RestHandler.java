/* Stand-in for the host's RestHandler: handles the requests of its routes. */
package org.easysearch.rest;

import java.util.Collections;
import java.util.List;

import org.easysearch.client.node.NodeClient;

public interface RestHandler {

    void handleRequest(RestRequest request, RestChannel channel, NodeClient client) throws Exception;

    default List<Route> routes() {
        return Collections.emptyList();
    }

    class Route {

        private final RestRequest.Method method;
        private final String path;

        public Route(final RestRequest.Method method, final String path) {
            this.method = method;
            this.path = path;
        }

        public RestRequest.Method getMethod() {
            return method;
        }

        public String getPath() {
            return path;
        }
    }
}
