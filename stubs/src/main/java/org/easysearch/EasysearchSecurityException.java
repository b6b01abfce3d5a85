/* Stand-in for the host's EasysearchSecurityException: a security failure with an HTTP status. */
package org.easysearch;

import org.apache.logging.log4j.message.ParameterizedMessage;
import org.easysearch.rest.RestStatus;

public class EasysearchSecurityException extends RuntimeException {

    private final RestStatus status;

    public EasysearchSecurityException(final String msg, final Object... args) {
        this(msg, RestStatus.INTERNAL_SERVER_ERROR, args);
    }

    public EasysearchSecurityException(final String msg, final Throwable cause, final Object... args) {
        super(ParameterizedMessage.format(msg, args), cause);
        this.status = RestStatus.INTERNAL_SERVER_ERROR;
    }

    public EasysearchSecurityException(final String msg, final RestStatus status, final Object... args) {
        super(ParameterizedMessage.format(msg, args));
        this.status = status;
    }

    public RestStatus status() {
        return status;
    }
}
