/* Stand-in for the host's IndexNotFoundException: a named index does not exist (REST status 404). */
package org.easysearch.index;

import org.easysearch.rest.RestStatus;

public class IndexNotFoundException extends RuntimeException {
    public IndexNotFoundException(String index) {
        super("no such index [" + index + "]");
    }

    public RestStatus status() {
        return RestStatus.NOT_FOUND;
    }
}
