/* Stand-in for the host's Client: executes actions, with shortcuts for search and single-document requests. */
package org.easysearch.client;

import org.easysearch.action.ActionFuture;
import org.easysearch.action.ActionListener;
import org.easysearch.action.ActionRequest;
import org.easysearch.action.ActionResponse;
import org.easysearch.action.ActionType;
import org.easysearch.action.delete.DeleteRequest;
import org.easysearch.action.delete.DeleteResponse;
import org.easysearch.action.get.GetRequest;
import org.easysearch.action.get.GetResponse;
import org.easysearch.action.index.IndexRequest;
import org.easysearch.action.index.IndexResponse;
import org.easysearch.action.search.SearchRequest;
import org.easysearch.action.search.SearchResponse;

public interface Client {
    <Request extends ActionRequest, Response extends ActionResponse> void execute(ActionType<Response> action, Request request,
        ActionListener<Response> listener);

    <Request extends ActionRequest, Response extends ActionResponse> ActionFuture<Response> execute(ActionType<Response> action,
        Request request);

    ActionFuture<SearchResponse> search(SearchRequest request);

    ActionFuture<IndexResponse> index(IndexRequest request);

    ActionFuture<GetResponse> get(GetRequest request);

    ActionFuture<DeleteResponse> delete(DeleteRequest request);

    AdminClient admin();
}
