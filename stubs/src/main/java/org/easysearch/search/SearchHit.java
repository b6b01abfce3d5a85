/* Stand-in for the host's SearchHit: one matching document's index, id and (unless not fetched) its JSON source. */
package org.easysearch.search;

import java.util.Map;

import org.easysearch.common.bytes.BytesArray;
import org.easysearch.common.xcontent.XContentHelper;
import org.easysearch.common.xcontent.XContentType;

public class SearchHit {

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

    public Map<String, Object> getSourceAsMap() {
        return source == null ? null : XContentHelper.convertToMap(new BytesArray(source), false, XContentType.JSON).v2();
    }
}
