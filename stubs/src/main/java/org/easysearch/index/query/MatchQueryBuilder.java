/*
 * Stand-in for the host's MatchQueryBuilder: full-text match, simplified to whitespace tokens
 * compared case-insensitively; any token of the query equal to a token of the field matches.
 */
package org.easysearch.index.query;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class MatchQueryBuilder implements QueryBuilder {
    private final String field;
    private final Object text;

    public MatchQueryBuilder(String field, Object text) {
        this.field = field;
        this.text = text;
    }

    @Override
    public boolean matches(String id, Map<String, Object> source) {
        Set<String> queryTokens = tokens(text);
        return QueryBuilders.fieldValues(field, id, source).stream()
            .anyMatch(value -> tokens(value).stream().anyMatch(queryTokens::contains));
    }

    static Set<String> tokens(Object text) {
        String trimmed = String.valueOf(text).toLowerCase(Locale.ROOT).trim();
        return trimmed.isEmpty() ? Set.of() : new HashSet<>(Arrays.asList(trimmed.split("\\s+")));
    }
}
