/* Stand-in for the host's SortOrder: ascending or descending. */
package org.easysearch.search.sort;

public enum SortOrder { ASC, DESC }
