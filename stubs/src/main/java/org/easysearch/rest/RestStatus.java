/* Stand-in for the host's RestStatus: the HTTP statuses that the node answers with. */
package org.easysearch.rest;

public enum RestStatus {
    OK(200),
    CREATED(201),
    BAD_REQUEST(400),
    UNAUTHORIZED(401),
    FORBIDDEN(403),
    NOT_FOUND(404),
    METHOD_NOT_ALLOWED(405),
    CONFLICT(409),
    GONE(410),
    INTERNAL_SERVER_ERROR(500),
    NOT_IMPLEMENTED(501),
    SERVICE_UNAVAILABLE(503);

    private final int status;

    RestStatus(final int status) {
        this.status = status;
    }

    public int getStatus() {
        return status;
    }
}
