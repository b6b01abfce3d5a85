/*
 * Serves POST /_cluster/enroll/token. It reads an optional timeout from the request body and
 * checks it against EnrollTokenService's limits. It then asks that service for a node-scoped token
 * tied to this cluster's name and committed UUID, and collects the HTTP publish addresses of the
 * current cluster nodes as endpoint URLs. These values are written as a JSON object with a fixed
 * key order, Base64-encoded, and returned with the expiry time. A bad timeout, an uncommitted UUID
 * or no usable endpoint ends the request early with an error response.
 */
package com.evrevio.security.dlic.rest.api;

import com.fasterxml.jackson.databind.JsonNode;
import com.evrevio.security.DefaultObjectMapper;
import com.evrevio.security.auditlog.AuditLog;
import com.evrevio.security.configuration.AdminDNs;
import com.evrevio.security.configuration.ConfigurationRepository;
import com.evrevio.security.dlic.rest.api.enroll.EnrollTokenService;
import com.evrevio.security.dlic.rest.validation.AbstractConfigurationValidator;
import com.evrevio.security.dlic.rest.validation.EnrollTokenValidator;
import com.evrevio.security.privileges.PrivilegesEvaluator;
import com.evrevio.security.securityconf.impl.CType;
import com.evrevio.security.ssl.transport.PrincipalExtractor;

import java.io.IOException;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import org.easysearch.action.admin.cluster.node.info.NodeInfo;
import org.easysearch.action.admin.cluster.node.info.NodesInfoRequest;
import org.easysearch.action.admin.cluster.node.info.NodesInfoResponse;
import org.easysearch.client.Client;
import org.easysearch.cluster.ClusterState;
import org.easysearch.cluster.node.DiscoveryNodes;
import org.easysearch.cluster.service.ClusterService;
import org.easysearch.common.Strings;
import org.easysearch.common.bytes.BytesReference;
import org.easysearch.common.inject.Inject;
import org.easysearch.common.settings.Settings;
import org.easysearch.common.transport.TransportAddress;
import org.easysearch.common.unit.TimeValue;
import org.easysearch.common.xcontent.XContentBuilder;
import org.easysearch.http.HttpInfo;
import org.easysearch.rest.BytesRestResponse;
import org.easysearch.rest.RestChannel;
import org.easysearch.rest.RestController;
import org.easysearch.rest.RestHandler;
import org.easysearch.rest.RestRequest;
import org.easysearch.rest.RestStatus;
import org.easysearch.threadpool.ThreadPool;

/**
 * Reads cluster data through the inherited cs, the SSL flag through settings, and logs through
 * log; its only state of its own is the injected token service.
 */
public class EnrollTokenApiAction extends AbstractApiAction {

    /**
     * Only POST is routed, so handlePost is the single entry point for requests.
     */
    private static final List<RestHandler.Route> ROUTES = Collections.singletonList(
        new RestHandler.Route(RestRequest.Method.POST, "/_cluster/enroll/token")
    );
    /**
     * SecurityRestApiActions passes the same instance to EnrollNodeApiAction.
     */
    private final EnrollTokenService enrollTokenService;

    @Inject
    public EnrollTokenApiAction(
        final Settings settings,
        final Path configPath,
        final RestController controller,
        final Client client,
        final AdminDNs adminDNs,
        final ConfigurationRepository cl,
        final ClusterService cs,
        final PrincipalExtractor principalExtractor,
        final PrivilegesEvaluator evaluator,
        ThreadPool threadPool,
        AuditLog auditLog,
        EnrollTokenService enrollTokenService
    ) {
        super(settings, configPath, controller, client, adminDNs, cl, cs, principalExtractor, evaluator, threadPool, auditLog);
        this.enrollTokenService = enrollTokenService;
    }

    @Override
    public List<RestHandler.Route> routes() {
        return ROUTES;
    }

    @Override
    protected void handlePost(RestChannel channel, RestRequest request, Client client, JsonNode content) throws IOException {
        // An absent, null or empty timeout gives the service default. A value that cannot be
        // parsed comes back as -1 ms so that it fails the range check below.
        TimeValue timeout = resolveTimeout(content);
        // Both bounds are inclusive: a timeout exactly equal to MIN_TIMEOUT or MAX_TIMEOUT passes.
        // The error text is a fixed string and does not read the constants.
        if (timeout.millis() < EnrollTokenService.MIN_TIMEOUT.millis() || timeout.millis() > EnrollTokenService.MAX_TIMEOUT.millis()) {
            badRequestResponse(channel, "invalid_timeout: timeout must be between 1m and 24h");
            return;
        }

        String clusterName = cs.getClusterName().value();
        ClusterState clusterState = cs.state();
        String clusterUuid = clusterState.metadata().clusterUUID();
        // The metadata reports "_na_" while the UUID is not committed. A token tied to that value
        // would not identify the cluster, so the request gets a 503 instead.
        if ("_na_".equals(clusterUuid)) {
            response(channel, RestStatus.SERVICE_UNAVAILABLE, "service_unavailable: cluster UUID is not committed");
            return;
        }

        // The token is requested before the endpoint lookup, so both 503 responses below are sent
        // after this call has already returned a token.
        EnrollTokenService.IssuedToken issued = enrollTokenService.issueNodeToken(clusterName, clusterUuid, timeout);
        List<String> endpoints;
        try {
            // This blocks on a nodes-info call. Any failure there, including one thrown by
            // actionGet, becomes a 503 instead of propagating.
            endpoints = resolveEndpoints(client, clusterState);
        } catch (Exception e) {
            log.warn("Failed to resolve enrollment endpoints from HTTP publish addresses", e);
            response(channel, RestStatus.SERVICE_UNAVAILABLE, "service_unavailable: unable to resolve endpoints");
            return;
        }
        // resolveEndpoints may skip every node (no HTTP info, a wildcard address or an unusable
        // port), which leaves nothing to advertise.
        if (endpoints.isEmpty()) {
            response(channel, RestStatus.SERVICE_UNAVAILABLE, "service_unavailable: unable to resolve endpoints");
            return;
        }

        String endpoint = endpoints.get(0);
        String issuedAt = issued.getIssuedAt().toString();
        String expiresAt = issued.getExpiresAt().toString();
        // Map.of rejects null values, so the token and both timestamps from IssuedToken must be
        // non-null or this throws NullPointerException. Map.of also has no defined iteration
        // order, which encodeEnrollmentToken fixes.
        String encodedToken = encodeEnrollmentToken(Map.of(
            "endpoint", endpoint,
            "endpoints", endpoints,
            "cluster_name", clusterName,
            "cluster_uuid", clusterUuid,
            "access_token", issued.getToken(),
            "issued_at", issuedAt,
            "expires_at", expiresAt,
            "scope", EnrollTokenService.ENROLL_NODE_SCOPE
        ));

        // Response body only contains `token` and `expires_at`.
        XContentBuilder builder = channel.newBuilder();

        builder.startObject();
        builder.field("token", encodedToken);
        builder.field("expires_at", expiresAt);
        builder.endObject();

        channel.sendResponse(new BytesRestResponse(RestStatus.OK, builder));
    }

    /**
     * Copies the fields into a LinkedHashMap in a fixed order so that the JSON text, and therefore
     * the Base64 string, always lists keys the same way. A key missing from payload would be
     * written as null. The standard Base64 alphabet with padding is used, not the URL-safe one, so
     * the token may contain +, / and =.
     */
    private String encodeEnrollmentToken(Map<String, Object> payload) throws IOException {
        Map<String, Object> orderedPayload = new LinkedHashMap<>();
        orderedPayload.put("endpoint", payload.get("endpoint"));
        orderedPayload.put("endpoints", payload.get("endpoints"));
        orderedPayload.put("cluster_name", payload.get("cluster_name"));
        orderedPayload.put("cluster_uuid", payload.get("cluster_uuid"));
        orderedPayload.put("access_token", payload.get("access_token"));
        orderedPayload.put("issued_at", payload.get("issued_at"));
        orderedPayload.put("expires_at", payload.get("expires_at"));
        orderedPayload.put("scope", payload.get("scope"));
        byte[] payloadBytes = DefaultObjectMapper.objectMapper.writeValueAsString(orderedPayload).getBytes(StandardCharsets.UTF_8);
        return Base64.getEncoder().encodeToString(payloadBytes);
    }

    /**
     * Produces one URL per node that reports HTTP info and is present in the given cluster state,
     * removes duplicates with a LinkedHashSet, then sorts. The scheme comes from this node's
     * security.ssl.http.enabled setting (default false) and is used for every node's address.
     */
    private List<String> resolveEndpoints(Client client, ClusterState clusterState) {
        // clear() removes the default metrics so that only HTTP info is fetched.
        NodesInfoRequest nodesInfoRequest = new NodesInfoRequest().clear().addMetric(NodesInfoRequest.Metric.HTTP.metricName());
        NodesInfoResponse nodesInfoResponse = client.admin().cluster().nodesInfo(nodesInfoRequest).actionGet();
        DiscoveryNodes discoveryNodes = clusterState.nodes();
        boolean sslEnabled = settings.getAsBoolean("security.ssl.http.enabled", false);
        String scheme = sslEnabled ? "https" : "http";
        LinkedHashSet<String> endpoints = new LinkedHashSet<>();
        for (NodeInfo nodeInfo : nodesInfoResponse.getNodes()) {
            // Nodes in the info response that are missing from the captured cluster state are left
            // out, so the endpoints match the state the UUID was read from.
            if (!discoveryNodes.nodeExists(nodeInfo.getNode().getId())) {
                continue;
            }
            HttpInfo httpInfo = nodeInfo.getInfo(HttpInfo.class);
            if (httpInfo == null || httpInfo.address() == null) {
                continue;
            }
            String endpoint = formatEndpoint(scheme, httpInfo.address().publishAddress());
            if (endpoint != null) {
                endpoints.add(endpoint);
            }
        }
        List<String> orderedEndpoints = new ArrayList<>(endpoints);
        // Natural string order gives the same list whatever order the nodes came back in.
        orderedEndpoints.sort(Comparator.naturalOrder());
        return orderedEndpoints;
    }

    /**
     * Formats a publish address as an endpoint URL.
     */
    static String formatEndpoint(String scheme, TransportAddress publishAddress) {
        // Every null return here makes the caller skip that node.
        if (publishAddress == null || publishAddress.address() == null) {
            return null;
        }
        InetAddress inetAddress = publishAddress.address().getAddress();
        if (inetAddress == null || inetAddress.isAnyLocalAddress()) {
            // Skip wildcard addresses
            return null;
        }
        // Avoid DNS reverse lookup (getHostName) by using getHostString()
        String host = publishAddress.address().getHostString();
        if (Strings.isNullOrEmpty(host)) {
            return null;
        }
        int port = publishAddress.getPort();
        if (port <= 0) {
            return null;
        }
        return scheme + "://" + formatHostPort(host, port);
    }

    private static String formatHostPort(String host, int port) {
        // A colon in the host marks an IPv6 literal, which a URL needs in brackets. fe80::1 with
        // port 9200 becomes [fe80::1]:9200, and a host that already starts with a bracket is left
        // unchanged.
        if (host.indexOf(':') >= 0 && !host.startsWith("[")) {
            return "[" + host + "]:" + port;
        }
        return host + ":" + port;
    }

    private TimeValue resolveTimeout(JsonNode content) {
        TimeValue defaultTimeout = EnrollTokenService.DEFAULT_TIMEOUT;
        // content is null when the request has no body, and a JSON null timeout is treated as
        // absent.
        if (content == null || !content.has("timeout") || content.get("timeout").isNull()) {
            return defaultTimeout;
        }
        // asText turns a numeric node into its digits, so {"timeout": 30} becomes "30", which has
        // no unit and fails to parse.
        String timeoutValue = content.get("timeout").asText();
        if (timeoutValue == null || timeoutValue.isEmpty()) {
            return defaultTimeout;
        }
        try {
            // The default passed here only applies when the parser receives null, which the checks
            // above already exclude.
            return TimeValue.parseTimeValue(timeoutValue, defaultTimeout, "enroll.timeout");
        } catch (Exception e) {
            // A parse error becomes -1 ms, which lands in the invalid_timeout response instead of
            // a server error, unless MIN_TIMEOUT is -1 ms or lower.
            return TimeValue.MINUS_ONE;
        }
    }

    @Override
    protected AbstractConfigurationValidator getValidator(RestRequest request, BytesReference ref, Object... param) {
        // A new validator is built for each request from the raw body, the node settings and any
        // extra params.
        return new EnrollTokenValidator(request, ref, this.settings, param);
    }

    @Override
    protected String getResourceName() {
        return "enroll_token";
    }

    @Override
    protected CType getConfigName() {
        // No security configuration type backs this endpoint; tokens come from EnrollTokenService.
        return null;
    }

    @Override
    protected Endpoint getEndpoint() {
        return Endpoint.ENROLL_TOKEN;
    }
}
