/* Stand-in for the host's CompressedXContent: mappings JSON kept as text (nothing is compressed here). */
package org.easysearch.common.compress;

public final class CompressedXContent {

    private final String json;

    public CompressedXContent(final String json) {
        this.json = json;
    }

    public String string() {
        return json;
    }
}
