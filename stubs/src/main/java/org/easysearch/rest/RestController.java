/* Stand-in for the host's RestController: finds the handler of a request by method and path and runs it. */
package org.easysearch.rest;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.function.UnaryOperator;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.easysearch.client.node.NodeClient;
import org.easysearch.common.xcontent.XContentBuilder;

public class RestController {

    private static final Logger log = LogManager.getLogger(RestController.class);

    private final UnaryOperator<RestHandler> wrapper;
    private final NodeClient client;
    // path template -> method -> (wrapped) handler
    private final Map<String, Map<RestRequest.Method, RestHandler>> routes = new LinkedHashMap<>();

    public RestController(final UnaryOperator<RestHandler> wrapper, final NodeClient client) {
        this.wrapper = wrapper;
        this.client = client;
    }

    public void registerHandler(final RestHandler handler) {
        final RestHandler wrapped = wrapper == null ? handler : wrapper.apply(handler);
        for (RestHandler.Route route : handler.routes()) {
            routes.computeIfAbsent(route.getPath(), k -> new EnumMap<>(RestRequest.Method.class)).put(route.getMethod(), wrapped);
            log.info("registered REST route [{} {}]", route.getMethod(), route.getPath());
        }
    }

    public void dispatchRequest(final RestRequest request, final RestChannel channel) {
        try {
            final String[] segments = request.path().split("/");
            RestHandler handler = null;
            Map<String, String> pathParams = null;
            String bestRank = null;
            boolean pathKnown = false;
            for (Map.Entry<String, Map<RestRequest.Method, RestHandler>> route : routes.entrySet()) {
                final Map<String, String> params = match(route.getKey(), segments);
                if (params == null) {
                    continue;
                }
                pathKnown = true;
                final RestHandler candidate = route.getValue().get(request.method());
                final String rank = rank(route.getKey());
                // Among the templates that match, the one with a literal at the first differing segment wins.
                if (candidate != null && (bestRank == null || rank.compareTo(bestRank) > 0)) {
                    handler = candidate;
                    pathParams = params;
                    bestRank = rank;
                }
            }
            if (handler == null) {
                // Unlike the host's RestController, which puts an Allow header that lists the
                // permitted methods on a 405 response, this stub sends only the JSON error body.
                final RestStatus status = pathKnown ? RestStatus.METHOD_NOT_ALLOWED : RestStatus.NOT_FOUND;
                sendError(channel, status, status.name().toLowerCase(Locale.ROOT),
                    "no handler found for uri [" + request.uri() + "] and method [" + request.method() + "]");
                return;
            }
            request.params().putAll(pathParams);
            handler.handleRequest(request, channel, client);
        } catch (Exception e) {
            log.error("failed to handle [{} {}]", request.method(), request.uri(), e);
            try {
                final String type = e.getClass().getSimpleName().replaceAll("([a-z])([A-Z])", "$1_$2").toLowerCase(Locale.ROOT);
                sendError(channel, RestStatus.INTERNAL_SERVER_ERROR, type, e.getMessage());
            } catch (IOException io) {
                throw new UncheckedIOException(io);
            }
        }
    }

    /** The path parameters when the template matches the segments, else null. */
    private static Map<String, String> match(final String template, final String[] segments) {
        final String[] parts = template.split("/");
        if (parts.length != segments.length) {
            return null;
        }
        final Map<String, String> params = new HashMap<>();
        for (int i = 0; i < parts.length; i++) {
            if (parts[i].startsWith("{") && parts[i].endsWith("}")) {
                params.put(parts[i].substring(1, parts[i].length() - 1), RestRequest.decode(segments[i]));
            } else if (!parts[i].equals(segments[i])) {
                return null;
            }
        }
        return params;
    }

    /** One character a segment, '1' for a literal and '0' for a parameter, so that literals sort higher. */
    private static String rank(final String template) {
        final StringBuilder rank = new StringBuilder();
        for (String part : template.split("/")) {
            rank.append(part.startsWith("{") ? '0' : '1');
        }
        return rank.toString();
    }

    static void sendError(final RestChannel channel, final RestStatus status, final String type, final String reason)
        throws IOException {
        final XContentBuilder builder = channel.newBuilder();
        builder.startObject().startObject("error").field("type", type).field("reason", reason).endObject();
        builder.field("status", status.getStatus()).endObject();
        channel.sendResponse(new BytesRestResponse(status, builder));
    }
}
