/*
 * Serves GET /_security/permissionsinfo: the caller's name, mapped roles and whether it has API
 * access.
 */
package com.evrevio.security.dlic.rest.api;

import com.evrevio.security.DefaultObjectMapper;
import com.evrevio.security.auditlog.AuditLog;
import com.evrevio.security.configuration.AdminDNs;
import com.evrevio.security.configuration.ConfigurationRepository;
import com.evrevio.security.privileges.PrivilegesEvaluator;
import com.evrevio.security.ssl.transport.PrincipalExtractor;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;
import java.util.TreeSet;

import org.easysearch.client.Client;
import org.easysearch.cluster.service.ClusterService;
import org.easysearch.common.settings.Settings;
import org.easysearch.rest.RestChannel;
import org.easysearch.rest.RestController;
import org.easysearch.rest.RestRequest;
import org.easysearch.rest.RestStatus;
import org.easysearch.threadpool.ThreadPool;

/**
 * Stores no configuration type, since getConfigName is not overridden. The answer is built only
 * from what the base class knows about the caller of this request.
 */
public class PermissionsInfoAction extends AbstractApiAction {

    /**
     * GET only. The handler reads nothing from the body or from path parameters.
     */
    private static final List<Route> ROUTES = List.of(new Route(RestRequest.Method.GET, "/_security/permissionsinfo"));

    public PermissionsInfoAction(
        final Settings settings,
        final Path configPath,
        final RestController controller,
        final Client client,
        final AdminDNs adminDNs,
        final ConfigurationRepository cr,
        final ClusterService cs,
        final PrincipalExtractor principalExtractor,
        final PrivilegesEvaluator evaluator,
        final ThreadPool threadPool,
        final AuditLog auditLog
    ) {
        super(settings, configPath, controller, client, adminDNs, cr, cs, principalExtractor, evaluator, threadPool, auditLog);
    }

    @Override
    public List<Route> routes() {
        return ROUTES;
    }

    @Override
    protected Endpoint getEndpoint() {
        return Endpoint.PERMISSIONSINFO;
    }

    @Override
    protected void handleGet(final RestChannel channel, final RestRequest request, final Client client, final JsonNode content)
        throws IOException {
        // A new object for each request, so no state carries over between callers.
        final ObjectNode body = DefaultObjectMapper.objectMapper.createObjectNode();
        // The name of the user that the base class resolved for the current request.
        body.put("user_name", currentUser().getName());
        // Copied into a TreeSet so the roles come out sorted and without repeats, whatever order
        // currentUserRoles returns. For example, [b, a, b] is written as ["a","b"]. putPOJO leaves
        // turning the set into JSON to the mapper when the body is sent.
        body.putPOJO("roles", new TreeSet<>(currentUserRoles()));
        // The field is always present, as true or false, for the caller of this request.
        body.put("has_api_access", hasApiAccess());
        // Every request that reaches this line is answered with 200.
        sendJson(channel, RestStatus.OK, body);
    }
}
