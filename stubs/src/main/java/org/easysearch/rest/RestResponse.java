/* Stand-in for the host's RestResponse: status, body, content type and extra headers of an answer. */
package org.easysearch.rest;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.easysearch.common.bytes.BytesReference;

public abstract class RestResponse {

    private final Map<String, List<String>> headers = new LinkedHashMap<>();

    public abstract RestStatus status();

    public abstract BytesReference content();

    public abstract String contentType();

    public void addHeader(final String name, final String value) {
        headers.computeIfAbsent(name, k -> new ArrayList<>()).add(value);
    }

    public Map<String, List<String>> getHeaders() {
        return headers;
    }
}
