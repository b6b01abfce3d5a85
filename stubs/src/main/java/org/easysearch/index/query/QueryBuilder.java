/*
 * Stand-in for the host's QueryBuilder: a query. The in-memory search asks each query whether a
 * document (its _id and source) matches.
 */
package org.easysearch.index.query;

import java.util.Map;

public interface QueryBuilder {
    boolean matches(String id, Map<String, Object> source);
}
