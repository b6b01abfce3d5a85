/* Stand-in for the host's GetResponse: the document found (as JSON source), or isExists false. */
package org.easysearch.action.get;

import java.util.Map;

import org.easysearch.action.ActionResponse;
import org.easysearch.common.bytes.BytesArray;
import org.easysearch.common.xcontent.XContentHelper;
import org.easysearch.common.xcontent.XContentType;

public class GetResponse extends ActionResponse {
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

    public Map<String, Object> getSourceAsMap() {
        return source == null ? null : XContentHelper.convertToMap(new BytesArray(source), false, XContentType.JSON).v2();
    }
}
