/*
 * Sorts an action name into the cluster or index category. Any name that does not start with
 * "indices:" is a cluster action. An indices action is also treated as cluster-scoped when it
 * starts with one of a fixed set of prefixes for multi-index or template operations, unless a
 * shard-level suffix in brackets follows the prefix.
 */
package com.evrevio.security.privileges;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import org.easysearch.common.Strings;

public final class PrivilegeActionCategoryResolver {
    /**
     * Matched by prefix, so "indices:data/read/scroll/clear" and "indices:admin/template/put" are
     * cluster actions, while a shard-level sub-action such as "indices:data/write/bulk[s]" acts on
     * one index.
     */
    static final Set<String> CLUSTER_SCOPED_INDICES_ACTION_PREFIXES = Collections.unmodifiableSet(
        new LinkedHashSet<String>(
            Arrays.asList(
                "indices:data/read/scroll",
                "indices:data/write/bulk",
                "indices:data/read/mget",
                "indices:data/read/msearch",
                "indices:data/read/mtv",
                "indices:data/write/reindex",
                "indices:admin/template/",
                "indices:admin/index_template/"
            )
        )
    );

    private PrivilegeActionCategoryResolver() {
    }

    public static boolean isClusterAction(String action) {
        // Null or empty names count as index actions.
        if (Strings.isNullOrEmpty(action)) {
            return false;
        }
        if (!action.startsWith("indices:")) {
            return true;
        }
        for (String prefix : CLUSTER_SCOPED_INDICES_ACTION_PREFIXES) {
            if (action.startsWith(prefix) && !action.startsWith("[", prefix.length())) {
                return true;
            }
        }
        return false;
    }
}
