/* Stand-in for the host's DeleteRequest: removes one document by index and id. */
package org.easysearch.action.delete;

import org.easysearch.action.ActionRequest;
import org.easysearch.action.IndicesRequest;
import org.easysearch.action.support.WriteRequest;

public class DeleteRequest extends ActionRequest implements IndicesRequest, WriteRequest<DeleteRequest> {
    private final String index;
    private final String id;
    private RefreshPolicy refreshPolicy = RefreshPolicy.NONE;

    public DeleteRequest(String index, String id) {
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

    @Override
    public DeleteRequest setRefreshPolicy(RefreshPolicy refreshPolicy) {
        // The policy is kept here but never read; the host uses it to decide when searches see the
        // delete.
        this.refreshPolicy = refreshPolicy;
        return this;
    }
}
