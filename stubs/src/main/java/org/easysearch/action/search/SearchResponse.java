/*
 * Stand-in for the host's SearchResponse: the hits of a search; renders as
 * {"took":0,"timed_out":false,"hits":{"total":{"value":N,"relation":"eq"},"hits":[...]}}.
 */
package org.easysearch.action.search;

import java.io.IOException;

import org.easysearch.action.ActionResponse;
import org.easysearch.common.xcontent.ToXContentObject;
import org.easysearch.common.xcontent.XContentBuilder;
import org.easysearch.search.SearchHit;
import org.easysearch.search.SearchHits;

public class SearchResponse extends ActionResponse implements ToXContentObject {
    private final SearchHits hits;

    public SearchResponse(SearchHits hits) {
        this.hits = hits;
    }

    public SearchHits getHits() {
        return hits;
    }

    @Override
    public XContentBuilder toXContent(XContentBuilder builder, Params params) throws IOException {
        builder.startObject();
        // The in-memory search takes no measurable time and never times out.
        builder.field("took", 0);
        builder.field("timed_out", false);
        builder.startObject("hits");
        builder.startObject("total");
        builder.field("value", hits.getTotalHits());
        builder.field("relation", "eq");
        builder.endObject();
        builder.startArray("hits");
        for (SearchHit hit : hits.getHits()) {
            builder.startObject();
            builder.field("_index", hit.getIndex());
            builder.field("_id", hit.getId());
            // Every hit scores the same: the stand-in filters and sorts, it does not rank.
            builder.field("_score", (Object) 1.0);
            if (hit.getSourceAsMap() != null) {
                builder.field("_source", hit.getSourceAsMap());
            }
            builder.endObject();
        }
        builder.endArray();
        builder.endObject();
        builder.endObject();
        return builder;
    }
}
