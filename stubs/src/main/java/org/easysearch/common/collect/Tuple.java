/* Stand-in for the host's Tuple: a pair of values. */
package org.easysearch.common.collect;

public record Tuple<V1, V2>(V1 v1, V2 v2) {
}
