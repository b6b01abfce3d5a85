/*
 * Stand-in for the host's NodeClient: the node's own client. Build it with
 * new NodeClient(settings, threadPool, clusterService), give it the plugins' action filters with
 * setActionFilters and, once HTTP is bound, the HTTP publish address with setHttpAddress (nodes
 * info answers it). Each execute passes the filters sorted by order() as a chain, with a new Task;
 * the last link runs the action on the calling thread against the in-memory DocumentStore.
 */
package org.easysearch.client.node;

import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import org.easysearch.action.ActionFuture;
import org.easysearch.action.ActionListener;
import org.easysearch.action.ActionRequest;
import org.easysearch.action.ActionResponse;
import org.easysearch.action.ActionType;
import org.easysearch.action.admin.cluster.node.info.NodeInfo;
import org.easysearch.action.admin.cluster.node.info.NodesInfoRequest;
import org.easysearch.action.admin.cluster.node.info.NodesInfoResponse;
import org.easysearch.action.admin.cluster.state.ClusterStateAction;
import org.easysearch.action.admin.cluster.state.ClusterStateRequest;
import org.easysearch.action.admin.cluster.state.ClusterStateResponse;
import org.easysearch.action.admin.indices.template.put.PutComposableIndexTemplateAction;
import org.easysearch.action.delete.DeleteRequest;
import org.easysearch.action.delete.DeleteResponse;
import org.easysearch.action.get.GetRequest;
import org.easysearch.action.get.GetResponse;
import org.easysearch.action.index.IndexRequest;
import org.easysearch.action.index.IndexResponse;
import org.easysearch.action.search.SearchRequest;
import org.easysearch.action.search.SearchResponse;
import org.easysearch.action.support.ActionFilter;
import org.easysearch.action.support.ActionFilterChain;
import org.easysearch.client.AdminClient;
import org.easysearch.client.Client;
import org.easysearch.client.ClusterAdminClient;
import org.easysearch.cluster.node.DiscoveryNode;
import org.easysearch.cluster.service.ClusterService;
import org.easysearch.common.settings.Settings;
import org.easysearch.common.transport.BoundTransportAddress;
import org.easysearch.common.transport.TransportAddress;
import org.easysearch.http.HttpInfo;
import org.easysearch.tasks.Task;
import org.easysearch.threadpool.ThreadPool;

public class NodeClient implements Client {
    private static final ActionType<SearchResponse> SEARCH = new ActionType<>("indices:data/read/search");
    private static final ActionType<IndexResponse> INDEX = new ActionType<>("indices:data/write/index");
    private static final ActionType<GetResponse> GET = new ActionType<>("indices:data/read/get");
    private static final ActionType<DeleteResponse> DELETE = new ActionType<>("indices:data/write/delete");
    private static final ActionType<NodesInfoResponse> NODES_INFO = new ActionType<>("cluster:monitor/nodes/info");
    /** The host's default http.max_content_length (100mb). */
    private static final long HTTP_MAX_CONTENT_LENGTH = 100L * 1024 * 1024;

    @FunctionalInterface
    private interface TransportAction<Request extends ActionRequest, Response extends ActionResponse> {
        Response execute(Request request) throws Exception;
    }

    private final ClusterService clusterService;
    /** Every action this node serves; PrivilegeActionCatalogBuilder reads it by reflection. */
    private final Map<ActionType<?>, TransportAction<?, ?>> actions = new LinkedHashMap<>();
    private final AtomicLong taskIds = new AtomicLong();
    private volatile List<ActionFilter> filters = List.of();
    private volatile TransportAddress httpAddress;

    /** Settings and thread pool are taken as the host's client takes them; every action here runs on the caller's thread. */
    public NodeClient(Settings settings, ThreadPool threadPool, ClusterService clusterService) {
        this.clusterService = clusterService;
        DocumentStore store = new DocumentStore(clusterService);
        register(SEARCH, store::search);
        register(INDEX, store::index);
        register(GET, store::get);
        register(DELETE, store::delete);
        register(NODES_INFO, this::nodesInfo);
        register(ClusterStateAction.INSTANCE,
            (ClusterStateRequest request) -> new ClusterStateResponse(clusterService.getClusterName(), clusterService.state()));
        register(PutComposableIndexTemplateAction.INSTANCE, store::putTemplate);
    }

    private <Request extends ActionRequest, Response extends ActionResponse> void register(ActionType<Response> type,
        TransportAction<Request, Response> action) {
        actions.put(type, action);
    }

    public void setActionFilters(List<ActionFilter> actionFilters) {
        this.filters = actionFilters.stream().sorted(Comparator.comparingInt(ActionFilter::order)).toList();
    }

    public void setHttpAddress(TransportAddress httpAddress) {
        this.httpAddress = httpAddress;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <Request extends ActionRequest, Response extends ActionResponse> void execute(ActionType<Response> action, Request request,
        ActionListener<Response> listener) {
        TransportAction<Request, Response> transportAction = (TransportAction<Request, Response>) actions.get(action);
        if (transportAction == null) {
            // An action with no entry reaches the listener as an IllegalArgumentException here,
            // unlike the host's client, which throws an IllegalStateException from execute itself.
            listener.onFailure(new IllegalArgumentException("no action registered for [" + action.name() + "]"));
            return;
        }
        // The task is only built to pass through the filters, and nothing registers it; the host
        // registers each task with its task manager when the action starts.
        Task task = new Task(taskIds.incrementAndGet(), "transport", action.name(), "");
        chain(filters, 0, transportAction).proceed(task, action.name(), request, listener);
    }

    private <Request extends ActionRequest, Response extends ActionResponse> ActionFilterChain<Request, Response> chain(
        List<ActionFilter> filters, int position, TransportAction<Request, Response> transportAction) {
        return (task, actionName, request, listener) -> {
            if (position < filters.size()) {
                filters.get(position).apply(task, actionName, request, listener, chain(filters, position + 1, transportAction));
                return;
            }
            Response response;
            try {
                response = transportAction.execute(request);
            } catch (Exception e) {
                listener.onFailure(e);
                return;
            }
            // Outside the try: a listener that throws must not be told of a failure as well.
            listener.onResponse(response);
        };
    }

    @Override
    public <Request extends ActionRequest, Response extends ActionResponse> ActionFuture<Response> execute(ActionType<Response> action,
        Request request) {
        ActionFuture<Response> future = new ActionFuture<>();
        execute(action, request, future);
        return future;
    }

    @Override
    public ActionFuture<SearchResponse> search(SearchRequest request) {
        return execute(SEARCH, request);
    }

    @Override
    public ActionFuture<IndexResponse> index(IndexRequest request) {
        return execute(INDEX, request);
    }

    @Override
    public ActionFuture<GetResponse> get(GetRequest request) {
        return execute(GET, request);
    }

    @Override
    public ActionFuture<DeleteResponse> delete(DeleteRequest request) {
        return execute(DELETE, request);
    }

    @Override
    public AdminClient admin() {
        return () -> new ClusterAdminClient() {
            @Override
            public ActionFuture<NodesInfoResponse> nodesInfo(NodesInfoRequest request) {
                return execute(NODES_INFO, request);
            }

            @Override
            public ActionFuture<ClusterStateResponse> state(ClusterStateRequest request) {
                return execute(ClusterStateAction.INSTANCE, request);
            }
        };
    }

    /** The stand-in cluster has only the local node, so it is the only one to report. */
    private NodesInfoResponse nodesInfo(NodesInfoRequest request) {
        DiscoveryNode localNode = clusterService.state().nodes().getLocalNode();
        if (localNode == null) {
            return new NodesInfoResponse(List.of());
        }
        TransportAddress address = httpAddress;
        HttpInfo http = address != null && request.requestedMetrics().contains(NodesInfoRequest.Metric.HTTP.metricName())
            ? new HttpInfo(new BoundTransportAddress(new TransportAddress[] { address }, address), HTTP_MAX_CONTENT_LENGTH)
            : null;
        return new NodesInfoResponse(List.of(new NodeInfo(localNode, http)));
    }
}
