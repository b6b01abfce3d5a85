/* Stand-in for the host's RangeQueryBuilder: a field value lies within the set bounds (numbers numerically, else as text). */
package org.easysearch.index.query;

import java.util.Map;

public class RangeQueryBuilder implements QueryBuilder {
    private final String field;
    /**
     * Each bound is kept apart and all apply; the host keeps one upper and one lower bound, the
     * last call winning.
     */
    private Object lt;
    private Object lte;
    private Object gt;
    private Object gte;

    public RangeQueryBuilder(String field) {
        this.field = field;
    }

    public RangeQueryBuilder lt(Object bound) {
        this.lt = bound;
        return this;
    }

    public RangeQueryBuilder lte(Object bound) {
        this.lte = bound;
        return this;
    }

    public RangeQueryBuilder gt(Object bound) {
        this.gt = bound;
        return this;
    }

    public RangeQueryBuilder gte(Object bound) {
        this.gte = bound;
        return this;
    }

    @Override
    public boolean matches(String id, Map<String, Object> source) {
        return QueryBuilders.fieldValues(field, id, source).stream().anyMatch(this::inRange);
    }

    private boolean inRange(Object value) {
        return (lt == null || QueryBuilders.compareValues(value, lt) < 0)
            && (lte == null || QueryBuilders.compareValues(value, lte) <= 0)
            && (gt == null || QueryBuilders.compareValues(value, gt) > 0)
            && (gte == null || QueryBuilders.compareValues(value, gte) >= 0);
    }
}
