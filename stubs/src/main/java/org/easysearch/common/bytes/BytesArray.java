/* Stand-in for the host's BytesArray: bytes held in one array. */
package org.easysearch.common.bytes;

import java.nio.charset.StandardCharsets;

public final class BytesArray extends BytesReference {

    private final byte[] bytes;

    public BytesArray(final byte[] bytes) {
        this.bytes = bytes;
    }

    public BytesArray(final String text) {
        this(text.getBytes(StandardCharsets.UTF_8));
    }

    @Override
    byte[] array() {
        return bytes;
    }
}
