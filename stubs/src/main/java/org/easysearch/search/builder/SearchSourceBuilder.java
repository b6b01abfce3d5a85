/* Stand-in for the host's SearchSourceBuilder: query, paging (from 0, size 10), sort fields and source fetching. */
package org.easysearch.search.builder;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.easysearch.index.query.QueryBuilder;
import org.easysearch.search.sort.SortOrder;

public class SearchSourceBuilder {
    private QueryBuilder query;
    private int from = 0;
    private int size = 10;
    private final Map<String, SortOrder> sorts = new LinkedHashMap<>();
    private boolean fetchSource = true;
    private String[] fetchIncludes;
    private String[] fetchExcludes;

    public SearchSourceBuilder query(QueryBuilder query) {
        this.query = query;
        return this;
    }

    public QueryBuilder query() {
        return query;
    }

    public SearchSourceBuilder from(int from) {
        this.from = from;
        return this;
    }

    public int from() {
        return from;
    }

    public SearchSourceBuilder size(int size) {
        this.size = size;
        return this;
    }

    public int size() {
        return size;
    }

    public SearchSourceBuilder sort(String field, SortOrder order) {
        sorts.put(field, order);
        return this;
    }

    /** The sort fields in the order they were added. */
    public Map<String, SortOrder> sorts() {
        return Collections.unmodifiableMap(sorts);
    }

    public SearchSourceBuilder fetchSource(boolean fetch) {
        this.fetchSource = fetch;
        return this;
    }

    /** Fetches the source keeping only the top-level keys matching includes (all when empty) and not excludes; * wildcards. */
    public SearchSourceBuilder fetchSource(String[] includes, String[] excludes) {
        this.fetchSource = true;
        this.fetchIncludes = includes;
        this.fetchExcludes = excludes;
        return this;
    }

    public boolean fetchSource() {
        return fetchSource;
    }

    public String[] fetchIncludes() {
        return fetchIncludes;
    }

    public String[] fetchExcludes() {
        return fetchExcludes;
    }
}
