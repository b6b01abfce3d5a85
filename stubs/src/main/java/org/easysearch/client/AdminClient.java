/* Stand-in for the host's AdminClient: entry to the cluster administration actions. */
package org.easysearch.client;

public interface AdminClient {
    ClusterAdminClient cluster();
}
