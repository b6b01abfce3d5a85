/*
 * Stand-in for the host's IndexMetadata: an index (name and UUID), its settings and aliases. Shard
 * and replica counts come from index.number_of_shards (default 1) and index.number_of_replicas
 * (default 0); the short keys without "index." are read too, as the host does.
 */
package org.easysearch.cluster.metadata;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import org.easysearch.common.settings.Settings;
import org.easysearch.index.Index;

public class IndexMetadata {
    private final Index index;
    private final Settings settings;
    private final Map<String, AliasMetadata> aliases;

    private IndexMetadata(Index index, Settings settings, Map<String, AliasMetadata> aliases) {
        this.index = index;
        this.settings = settings;
        this.aliases = Collections.unmodifiableMap(aliases);
    }

    public Index getIndex() {
        return index;
    }

    public Map<String, AliasMetadata> getAliases() {
        return aliases;
    }

    public int getNumberOfShards() {
        return intSetting("number_of_shards", 1);
    }

    public int getNumberOfReplicas() {
        return intSetting("number_of_replicas", 0);
    }

    private int intSetting(String name, int defaultValue) {
        return settings.getAsInt("index." + name, settings.getAsInt(name, defaultValue));
    }

    public static Builder builder(String name) {
        return new Builder(name);
    }

    public static class Builder {
        private final String name;
        private Settings settings = Settings.EMPTY;
        private final Map<String, AliasMetadata> aliases = new LinkedHashMap<>();

        private Builder(String name) {
            this.name = name;
        }

        public Builder settings(Settings settings) {
            this.settings = settings;
            return this;
        }

        public Builder putAlias(AliasMetadata alias) {
            aliases.put(alias.alias(), alias);
            return this;
        }

        /** The index gets a new random UUID, as a newly created index does. */
        public IndexMetadata build() {
            return new IndexMetadata(new Index(name, UUID.randomUUID().toString()), settings, new LinkedHashMap<>(aliases));
        }
    }
}
