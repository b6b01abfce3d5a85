/* Stand-in for the host's SearchRequest: index expressions (none means all) and the search source. */
package org.easysearch.action.search;

import org.easysearch.action.ActionRequest;
import org.easysearch.action.IndicesRequest;
import org.easysearch.search.builder.SearchSourceBuilder;

public class SearchRequest extends ActionRequest implements IndicesRequest.Replaceable {
    private String[] indices;
    private SearchSourceBuilder source;

    public SearchRequest(String... indices) {
        this.indices = indices;
    }

    @Override
    public String[] indices() {
        return indices;
    }

    @Override
    public SearchRequest indices(String... indices) {
        // Stores a null array or null entries as given; the host's SearchRequest rejects both.
        this.indices = indices;
        return this;
    }

    public SearchRequest source(SearchSourceBuilder source) {
        this.source = source;
        return this;
    }

    public SearchSourceBuilder source() {
        return source;
    }
}
