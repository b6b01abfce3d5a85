/* Stand-in for the host's PrefixQueryBuilder: a field value starts with the prefix (case-sensitive). */
package org.easysearch.index.query;

import java.util.Map;

public class PrefixQueryBuilder implements QueryBuilder {
    private final String field;
    private final String prefix;

    public PrefixQueryBuilder(String field, String prefix) {
        this.field = field;
        this.prefix = prefix;
    }

    @Override
    public boolean matches(String id, Map<String, Object> source) {
        return QueryBuilders.fieldValues(field, id, source).stream().anyMatch(v -> v.toString().startsWith(prefix));
    }
}
