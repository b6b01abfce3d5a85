/* Stand-in for the host's Environment: the node's config and plugins directories. */
package org.easysearch.env;

import java.nio.file.Path;

import org.easysearch.common.settings.Settings;

public class Environment {

    private final Path configDir;
    private final Path pluginsDir;

    public Environment(final Settings settings, final Path configPath) {
        // An unset path.home resolves from the working directory; the host throws.
        final Path home = Path.of(settings.get("path.home", ""));
        this.configDir = configPath != null ? configPath : home.resolve("config");
        this.pluginsDir = home.resolve("plugins");
    }

    public Path configDir() {
        return configDir;
    }

    public Path pluginsFile() {
        return pluginsDir;
    }
}
