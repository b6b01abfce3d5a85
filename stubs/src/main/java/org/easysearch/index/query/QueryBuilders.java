/*
 * Stand-in for the host's QueryBuilders: factories of the queries the code builds. It also holds
 * the stand-in's shared evaluation helpers (field lookup, value comparison, * and ? wildcards),
 * which the in-memory search uses for sorting and index expressions too.
 */
package org.easysearch.index.query;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

public final class QueryBuilders {
    private QueryBuilders() {}

    public static BoolQueryBuilder boolQuery() {
        return new BoolQueryBuilder();
    }

    public static PrefixQueryBuilder prefixQuery(String field, String prefix) {
        return new PrefixQueryBuilder(field, prefix);
    }

    public static RangeQueryBuilder rangeQuery(String field) {
        return new RangeQueryBuilder(field);
    }

    public static MatchQueryBuilder matchQuery(String field, Object text) {
        return new MatchQueryBuilder(field, text);
    }

    public static QueryStringQueryBuilder queryStringQuery(String query) {
        return new QueryStringQueryBuilder(query);
    }

    public static WrapperQueryBuilder wrapperQuery(String source) {
        return new WrapperQueryBuilder(source);
    }

    /**
     * The values of a field: "_id" gives the id; other names are a top-level key or a dotted path
     * into nested objects. A list gives each of its elements; a missing field gives none.
     */
    public static List<Object> fieldValues(String field, String id, Map<String, Object> source) {
        List<Object> values = new ArrayList<>();
        Object value;
        if ("_id".equals(field)) {
            value = id;
        } else if (source.containsKey(field)) {
            value = source.get(field);
        } else {
            value = source;
            for (String part : field.split("\\.")) {
                value = value instanceof Map ? ((Map<?, ?>) value).get(part) : null;
            }
        }
        if (value instanceof Collection) {
            ((Collection<?>) value).stream().filter(v -> v != null).forEach(values::add);
        } else if (value != null) {
            values.add(value);
        }
        return values;
    }

    /** Numbers compare numerically, anything else by its text. */
    public static int compareValues(Object a, Object b) {
        if (a instanceof Number && b instanceof Number) {
            return new BigDecimal(a.toString()).compareTo(new BigDecimal(b.toString()));
        }
        return a.toString().compareTo(b.toString());
    }

    /** Matches a pattern where * stands for any text and ? for one character. */
    public static boolean simpleMatch(String pattern, String value) {
        if (pattern == null || value == null) {
            return false;
        }
        StringBuilder regex = new StringBuilder();
        for (char c : pattern.toCharArray()) {
            regex.append(c == '*' ? ".*" : c == '?' ? "." : Pattern.quote(String.valueOf(c)));
        }
        return Pattern.matches(regex.toString(), value);
    }
}
