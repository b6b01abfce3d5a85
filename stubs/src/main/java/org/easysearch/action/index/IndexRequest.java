/*
 * Stand-in for the host's IndexRequest: writes one document (source as JSON) into an index, under
 * the given id or a random one when none is set. The source is turned into JSON text at once, as
 * the host does, so later changes to the caller's map do not reach the stored document.
 */
package org.easysearch.action.index;

import java.util.Map;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import org.easysearch.action.ActionRequest;
import org.easysearch.action.IndicesRequest;
import org.easysearch.action.support.WriteRequest;
import org.easysearch.common.bytes.BytesArray;
import org.easysearch.common.xcontent.XContentHelper;
import org.easysearch.common.xcontent.XContentType;

public class IndexRequest extends ActionRequest implements IndicesRequest, WriteRequest<IndexRequest> {
    private static final ObjectMapper MAPPER = new ObjectMapper();

    private final String index;
    private String id;
    private String source;
    private RefreshPolicy refreshPolicy = RefreshPolicy.NONE;

    public IndexRequest(String index) {
        this.index = index;
    }

    public IndexRequest id(String id) {
        this.id = id;
        return this;
    }

    public String id() {
        return id;
    }

    public String index() {
        return index;
    }

    @Override
    public String[] indices() {
        return new String[] { index };
    }

    public IndexRequest source(Map<String, ?> source) {
        try {
            this.source = MAPPER.writeValueAsString(source);
        } catch (JsonProcessingException e) {
            throw new IllegalArgumentException("failed to serialize the source: " + e.getMessage(), e);
        }
        return this;
    }

    public Map<String, Object> sourceAsMap() {
        return source == null ? null : XContentHelper.convertToMap(new BytesArray(source), false, XContentType.JSON).v2();
    }

    @Override
    public IndexRequest setRefreshPolicy(RefreshPolicy refreshPolicy) {
        this.refreshPolicy = refreshPolicy;
        return this;
    }
}
