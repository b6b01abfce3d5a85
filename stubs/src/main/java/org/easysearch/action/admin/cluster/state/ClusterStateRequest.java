/* Stand-in for the host's ClusterStateRequest: asks for the whole current cluster state. */
package org.easysearch.action.admin.cluster.state;

import org.easysearch.action.ActionRequest;

public class ClusterStateRequest extends ActionRequest {
}
