/* Stand-in for the host's ClusterHealthStatus: GREEN (all copies active), YELLOW (a replica is not), RED (a primary is not). */
package org.easysearch.cluster.health;

public enum ClusterHealthStatus { GREEN, YELLOW, RED }
