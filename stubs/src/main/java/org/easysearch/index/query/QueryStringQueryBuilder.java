/*
 * Stand-in for the host's QueryStringQueryBuilder, simplified: whitespace-separated clauses of
 * which one must match. A clause "field:value" tests that field, a bare "value" every top-level
 * field. A value matches the whole field text or one of its whitespace tokens, case-insensitively,
 * with * and ? wildcards.
 */
package org.easysearch.index.query;

import java.util.Locale;
import java.util.Map;

public class QueryStringQueryBuilder implements QueryBuilder {
    private final String query;

    public QueryStringQueryBuilder(String query) {
        this.query = query;
    }

    @Override
    public boolean matches(String id, Map<String, Object> source) {
        for (String clause : query.trim().split("\\s+")) {
            int colon = clause.indexOf(':');
            String pattern = (colon > 0 ? clause.substring(colon + 1) : clause).toLowerCase(Locale.ROOT);
            if (pattern.isEmpty()) {
                continue;
            }
            if (colon > 0) {
                if (QueryBuilders.fieldValues(clause.substring(0, colon), id, source).stream().anyMatch(v -> matchesText(pattern, v))) {
                    return true;
                }
            } else if (source.keySet().stream().anyMatch(field -> QueryBuilders.fieldValues(field, id, source).stream()
                .anyMatch(v -> !(v instanceof Map) && matchesText(pattern, v)))) {
                return true;
            }
        }
        return false;
    }

    private static boolean matchesText(String pattern, Object value) {
        String text = value.toString().toLowerCase(Locale.ROOT);
        return QueryBuilders.simpleMatch(pattern, text)
            || MatchQueryBuilder.tokens(text).stream().anyMatch(token -> QueryBuilders.simpleMatch(pattern, token));
    }
}
