/*
 * Stand-in for the host's WrapperQueryBuilder: a query given as JSON text. The text is parsed at
 * once (a bad one throws IllegalArgumentException) into the queries of this package: match, term,
 * prefix, range, bool, query_string and match_all.
 */
package org.easysearch.index.query;

import java.util.List;
import java.util.Map;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

public class WrapperQueryBuilder implements QueryBuilder {
    private static final ObjectMapper MAPPER = new ObjectMapper();

    private final QueryBuilder query;

    public WrapperQueryBuilder(String source) {
        try {
            // Parsing happens here at construction; the host's wrapper only stores the text and
            // parses it when the query is rewritten.
            this.query = parse(MAPPER.readValue(source, Object.class));
        } catch (JsonProcessingException e) {
            throw new IllegalArgumentException("failed to parse the query: " + e.getOriginalMessage(), e);
        }
    }

    @Override
    public boolean matches(String id, Map<String, Object> source) {
        return query.matches(id, source);
    }

    private static QueryBuilder parse(Object node) {
        Map.Entry<String, Object> query = single(node, "a query");
        Object body = query.getValue();
        switch (query.getKey()) {
            case "match_all":
                return new MatchAllQueryBuilder();
            case "match": {
                Map.Entry<String, Object> field = single(body, "[match]");
                return new MatchQueryBuilder(field.getKey(), inner(field.getValue(), "query"));
            }
            case "term": {
                Map.Entry<String, Object> field = single(body, "[term]");
                return new TermQueryBuilder(field.getKey(), inner(field.getValue(), "value"));
            }
            case "prefix": {
                Map.Entry<String, Object> field = single(body, "[prefix]");
                return new PrefixQueryBuilder(field.getKey(), String.valueOf(inner(field.getValue(), "value")));
            }
            case "range": {
                Map.Entry<String, Object> field = single(body, "[range]");
                RangeQueryBuilder range = new RangeQueryBuilder(field.getKey());
                for (Map.Entry<String, Object> bound : asMap(field.getValue(), "[range] bounds").entrySet()) {
                    switch (bound.getKey()) {
                        case "lt" -> range.lt(bound.getValue());
                        case "lte" -> range.lte(bound.getValue());
                        case "gt" -> range.gt(bound.getValue());
                        case "gte" -> range.gte(bound.getValue());
                        // Bound options the host also takes, such as format, time_zone or boost,
                        // are rejected here.
                        default -> throw new IllegalArgumentException("[range] does not support [" + bound.getKey() + "]");
                    }
                }
                return range;
            }
            case "query_string":
                return new QueryStringQueryBuilder(String.valueOf(asMap(body, "[query_string]").get("query")));
            case "bool": {
                BoolQueryBuilder bool = new BoolQueryBuilder();
                for (Map.Entry<String, Object> clause : asMap(body, "[bool]").entrySet()) {
                    // A clause holds one query or a list of them.
                    List<?> queries = clause.getValue() instanceof List ? (List<?>) clause.getValue() : List.of(clause.getValue());
                    for (Object inner : queries) {
                        switch (clause.getKey()) {
                            case "must" -> bool.must(parse(inner));
                            case "filter" -> bool.filter(parse(inner));
                            case "should" -> bool.should(parse(inner));
                            case "must_not" -> bool.mustNot(parse(inner));
                            // Options the host accepts here, such as minimum_should_match or
                            // boost, are rejected.
                            default -> throw new IllegalArgumentException("[bool] does not support [" + clause.getKey() + "]");
                        }
                    }
                }
                return bool;
            }
            default:
                throw new IllegalArgumentException("unknown query [" + query.getKey() + "]");
        }
    }

    /** The short form {"f": v} or the long form {"f": {"<key>": v}}. */
    private static Object inner(Object value, String key) {
        // Other long-form keys, such as operator or boost, are ignored here, while the host
        // applies them.
        return value instanceof Map ? ((Map<?, ?>) value).get(key) : value;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> asMap(Object node, String what) {
        if (!(node instanceof Map)) {
            throw new IllegalArgumentException(what + " must be an object");
        }
        return (Map<String, Object>) node;
    }

    private static Map.Entry<String, Object> single(Object node, String what) {
        Map<String, Object> map = asMap(node, what);
        if (map.size() != 1) {
            throw new IllegalArgumentException(what + " must be an object with exactly one key");
        }
        return map.entrySet().iterator().next();
    }
}
