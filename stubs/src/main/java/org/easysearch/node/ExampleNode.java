/*
 * Stand-in for the host's node: builds the services of one local node from a node home
 * (config/node.yml, plugins/*), loads the plugins, joins their hooks, and serves the registered
 * REST handlers over HTTP on 127.0.0.1 with the JDK's HTTP server.
 */
package org.easysearch.node;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.UnaryOperator;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.easysearch.action.support.ActionFilter;
import org.easysearch.client.node.NodeClient;
import org.easysearch.cluster.ClusterName;
import org.easysearch.cluster.ClusterState;
import org.easysearch.cluster.metadata.Metadata;
import org.easysearch.cluster.node.DiscoveryNode;
import org.easysearch.cluster.node.DiscoveryNodes;
import org.easysearch.cluster.service.ClusterService;
import org.easysearch.common.bytes.BytesArray;
import org.easysearch.common.bytes.BytesReference;
import org.easysearch.common.settings.Settings;
import org.easysearch.common.transport.TransportAddress;
import org.easysearch.common.util.concurrent.ThreadContext;
import org.easysearch.common.xcontent.XContentBuilder;
import org.easysearch.common.xcontent.XContentFactory;
import org.easysearch.plugins.Plugin;
import org.easysearch.plugins.PluginInfo;
import org.easysearch.plugins.PluginsService;
import org.easysearch.rest.RestChannel;
import org.easysearch.rest.RestController;
import org.easysearch.rest.RestHandler;
import org.easysearch.rest.RestRequest;
import org.easysearch.rest.RestResponse;
import org.easysearch.threadpool.ThreadPool;

public class ExampleNode implements AutoCloseable {

    private static final Logger log = LogManager.getLogger(ExampleNode.class);

    private final Settings settings;
    private final ThreadPool threadPool;
    private final ClusterService clusterService;
    private final NodeClient client;
    private final RestController restController;
    private final List<Plugin> plugins = new ArrayList<>();
    private HttpServer server;
    private ExecutorService httpExecutor;
    private TransportAddress httpAddress;

    public ExampleNode(final Path home, final Settings overrides) throws Exception {
        final Path configDir = home.resolve("config");
        final Settings.Builder builder = Settings.builder();
        if (Files.exists(configDir.resolve("node.yml"))) {
            builder.loadFromPath(configDir.resolve("node.yml"));
        }
        this.settings = builder.put("path.home", home.toString()).put(overrides).build();
        this.threadPool = new ThreadPool(settings);

        final ClusterName clusterName = new ClusterName(settings.get("cluster.name", "easysearch"));
        // The transport address is fixed at 9300 and nothing listens on it, unlike the host's
        // node.
        final DiscoveryNode localNode = new DiscoveryNode(settings.get("node.name", "node-1"), UUID.randomUUID().toString(),
            new TransportAddress(InetAddress.getByName("127.0.0.1"), 9300));
        // One node that has already committed its cluster UUID, as after the first election.
        this.clusterService = new ClusterService(clusterName, ClusterState.builder(clusterName)
            .nodes(DiscoveryNodes.builder().add(localNode).localNodeId(localNode.getId()).build())
            .metadata(Metadata.builder().clusterUUID(UUID.randomUUID().toString()))
            .build());
        this.client = new NodeClient(settings, threadPool, clusterService);

        for (Path pluginDir : PluginsService.findPluginDirs(home.resolve("plugins"))) {
            final PluginInfo info = PluginInfo.readFromProperties(pluginDir);
            // The class comes from the node's own class path, not from the plugin folder's jars as
            // on the host, and only a (Settings, Path) constructor is tried.
            plugins.add((Plugin) Class.forName(info.getClassname())
                .getConstructor(Settings.class, Path.class)
                .newInstance(settings, configDir));
            log.info("loaded plugin [{}]", info.getName());
        }
        final List<ActionFilter> filters = new ArrayList<>();
        UnaryOperator<RestHandler> wrapper = null;
        for (Plugin plugin : plugins) {
            // The returned components are dropped here, while the host binds them for injection.
            plugin.createComponents(client, clusterService, threadPool);
            filters.addAll(plugin.getActionFilters());
            // The host takes a wrapper from at most one plugin.
            final UnaryOperator<RestHandler> pluginWrapper = plugin.getRestHandlerWrapper(threadPool.getThreadContext());
            // With several wrappers the last one silently wins here; the host refuses to start
            // instead.
            wrapper = pluginWrapper != null ? pluginWrapper : wrapper;
        }
        client.setActionFilters(filters);
        this.restController = new RestController(wrapper, client);
        for (Plugin plugin : plugins) {
            plugin.getRestHandlers(settings, restController).forEach(restController::registerHandler);
        }
    }

    public void start() throws IOException {
        // A single port is tried, so a busy one fails; the host accepts a range and picks the
        // first free port.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), settings.getAsInt("http.port", 9200)), 0);
        // A pool, because a request may wait for a response that another thread sends.
        httpExecutor = Executors.newCachedThreadPool();
        server.setExecutor(httpExecutor);
        server.createContext("/", this::handle);
        server.start();
        httpAddress = new TransportAddress(server.getAddress());
        client.setHttpAddress(httpAddress);
        log.info("started HTTP on {}", httpAddress);
        for (Plugin plugin : plugins) {
            plugin.onNodeStarted();
        }
    }

    private void handle(final HttpExchange exchange) throws IOException {
        // Every request starts on a clean thread context; the pool thread gets its old one back after.
        try (ThreadContext.StoredContext ignored = threadPool.getThreadContext().stashContext()) {
            final RestRequest request = new RestRequest(RestRequest.Method.valueOf(exchange.getRequestMethod()),
                exchange.getRequestURI().toString(), exchange.getRequestHeaders(),
                new BytesArray(exchange.getRequestBody().readAllBytes()), exchange.getRemoteAddress());
            final CompletableFuture<RestResponse> sent = new CompletableFuture<>();
            restController.dispatchRequest(request, new RestChannel() {
                @Override
                public XContentBuilder newBuilder() throws IOException {
                    return XContentFactory.jsonBuilder();
                }

                @Override
                public RestRequest request() {
                    return request;
                }

                @Override
                public void sendResponse(final RestResponse response) {
                    sent.complete(response);
                }
            });
            final RestResponse response = sent.get(60, TimeUnit.SECONDS);
            final byte[] body = BytesReference.toBytes(response.content());
            exchange.getResponseHeaders().putAll(response.getHeaders());
            exchange.getResponseHeaders().set("Content-Type", response.contentType());
            exchange.sendResponseHeaders(response.status().getStatus(), body.length == 0 ? -1 : body.length);
            exchange.getResponseBody().write(body);
        } catch (InterruptedException | ExecutionException | TimeoutException e) {
            throw new IOException("no response for " + exchange.getRequestURI(), e);
        } finally {
            exchange.close();
        }
    }

    @Override
    public void close() {
        if (server != null) {
            server.stop(0);
            httpExecutor.shutdownNow();
        }
        threadPool.shutdown();
    }

    public NodeClient client() {
        return client;
    }

    public ClusterService clusterService() {
        return clusterService;
    }

    public ThreadPool threadPool() {
        return threadPool;
    }

    public TransportAddress httpAddress() {
        return httpAddress;
    }

    public Settings settings() {
        return settings;
    }

    public static void main(final String[] args) throws Exception {
        new ExampleNode(Path.of(args.length > 0 ? args[0] : "example"), Settings.EMPTY).start();
    }
}
