/* Stand-in for the host's MatchAllQueryBuilder: matches every document. */
package org.easysearch.index.query;

import java.util.Map;

public class MatchAllQueryBuilder implements QueryBuilder {
    @Override
    public boolean matches(String id, Map<String, Object> source) {
        return true;
    }
}
