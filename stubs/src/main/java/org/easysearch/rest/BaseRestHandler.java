/* Stand-in for the host's BaseRestHandler: prepares a request, rejects unread parameters, then runs the work. */
package org.easysearch.rest;

import java.io.IOException;
import java.util.Set;
import java.util.TreeSet;

import org.easysearch.client.node.NodeClient;

public abstract class BaseRestHandler implements RestHandler {

    public abstract String getName();

    protected abstract RestChannelConsumer prepareRequest(RestRequest request, NodeClient client) throws IOException;

    @Override
    public final void handleRequest(final RestRequest request, final RestChannel channel, final NodeClient client) throws Exception {
        final RestChannelConsumer action = prepareRequest(request, client);
        // Parameters are checked only after prepareRequest, because that is where the handler reads them.
        final Set<String> unconsumed = new TreeSet<>(request.params().keySet());
        unconsumed.removeAll(request.consumedParams());
        if (!unconsumed.isEmpty()) {
            RestController.sendError(channel, RestStatus.BAD_REQUEST, "illegal_argument_exception",
                "request [" + request.path() + "] contains unrecognized parameters: " + unconsumed);
            return;
        }
        action.accept(channel);
    }

    @FunctionalInterface
    public interface RestChannelConsumer {
        void accept(RestChannel channel) throws Exception;
    }
}
