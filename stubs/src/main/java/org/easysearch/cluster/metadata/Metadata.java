/*
 * Stand-in for the host's Metadata: the cluster UUID ("_na_" until committed), the indices, data
 * streams and composable templates. Each build recomputes the indices lookup: every concrete
 * index, every alias (with the indices carrying it) and every data stream (with its backing
 * indices), sorted by name.
 */
package org.easysearch.cluster.metadata;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

import org.easysearch.index.Index;

public class Metadata implements Iterable<IndexMetadata> {
    private record Abstraction(Type getType, String getName, List<IndexMetadata> getIndices) implements IndexAbstraction {
    }

    private final String clusterUUID;
    private final Map<String, IndexMetadata> indices;
    private final Map<String, DataStream> dataStreams;
    private final Map<String, ComposableIndexTemplate> templatesV2;
    private final SortedMap<String, IndexAbstraction> indicesLookup = new TreeMap<>();

    private Metadata(String clusterUUID, Map<String, IndexMetadata> indices, Map<String, DataStream> dataStreams,
                     Map<String, ComposableIndexTemplate> templatesV2) {
        this.clusterUUID = clusterUUID;
        this.indices = Collections.unmodifiableMap(indices);
        this.dataStreams = Collections.unmodifiableMap(dataStreams);
        this.templatesV2 = Collections.unmodifiableMap(templatesV2);

        Map<String, List<IndexMetadata>> aliases = new TreeMap<>();
        for (IndexMetadata index : indices.values()) {
            String name = index.getIndex().getName();
            indicesLookup.put(name, new Abstraction(IndexAbstraction.Type.CONCRETE_INDEX, name, List.of(index)));
            index.getAliases().keySet().forEach(alias -> aliases.computeIfAbsent(alias, k -> new ArrayList<>()).add(index));
        }
        // An alias with the same name as an index replaces that index's entry in the lookup
        // without error here, unlike the host, whose build rejects such a clash with an
        // IllegalStateException.
        aliases.forEach((alias, members) ->
            indicesLookup.put(alias, new Abstraction(IndexAbstraction.Type.ALIAS, alias, List.copyOf(members))));
        for (DataStream dataStream : dataStreams.values()) {
            List<IndexMetadata> backing = new ArrayList<>();
            for (Index index : dataStream.getIndices()) {
                // A backing index already removed from the metadata is left out.
                if (indices.containsKey(index.getName())) {
                    backing.add(indices.get(index.getName()));
                }
            }
            indicesLookup.put(dataStream.getName(),
                new Abstraction(IndexAbstraction.Type.DATA_STREAM, dataStream.getName(), List.copyOf(backing)));
        }
    }

    public String clusterUUID() {
        return clusterUUID;
    }

    public IndexMetadata index(String name) {
        return indices.get(name);
    }

    public boolean hasIndex(String name) {
        return indices.containsKey(name);
    }

    public Map<String, DataStream> dataStreams() {
        return dataStreams;
    }

    public Map<String, ComposableIndexTemplate> templatesV2() {
        return templatesV2;
    }

    public SortedMap<String, IndexAbstraction> getIndicesLookup() {
        return Collections.unmodifiableSortedMap(indicesLookup);
    }

    @Override
    public Iterator<IndexMetadata> iterator() {
        return indices.values().iterator();
    }

    public static Builder builder() {
        return new Builder();
    }

    public static Builder builder(Metadata metadata) {
        Builder builder = new Builder();
        builder.clusterUUID = metadata.clusterUUID;
        builder.indices.putAll(metadata.indices);
        builder.dataStreams.putAll(metadata.dataStreams);
        builder.templatesV2.putAll(metadata.templatesV2);
        return builder;
    }

    public static class Builder {
        private String clusterUUID = "_na_";
        private final Map<String, IndexMetadata> indices = new TreeMap<>();
        private final Map<String, DataStream> dataStreams = new TreeMap<>();
        private final Map<String, ComposableIndexTemplate> templatesV2 = new LinkedHashMap<>();

        public Builder clusterUUID(String clusterUUID) {
            this.clusterUUID = clusterUUID;
            return this;
        }

        public Builder put(IndexMetadata indexMetadata) {
            indices.put(indexMetadata.getIndex().getName(), indexMetadata);
            return this;
        }

        public Builder remove(String index) {
            indices.remove(index);
            return this;
        }

        public Builder put(DataStream dataStream) {
            dataStreams.put(dataStream.getName(), dataStream);
            return this;
        }

        public Builder dataStreams(Map<String, DataStream> dataStreams) {
            this.dataStreams.clear();
            this.dataStreams.putAll(dataStreams);
            return this;
        }

        public Builder put(String name, ComposableIndexTemplate template) {
            templatesV2.put(name, template);
            return this;
        }

        public Metadata build() {
            return new Metadata(clusterUUID, new TreeMap<>(indices), new TreeMap<>(dataStreams), new LinkedHashMap<>(templatesV2));
        }
    }
}
