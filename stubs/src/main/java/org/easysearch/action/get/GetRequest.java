/* Stand-in for the host's GetRequest: reads one document by index and id. */
package org.easysearch.action.get;

import org.easysearch.action.ActionRequest;
import org.easysearch.action.IndicesRequest;

public class GetRequest extends ActionRequest implements IndicesRequest {
    private final String index;
    private final String id;

    public GetRequest(String index, String id) {
        this.index = index;
        this.id = id;
    }

    public String index() {
        return index;
    }

    public String id() {
        return id;
    }

    @Override
    public String[] indices() {
        return new String[] { index };
    }
}
