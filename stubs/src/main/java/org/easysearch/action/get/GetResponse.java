/* Stand-in for the host's GetResponse: the document found (as JSON source), or isExists false. */
package org.easysearch.action.get;

import java.util.Map;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import org.easysearch.action.ActionResponse;

public class GetResponse extends ActionResponse {
    private static final ObjectMapper MAPPER = new ObjectMapper();

    private final String index;
    private final String id;
    private final String source;

    /** source is the document's JSON text, null when the document does not exist. */
    public GetResponse(String index, String id, String source) {
        this.index = index;
        this.id = id;
        this.source = source;
    }

    public boolean isExists() {
        return source != null;
    }

    public String getId() {
        return id;
    }

    public String getSourceAsString() {
        return source;
    }

    @SuppressWarnings("unchecked")
    public Map<String, Object> getSourceAsMap() {
        if (source == null) {
            return null;
        }
        try {
            return MAPPER.readValue(source, Map.class);
        } catch (JsonProcessingException e) {
            throw new IllegalStateException(e);
        }
    }
}
