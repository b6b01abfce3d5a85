/* Stand-in for the host's ResourceAlreadyExistsException: a resource of that name exists already. */
package org.easysearch;

import org.apache.logging.log4j.message.ParameterizedMessage;

public class ResourceAlreadyExistsException extends RuntimeException {

    public ResourceAlreadyExistsException(final String msg, final Object... args) {
        super(ParameterizedMessage.format(msg, args));
    }
}
