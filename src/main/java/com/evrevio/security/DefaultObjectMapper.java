/*
 * The plugin's shared Jackson mappers: JSON for documents and REST bodies, YAML for the
 * configuration files of the node's config dir.
 */
package com.evrevio.security;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.dataformat.yaml.YAMLFactory;

public final class DefaultObjectMapper {
    public static final ObjectMapper objectMapper = new ObjectMapper();
    public static final ObjectMapper YAML_MAPPER = new ObjectMapper(new YAMLFactory());

    private DefaultObjectMapper() {
    }
}
