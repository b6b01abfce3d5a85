/* Stand-in for the host's ToXContent: an object that writes itself into an XContentBuilder. */
package org.easysearch.common.xcontent;

import java.io.IOException;

public interface ToXContent {

    Params EMPTY_PARAMS = new Params() {
    };

    XContentBuilder toXContent(XContentBuilder builder, Params params) throws IOException;

    interface Params {
    }
}
