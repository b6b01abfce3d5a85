/* Stand-in for the host's BytesReference: read-only bytes, such as a request body or built JSON. */
package org.easysearch.common.bytes;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import org.easysearch.common.xcontent.XContentBuilder;

public abstract class BytesReference {

    abstract byte[] array();

    public int length() {
        return array().length;
    }

    public String utf8ToString() {
        return new String(array(), StandardCharsets.UTF_8);
    }

    public static byte[] toBytes(final BytesReference reference) {
        return reference.array().clone();
    }

    /** Closes the builder and takes what it wrote. */
    public static BytesReference bytes(final XContentBuilder builder) {
        builder.close();
        return new BytesArray(((ByteArrayOutputStream) builder.getOutputStream()).toByteArray());
    }
}
