/*
 * The named entries of one configuration type, read from and written as a JSON object whose keys
 * are the entry names. Each entry is converted into the type's implementation class, so a broken
 * entry fails when it is read, not when it is used.
 */
package com.evrevio.security.securityconf.impl;

import com.evrevio.security.DefaultObjectMapper;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class SecurityDynamicConfiguration<T> {
    private final CType ctype;
    private final Map<String, T> centries = new LinkedHashMap<>();

    private SecurityDynamicConfiguration(final CType ctype) {
        this.ctype = ctype;
    }

    public static <T> SecurityDynamicConfiguration<T> empty(final CType ctype) {
        return new SecurityDynamicConfiguration<>(ctype);
    }

    public static <T> SecurityDynamicConfiguration<T> fromJson(final String json, final CType ctype) {
        final SecurityDynamicConfiguration<T> config = new SecurityDynamicConfiguration<>(ctype);
        final JsonNode root;
        try {
            root = DefaultObjectMapper.objectMapper.readTree(json);
        } catch (JsonProcessingException e) {
            throw new IllegalArgumentException("invalid " + ctype.toLCString() + " configuration: " + e.getOriginalMessage(), e);
        }
        // An empty text reads as nothing and gives an empty type.
        if (root == null || root.isMissingNode() || root.isNull()) {
            return config;
        }
        if (!root.isObject()) {
            throw new IllegalArgumentException("invalid " + ctype.toLCString() + " configuration: not a JSON object");
        }
        for (final Iterator<Map.Entry<String, JsonNode>> it = root.fields(); it.hasNext();) {
            final Map.Entry<String, JsonNode> field = it.next();
            if (!"_meta".equals(field.getKey())) {
                config.putCObject(field.getKey(), field.getValue());
            }
        }
        return config;
    }

    public String toJson() {
        try {
            return DefaultObjectMapper.objectMapper.writeValueAsString(centries);
        } catch (JsonProcessingException e) {
            throw new IllegalStateException("cannot write " + ctype.toLCString() + " configuration", e);
        }
    }

    public Map<String, T> getCEntries() {
        return centries;
    }

    public T getCEntry(final String key) {
        return centries.get(key);
    }

    public void putCEntry(final String key, final T entry) {
        centries.put(key, entry);
    }

    @SuppressWarnings("unchecked")
    public void putCObject(final String key, final Object raw) {
        // convertValue throws IllegalArgumentException for an entry that does not fit the class.
        centries.put(key, (T) DefaultObjectMapper.objectMapper.convertValue(raw, ctype.getImplementationClass()));
    }

    public boolean remove(final String key) {
        return centries.remove(key) != null;
    }

    public boolean exists(final String key) {
        return centries.containsKey(key);
    }

    public CType getCType() {
        return ctype;
    }

    public SecurityDynamicConfiguration<T> deepClone() {
        return fromJson(toJson(), ctype);
    }
}
