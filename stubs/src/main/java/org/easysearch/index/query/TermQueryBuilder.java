/* Stand-in for the host's TermQueryBuilder: a field value equals the term exactly (numbers numerically). */
package org.easysearch.index.query;

import java.util.Map;

public class TermQueryBuilder implements QueryBuilder {
    private final String field;
    private final Object value;

    public TermQueryBuilder(String field, Object value) {
        this.field = field;
        this.value = value;
    }

    @Override
    public boolean matches(String id, Map<String, Object> source) {
        return QueryBuilders.fieldValues(field, id, source).stream().anyMatch(v -> QueryBuilders.compareValues(v, value) == 0);
    }
}
