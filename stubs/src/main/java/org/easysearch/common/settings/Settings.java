/* Stand-in for the host's Settings: flat dotted keys, each holding a string or a list of strings. */
package org.easysearch.common.settings;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import com.fasterxml.jackson.dataformat.yaml.YAMLMapper;

public final class Settings {

    public static final Settings EMPTY = new Settings(new TreeMap<>());

    private static final YAMLMapper YAML = new YAMLMapper();

    private final Map<String, Object> values;

    private Settings(final Map<String, Object> values) {
        this.values = Collections.unmodifiableMap(values);
    }

    public String get(final String key) {
        final Object value = values.get(key);
        return value == null ? null : value.toString();
    }

    public String get(final String key, final String defaultValue) {
        final String value = get(key);
        return value == null ? defaultValue : value;
    }

    public Boolean getAsBoolean(final String key, final Boolean defaultValue) {
        final String value = get(key);
        if (value == null) {
            return defaultValue;
        }
        if (!"true".equals(value) && !"false".equals(value)) {
            throw new IllegalArgumentException("Failed to parse value [" + value + "] as only [true] or [false] are allowed.");
        }
        return Boolean.parseBoolean(value);
    }

    public Integer getAsInt(final String key, final Integer defaultValue) {
        final String value = get(key);
        // A value that is not a whole number throws a bare NumberFormatException here; the host
        // wraps the failure in a SettingsException that names the key.
        return value == null ? defaultValue : Integer.valueOf(value);
    }

    public List<String> getAsList(final String key) {
        return getAsList(key, Collections.emptyList());
    }

    @SuppressWarnings("unchecked")
    public List<String> getAsList(final String key, final List<String> defaultValue) {
        final Object value = values.get(key);
        if (value == null) {
            return defaultValue;
        }
        return value instanceof List ? (List<String>) value : List.of(value.toString());
    }

    public Set<String> keySet() {
        return values.keySet();
    }

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {

        private final Map<String, Object> values = new TreeMap<>();

        private Builder() {
        }

        public Builder put(final String key, final String value) {
            values.put(key, value);
            return this;
        }

        public Builder put(final String key, final boolean value) {
            return put(key, String.valueOf(value));
        }

        public Builder put(final String key, final int value) {
            return put(key, String.valueOf(value));
        }

        public Builder put(final String key, final long value) {
            return put(key, String.valueOf(value));
        }

        public Builder put(final String key, final double value) {
            return put(key, String.valueOf(value));
        }

        public Builder put(final String key, final float value) {
            return put(key, String.valueOf(value));
        }

        public Builder putList(final String key, final List<String> list) {
            values.put(key, List.copyOf(list));
            return this;
        }

        public Builder put(final Settings settings) {
            values.putAll(settings.values);
            return this;
        }

        /** Reads a YAML settings file: nested keys are joined with dots, lists stay lists. */
        public Builder loadFromPath(final Path path) throws IOException {
            // Every file is read as YAML whatever its name; the host picks JSON or YAML from a
            // .json, .yml or .yaml ending and rejects any other name.
            final Map<?, ?> tree = YAML.readValue(path.toFile(), Map.class);
            if (tree != null) {
                flatten("", tree);
            }
            return this;
        }

        private void flatten(final String prefix, final Map<?, ?> tree) {
            for (Map.Entry<?, ?> entry : tree.entrySet()) {
                final String key = prefix + entry.getKey();
                final Object value = entry.getValue();
                if (value instanceof Map) {
                    flatten(key + ".", (Map<?, ?>) value);
                } else if (value instanceof List) {
                    final List<String> list = new ArrayList<>();
                    ((List<?>) value).forEach(item -> list.add(String.valueOf(item)));
                    values.put(key, List.copyOf(list));
                } else {
                    values.put(key, value == null ? null : value.toString());
                }
            }
        }

        public Settings build() {
            return new Settings(new TreeMap<>(values));
        }
    }
}
