/* Stand-in for the host's SearchHits: the page of hits and the total number of matches. */
package org.easysearch.search;

public class SearchHits {
    private final SearchHit[] hits;
    private final long totalHits;

    public SearchHits(SearchHit[] hits, long totalHits) {
        this.hits = hits;
        this.totalHits = totalHits;
    }

    public SearchHit[] getHits() {
        return hits;
    }

    public long getTotalHits() {
        return totalHits;
    }
}
