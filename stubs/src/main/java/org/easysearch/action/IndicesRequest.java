/* Stand-in for the host's IndicesRequest: a request naming index expressions; Replaceable ones can be rewritten. */
package org.easysearch.action;

public interface IndicesRequest {
    String[] indices();

    interface Replaceable extends IndicesRequest {
        IndicesRequest indices(String... indices);
    }
}
