/* Stand-in for the host's SystemIndexDescriptor: a system index pattern (* wildcards allowed); the description only informs people. */
package org.easysearch.indices;

import org.easysearch.index.query.QueryBuilders;

public class SystemIndexDescriptor {
    private final String indexPattern;

    public SystemIndexDescriptor(String indexPattern, String description) {
        this.indexPattern = indexPattern;
    }

    public boolean matchesIndexPattern(String index) {
        return QueryBuilders.simpleMatch(indexPattern, index);
    }
}
