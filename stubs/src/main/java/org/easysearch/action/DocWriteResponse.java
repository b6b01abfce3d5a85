/* Stand-in for the host's DocWriteResponse: the index, id and outcome of a document write. */
package org.easysearch.action;

public abstract class DocWriteResponse extends ActionResponse {
    public enum Result { CREATED, UPDATED, DELETED, NOT_FOUND }

    private final String index;
    private final String id;
    private final Result result;

    protected DocWriteResponse(String index, String id, Result result) {
        this.index = index;
        this.id = id;
        this.result = result;
    }

    public String getIndex() {
        return index;
    }

    public String getId() {
        return id;
    }

    public Result getResult() {
        return result;
    }
}
