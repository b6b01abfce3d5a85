/*
 * Stand-in for the host's BoolQueryBuilder: every must and filter clause matches, no must_not
 * clause matches, and, when there is no must or filter clause, at least one should clause matches.
 */
package org.easysearch.index.query;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class BoolQueryBuilder implements QueryBuilder {
    private final List<QueryBuilder> must = new ArrayList<>();
    private final List<QueryBuilder> filter = new ArrayList<>();
    private final List<QueryBuilder> should = new ArrayList<>();
    private final List<QueryBuilder> mustNot = new ArrayList<>();

    public BoolQueryBuilder must(QueryBuilder query) {
        must.add(query);
        return this;
    }

    public BoolQueryBuilder filter(QueryBuilder query) {
        filter.add(query);
        return this;
    }

    public BoolQueryBuilder should(QueryBuilder query) {
        should.add(query);
        return this;
    }

    public BoolQueryBuilder mustNot(QueryBuilder query) {
        mustNot.add(query);
        return this;
    }

    @Override
    public boolean matches(String id, Map<String, Object> source) {
        if (!must.stream().allMatch(q -> q.matches(id, source)) || !filter.stream().allMatch(q -> q.matches(id, source))) {
            return false;
        }
        if (mustNot.stream().anyMatch(q -> q.matches(id, source))) {
            return false;
        }
        boolean shouldRequired = must.isEmpty() && filter.isEmpty() && !should.isEmpty();
        return !shouldRequired || should.stream().anyMatch(q -> q.matches(id, source));
    }
}
