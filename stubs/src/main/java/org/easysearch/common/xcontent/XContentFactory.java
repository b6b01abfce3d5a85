/* Stand-in for the host's XContentFactory: makes JSON builders. */
package org.easysearch.common.xcontent;

import java.io.IOException;

public final class XContentFactory {

    private XContentFactory() {
    }

    public static XContentBuilder jsonBuilder() throws IOException {
        return new XContentBuilder();
    }
}
