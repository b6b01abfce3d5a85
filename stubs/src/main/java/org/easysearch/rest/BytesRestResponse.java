/* Stand-in for the host's BytesRestResponse: a response whose body is taken whole when it is made. */
package org.easysearch.rest;

import org.easysearch.common.bytes.BytesArray;
import org.easysearch.common.bytes.BytesReference;
import org.easysearch.common.xcontent.XContentBuilder;

public class BytesRestResponse extends RestResponse {

    private final RestStatus status;
    private final String contentType;
    private final BytesReference content;

    public BytesRestResponse(final RestStatus status, final XContentBuilder builder) {
        // Always labels the body as JSON, whereas the library's constructor takes the content type
        // from the builder, which may hold YAML, CBOR or SMILE.
        this(status, "application/json; charset=UTF-8", BytesReference.bytes(builder));
    }

    public BytesRestResponse(final RestStatus status, final String contentType, final String content) {
        this(status, contentType, new BytesArray(content));
    }

    public BytesRestResponse(final RestStatus status, final String textContent) {
        this(status, "text/plain; charset=UTF-8", textContent);
    }

    private BytesRestResponse(final RestStatus status, final String contentType, final BytesReference content) {
        this.status = status;
        this.contentType = contentType;
        this.content = content;
    }

    @Override
    public RestStatus status() {
        return status;
    }

    @Override
    public BytesReference content() {
        return content;
    }

    @Override
    public String contentType() {
        return contentType;
    }
}
