/* Stand-in for the host's DeleteResponse: DELETED, or NOT_FOUND when there was no such document. */
package org.easysearch.action.delete;

import org.easysearch.action.DocWriteResponse;

public class DeleteResponse extends DocWriteResponse {
    public DeleteResponse(String index, String id, Result result) {
        super(index, id, result);
    }
}
