/* Stand-in for the host's Strings: the string helpers that the plugin calls. */
package org.easysearch.common;

import java.io.IOException;
import java.io.UncheckedIOException;

import org.easysearch.common.bytes.BytesReference;
import org.easysearch.common.xcontent.ToXContent;
import org.easysearch.common.xcontent.XContentBuilder;
import org.easysearch.common.xcontent.XContentFactory;

public final class Strings {

    private Strings() {
    }

    public static boolean isNullOrEmpty(final String s) {
        return s == null || s.isEmpty();
    }

    /** The JSON text that the object writes of itself. */
    public static String toString(final ToXContent toXContent) {
        try {
            final XContentBuilder builder = XContentFactory.jsonBuilder();
            toXContent.toXContent(builder, ToXContent.EMPTY_PARAMS);
            return BytesReference.bytes(builder).utf8ToString();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
