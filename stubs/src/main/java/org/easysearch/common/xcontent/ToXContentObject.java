/* Stand-in for the host's ToXContentObject: a ToXContent that writes one whole object. */
package org.easysearch.common.xcontent;

public interface ToXContentObject extends ToXContent {
}
