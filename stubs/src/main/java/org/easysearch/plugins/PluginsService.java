/* Stand-in for the host's PluginsService: lists the plugin directories of a plugins folder. */
package org.easysearch.plugins;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public final class PluginsService {

    private PluginsService() {
    }

    public static Set<Path> findPluginDirs(final Path pluginsDir) throws IOException {
        if (!Files.exists(pluginsDir)) {
            return new TreeSet<>();
        }
        try (Stream<Path> entries = Files.list(pluginsDir)) {
            return entries.filter(Files::isDirectory).collect(Collectors.toCollection(TreeSet::new));
        }
    }
}
