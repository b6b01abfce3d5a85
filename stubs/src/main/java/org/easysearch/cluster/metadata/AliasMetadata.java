/* Stand-in for the host's AliasMetadata: an alias name carried by an index or a template. */
package org.easysearch.cluster.metadata;

public class AliasMetadata {
    private final String alias;

    private AliasMetadata(String alias) {
        this.alias = alias;
    }

    public String alias() {
        return alias;
    }

    public static Builder newAliasMetadataBuilder(String alias) {
        return new Builder(alias);
    }

    public static class Builder {
        private final String alias;

        private Builder(String alias) {
            this.alias = alias;
        }

        public AliasMetadata build() {
            return new AliasMetadata(alias);
        }
    }
}
