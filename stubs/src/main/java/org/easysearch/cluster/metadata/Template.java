/* Stand-in for the host's Template: the settings, mappings and aliases a composable template gives a new index. */
package org.easysearch.cluster.metadata;

import java.util.Map;

import org.easysearch.common.compress.CompressedXContent;
import org.easysearch.common.settings.Settings;

public class Template {
    private final Settings settings;
    private final CompressedXContent mappings;
    private final Map<String, AliasMetadata> aliases;

    public Template(Settings settings, CompressedXContent mappings, Map<String, AliasMetadata> aliases) {
        this.settings = settings;
        this.mappings = mappings;
        this.aliases = aliases;
    }

    public Settings settings() {
        return settings;
    }

    public CompressedXContent mappings() {
        return mappings;
    }

    public Map<String, AliasMetadata> aliases() {
        return aliases;
    }
}
