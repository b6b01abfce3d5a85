/* Stand-in for the host's RestRequest: one HTTP request with its query and path parameters. */
package org.easysearch.rest;

import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.easysearch.common.bytes.BytesArray;
import org.easysearch.common.bytes.BytesReference;
import org.easysearch.common.xcontent.XContentType;

public class RestRequest {

    public enum Method { GET, POST, PUT, DELETE, HEAD, PATCH, OPTIONS }

    private final Method method;
    private final String uri;
    private final String path;
    private final Map<String, String> params = new HashMap<>();
    // Names read through param(..): BaseRestHandler rejects the others.
    private final Set<String> consumed = new HashSet<>();
    private final Map<String, List<String>> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    private final BytesReference content;
    private final InetSocketAddress remoteAddress;

    public RestRequest(final Method method, final String uri, final Map<String, List<String>> headers,
                       final BytesReference content, final InetSocketAddress remoteAddress) {
        this.method = method;
        this.uri = uri;
        final int query = uri.indexOf('?');
        this.path = query < 0 ? uri : uri.substring(0, query);
        if (query >= 0) {
            for (String pair : uri.substring(query + 1).split("&")) {
                if (!pair.isEmpty()) {
                    final int eq = pair.indexOf('=');
                    params.put(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
                }
            }
        }
        this.headers.putAll(headers);
        this.content = content == null ? new BytesArray(new byte[0]) : content;
        this.remoteAddress = remoteAddress;
    }

    static String decode(final String text) {
        return URLDecoder.decode(text, StandardCharsets.UTF_8);
    }

    public Method method() {
        return method;
    }

    public String uri() {
        return uri;
    }

    public String path() {
        return path;
    }

    public String param(final String key) {
        consumed.add(key);
        return params.get(key);
    }

    public String param(final String key, final String defaultValue) {
        final String value = param(key);
        return value == null ? defaultValue : value;
    }

    /** The live parameters; RestController adds the path parameters here. */
    public Map<String, String> params() {
        return params;
    }

    Set<String> consumedParams() {
        return consumed;
    }

    public String header(final String name) {
        final List<String> values = headers.get(name);
        return values == null || values.isEmpty() ? null : values.get(0);
    }

    public Map<String, List<String>> getHeaders() {
        return headers;
    }

    public boolean hasContent() {
        return content.length() > 0;
    }

    public BytesReference content() {
        return content;
    }

    public XContentType getXContentType() {
        return XContentType.fromMediaType(header("Content-Type"));
    }

    public InetSocketAddress getRemoteAddress() {
        return remoteAddress;
    }
}
