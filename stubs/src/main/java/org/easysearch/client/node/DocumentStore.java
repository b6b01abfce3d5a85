/*
 * Stand-in for the host's indices and their shards: the documents of each index in memory
 * (id -> source, in insertion order) and the cluster-state changes that writes cause. A write to
 * an unknown name creates the index first (with the settings and aliases of the best matching
 * composable template), or, when that template has a data stream, the data stream and its first
 * backing index. Every write is visible at once, as after a refresh.
 */
package org.easysearch.client.node;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.easysearch.action.DocWriteResponse.Result;
import org.easysearch.action.admin.indices.template.put.PutComposableIndexTemplateAction;
import org.easysearch.action.delete.DeleteRequest;
import org.easysearch.action.delete.DeleteResponse;
import org.easysearch.action.get.GetRequest;
import org.easysearch.action.get.GetResponse;
import org.easysearch.action.index.IndexRequest;
import org.easysearch.action.index.IndexResponse;
import org.easysearch.action.search.SearchRequest;
import org.easysearch.action.search.SearchResponse;
import org.easysearch.action.support.master.AcknowledgedResponse;
import org.easysearch.cluster.ClusterState;
import org.easysearch.cluster.metadata.ComposableIndexTemplate;
import org.easysearch.cluster.metadata.DataStream;
import org.easysearch.cluster.metadata.IndexAbstraction;
import org.easysearch.cluster.metadata.IndexMetadata;
import org.easysearch.cluster.metadata.Metadata;
import org.easysearch.cluster.routing.RoutingTable;
import org.easysearch.cluster.service.ClusterService;
import org.easysearch.index.IndexNotFoundException;
import org.easysearch.index.query.MatchAllQueryBuilder;
import org.easysearch.index.query.QueryBuilder;
import org.easysearch.index.query.QueryBuilders;
import org.easysearch.search.SearchHit;
import org.easysearch.search.SearchHits;
import org.easysearch.search.builder.SearchSourceBuilder;
import org.easysearch.search.sort.SortOrder;

final class DocumentStore {
    private static final Logger log = LogManager.getLogger(DocumentStore.class);
    private static final ObjectMapper MAPPER = new ObjectMapper();

    private record Doc(String index, String id, Map<String, Object> source) {
    }

    private final ClusterService clusterService;
    private final Map<String, Map<String, Map<String, Object>>> documents = new HashMap<>();

    DocumentStore(ClusterService clusterService) {
        this.clusterService = clusterService;
    }

    synchronized IndexResponse index(IndexRequest request) {
        Map<String, Object> source = request.sourceAsMap();
        if (source == null) {
            throw new IllegalArgumentException("the index request for [" + request.index() + "] has no source");
        }
        String index = writeIndex(request.index());
        String id = request.id() != null ? request.id() : UUID.randomUUID().toString();
        Map<String, Object> previous = documents.computeIfAbsent(index, k -> new LinkedHashMap<>()).put(id, source);
        return new IndexResponse(index, id, previous == null ? Result.CREATED : Result.UPDATED);
    }

    synchronized GetResponse get(GetRequest request) {
        // Looks up only a concrete index of exactly this name. An alias, a data stream name or a
        // missing index gives a not-found response here, while the host resolves aliases and fails
        // on a missing index.
        Map<String, Object> source = documents.getOrDefault(request.index(), Map.of()).get(request.id());
        return new GetResponse(request.index(), request.id(), source == null ? null : json(source));
    }

    synchronized DeleteResponse delete(DeleteRequest request) {
        Map<String, Map<String, Object>> docs = documents.get(request.index());
        boolean deleted = docs != null && docs.remove(request.id()) != null;
        return new DeleteResponse(request.index(), request.id(), deleted ? Result.DELETED : Result.NOT_FOUND);
    }

    synchronized SearchResponse search(SearchRequest request) {
        SearchSourceBuilder source = request.source() != null ? request.source() : new SearchSourceBuilder();
        QueryBuilder query = source.query() != null ? source.query() : new MatchAllQueryBuilder();
        List<Doc> matches = new ArrayList<>();
        for (String index : resolve(request.indices())) {
            documents.getOrDefault(index, Map.of()).forEach((id, doc) -> {
                if (query.matches(id, doc)) {
                    matches.add(new Doc(index, id, doc));
                }
            });
        }
        matches.sort((a, b) -> compare(a, b, source.sorts()));
        SearchHit[] hits = matches.stream()
            .skip(source.from())
            .limit(source.size())
            .map(doc -> new SearchHit(doc.index(), doc.id(),
                source.fetchSource() ? json(filterSource(doc.source(), source.fetchIncludes(), source.fetchExcludes())) : null))
            .toArray(SearchHit[]::new);
        // The total is the exact count of every match, with no cap. By default the host counts
        // exactly only up to 10,000 hits and reports a lower bound beyond that.
        return new SearchResponse(new SearchHits(hits, matches.size()));
    }

    AcknowledgedResponse putTemplate(PutComposableIndexTemplateAction.Request request) {
        if (request.indexTemplate() == null) {
            throw new IllegalArgumentException("index template [" + request.name() + "] has no template");
        }
        clusterService.updateState(state -> ClusterState.builder(state)
            .metadata(Metadata.builder(state.metadata()).put(request.name(), request.indexTemplate()))
            .build());
        return new AcknowledgedResponse(true);
    }

    /** The concrete index a write to this name goes to, created when the name is unknown. */
    private String writeIndex(String name) {
        IndexAbstraction existing = clusterService.state().metadata().getIndicesLookup().get(name);
        if (existing != null) {
            List<IndexMetadata> indices = existing.getIndices();
            // A data stream writes to its newest backing index; an alias only when it names a single index.
            if (indices.isEmpty() || existing.getType() == IndexAbstraction.Type.ALIAS && indices.size() > 1) {
                throw new IllegalArgumentException("[" + name + "] has no single index to write to");
            }
            return indices.get(indices.size() - 1).getIndex().getName();
        }
        ComposableIndexTemplate template = matchingTemplate(name);
        boolean dataStream = template != null && template.getDataStreamTemplate() != null;
        IndexMetadata.Builder builder = IndexMetadata.builder(dataStream ? DataStream.getDefaultBackingIndexName(name, 1) : name);
        if (template != null && template.template() != null) {
            if (template.template().settings() != null) {
                builder.settings(template.template().settings());
            }
            if (template.template().aliases() != null) {
                template.template().aliases().values().forEach(builder::putAlias);
            }
        }
        IndexMetadata indexMetadata = builder.build();
        clusterService.updateState(state -> {
            Metadata.Builder metadata = Metadata.builder(state.metadata()).put(indexMetadata);
            if (dataStream) {
                metadata.put(new DataStream(name, template.getDataStreamTemplate().getTimestampField(), List.of(indexMetadata.getIndex())));
            }
            return ClusterState.builder(state)
                .metadata(metadata)
                .routingTable(RoutingTable.builder(state.routingTable()).add(indexMetadata).build())
                .build();
        });
        log.info("created {} [{}]", dataStream ? "data stream" : "index", name);
        return indexMetadata.getIndex().getName();
    }

    /** The template with the highest priority among those with an index pattern matching the name. */
    private ComposableIndexTemplate matchingTemplate(String name) {
        ComposableIndexTemplate best = null;
        for (ComposableIndexTemplate template : clusterService.state().metadata().templatesV2().values()) {
            boolean matches = template.indexPatterns().stream().anyMatch(pattern -> QueryBuilders.simpleMatch(pattern, name));
            // With equal priorities, the first template in iteration order wins here, because a
            // later one must be strictly higher. The host refuses to store two templates with
            // overlapping patterns and the same priority.
            if (matches && (best == null || priority(template) > priority(best))) {
                best = template;
            }
        }
        return best;
    }

    private static long priority(ComposableIndexTemplate template) {
        return template.priority() == null ? 0 : template.priority();
    }

    /**
     * The concrete indices of the expressions: none, "_all" or "*" mean all; "*" patterns match
     * any name in the lookup; aliases and data streams stand for their indices; an unknown plain
     * name fails.
     */
    private Set<String> resolve(String[] expressions) {
        Metadata metadata = clusterService.state().metadata();
        Set<String> indices = new LinkedHashSet<>();
        if (expressions == null || expressions.length == 0) {
            expressions = new String[] { "_all" };
        }
        for (String expression : expressions) {
            if ("_all".equals(expression)) {
                metadata.forEach(index -> indices.add(index.getIndex().getName()));
            } else if (expression.contains("*")) {
                metadata.getIndicesLookup().forEach((name, abstraction) -> {
                    if (QueryBuilders.simpleMatch(expression, name)) {
                        abstraction.getIndices().forEach(index -> indices.add(index.getIndex().getName()));
                    }
                });
            } else {
                IndexAbstraction abstraction = metadata.getIndicesLookup().get(expression);
                if (abstraction == null) {
                    throw new IndexNotFoundException(expression);
                }
                abstraction.getIndices().forEach(index -> indices.add(index.getIndex().getName()));
            }
        }
        return indices;
    }

    /** Compares by each sort field in turn; a document without the field sorts last in either order. */
    private static int compare(Doc a, Doc b, Map<String, SortOrder> sorts) {
        for (Map.Entry<String, SortOrder> sort : sorts.entrySet()) {
            List<Object> valuesA = QueryBuilders.fieldValues(sort.getKey(), a.id(), a.source());
            List<Object> valuesB = QueryBuilders.fieldValues(sort.getKey(), b.id(), b.source());
            int result;
            if (valuesA.isEmpty() || valuesB.isEmpty()) {
                result = Boolean.compare(valuesA.isEmpty(), valuesB.isEmpty());
            } else {
                // A multi-valued field sorts by its first value here. By default the host uses the
                // smallest value for ascending order and the largest for descending.
                result = QueryBuilders.compareValues(valuesA.get(0), valuesB.get(0)) * (sort.getValue() == SortOrder.DESC ? -1 : 1);
            }
            if (result != 0) {
                return result;
            }
        }
        return 0;
    }

    private static Map<String, Object> filterSource(Map<String, Object> source, String[] includes, String[] excludes) {
        Map<String, Object> filtered = new LinkedHashMap<>();
        source.forEach((key, value) -> {
            // Includes and excludes are matched against top-level keys only. The host's source
            // filtering also matches dotted paths into nested objects.
            if ((includes == null || includes.length == 0 || matchesAny(includes, key)) && !matchesAny(excludes, key)) {
                filtered.put(key, value);
            }
        });
        return filtered;
    }

    private static boolean matchesAny(String[] patterns, String key) {
        return patterns != null && Arrays.stream(patterns).anyMatch(pattern -> QueryBuilders.simpleMatch(pattern, key));
    }

    private static String json(Map<String, Object> source) {
        try {
            return MAPPER.writeValueAsString(source);
        } catch (JsonProcessingException e) {
            throw new IllegalStateException(e);
        }
    }
}
