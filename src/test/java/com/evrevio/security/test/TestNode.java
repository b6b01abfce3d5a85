/*
 * Boots the example node (host stand-in, the plugin loaded from example/plugins) on a free HTTP
 * port, and sends HTTP requests to it the way a user's curl does.
 */
package com.evrevio.security.test;

import com.evrevio.security.DefaultObjectMapper;
import com.fasterxml.jackson.databind.JsonNode;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpHeaders;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import org.easysearch.common.settings.Settings;
import org.easysearch.common.util.concurrent.ThreadContext;
import org.easysearch.node.ExampleNode;

/**
 * Wraps a started ExampleNode with an HttpClient, sending requests to a base URL that is fixed
 * when the node is wrapped. Close it to shut the node down; try-with-resources in the tests does
 * so.
 */
public final class TestNode implements AutoCloseable {

    private final ExampleNode node;
    private final HttpClient http = HttpClient.newHttpClient();
    private final String base;

    private TestNode(final ExampleNode node) {
        this.node = node;
        // The address is read only after start, when port 0 has become the port the node actually
        // bound.
        this.base = "http://" + node.httpAddress().toString();
    }

    public static TestNode start() throws Exception {
        return start(Settings.EMPTY);
    }

    public static TestNode start(final Settings overrides) throws Exception {
        // http.port 0 lets the OS choose a free port; overrides are applied afterwards, so caller
        // settings win, including a different http.port.
        final ExampleNode node = new ExampleNode(Path.of("example"),
            Settings.builder().put("http.port", 0).put(overrides).build());
        node.start();
        return new TestNode(node);
    }

    public ExampleNode node() {
        return node;
    }

    public Response request(final String method, final String path, final String user, final String password, final String body)
        throws IOException, InterruptedException {
        final Map<String, String> headers = new HashMap<>();
        if (user != null) {
            // A null user sends no Authorization header, and the password is then ignored; a null
            // password with a user becomes the text "null".
            final String credentials = user + ":" + password;
            headers.put("Authorization", "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8)));
        }
        return request(method, path, headers, body);
    }

    public Response request(final String method, final String path, final Map<String, String> headers, final String body)
        throws IOException, InterruptedException {
        final HttpRequest.Builder builder = HttpRequest.newBuilder(URI.create(base + path))
            .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body));
        if (body != null) {
            builder.header("Content-Type", "application/json");
        }
        // Caller headers are added after Content-Type; builder.header adds a value rather than
        // replacing one, so a caller Content-Type is sent alongside it.
        headers.forEach(builder::header);
        // Blocks until the whole response body has been read as a string.
        final HttpResponse<String> response = http.send(builder.build(), HttpResponse.BodyHandlers.ofString());
        return new Response(response.statusCode(), response.body(), response.headers());
    }

    /**
     * Runs the call as the plugin's own configuration requests run: a clean context marked with
     * _security_conf_request.
     */
    public <T> T asConfigRequest(final Callable<T> call) throws Exception {
        final ThreadContext threadContext = node.threadPool().getThreadContext();
        // The stash is restored on close, so the marker header is gone after the call returns or
        // throws.
        try (ThreadContext.StoredContext ignore = threadContext.stashContext()) {
            threadContext.putHeader("_security_conf_request", "true");
            return call.call();
        }
    }

    @Override
    public void close() {
        node.close();
    }

    public record Response(int status, String body, HttpHeaders headers) {
        public JsonNode json() throws IOException {
            // Parses the body on each call and throws IOException if the body is not JSON.
            return DefaultObjectMapper.objectMapper.readTree(body);
        }
    }
}
