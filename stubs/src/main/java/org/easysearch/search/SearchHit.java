/* Stand-in for the host's SearchHit: one matching document's index, id and (unless not fetched) its JSON source. */
package org.easysearch.search;

import java.util.Map;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

public class SearchHit {
    private static final ObjectMapper MAPPER = new ObjectMapper();

    private final String index;
    private final String id;
    private final String source;

    /** source is the JSON text of the fetched source, null when the source was not fetched. */
    public SearchHit(String index, String id, String source) {
        this.index = index;
        this.id = id;
        this.source = source;
    }

    public String getIndex() {
        return index;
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
