/* Stand-in for the host's PluginInfo: a plugin's plugin-descriptor.properties. */
package org.easysearch.plugins;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

public final class PluginInfo {

    private final Properties properties;

    private PluginInfo(final Properties properties) {
        this.properties = properties;
    }

    /**
     * Nothing is validated: a missing key gives null, where the host rejects the descriptor.
     */
    public static PluginInfo readFromProperties(final Path pluginDir) throws IOException {
        final Properties properties = new Properties();
        try (Reader reader = Files.newBufferedReader(pluginDir.resolve("plugin-descriptor.properties"), StandardCharsets.UTF_8)) {
            properties.load(reader);
        }
        return new PluginInfo(properties);
    }

    public String getName() {
        return properties.getProperty("name");
    }

    public String getClassname() {
        return properties.getProperty("classname");
    }

    public String getDescription() {
        return properties.getProperty("description");
    }

    public String getVersion() {
        return properties.getProperty("version");
    }
}
