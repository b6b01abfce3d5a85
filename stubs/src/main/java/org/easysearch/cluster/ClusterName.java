/* Stand-in for the host's ClusterName: the cluster's name value. */
package org.easysearch.cluster;

public record ClusterName(String value) {
}
