/* Stand-in for the host's IndexResponse: where a document was written and whether it was created or updated. */
package org.easysearch.action.index;

import org.easysearch.action.DocWriteResponse;

public class IndexResponse extends DocWriteResponse {
    public IndexResponse(String index, String id, Result result) {
        super(index, id, result);
    }
}
