/* Stand-in for the host's XContentType: the content formats that the node reads. */
package org.easysearch.common.xcontent;

import java.util.Locale;

public enum XContentType {
    JSON("application/json"),
    YAML("application/yaml");

    private final String mediaType;

    XContentType(final String mediaType) {
        this.mediaType = mediaType;
    }

    /** The type of a Content-Type value such as "application/json; charset=UTF-8"; null when unknown. */
    public static XContentType fromMediaType(final String mediaType) {
        if (mediaType == null) {
            return null;
        }
        final String bare = mediaType.split(";")[0].trim().toLowerCase(Locale.ROOT);
        for (XContentType type : values()) {
            if (type.mediaType.equals(bare)) {
                return type;
            }
        }
        return null;
    }
}
