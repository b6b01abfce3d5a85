/* Stand-in for the host's ClusterBlock: a block on the cluster or an index, with the REST status it answers. */
package org.easysearch.cluster.block;

import org.easysearch.rest.RestStatus;

public record ClusterBlock(int id, String description, RestStatus status) {
}
