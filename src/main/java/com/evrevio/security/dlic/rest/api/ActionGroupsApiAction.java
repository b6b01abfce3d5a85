/*
 * Lists, reads, creates or replaces, and deletes the privilege groups (ACTIONGROUPS) at
 * /_security/privilege[/{name}]; GET /_security/privilege/_detailed lists the cluster and index
 * actions that the groups and the node client name.
 */
package com.evrevio.security.dlic.rest.api;

import com.evrevio.security.auditlog.AuditLog;
import com.evrevio.security.configuration.AdminDNs;
import com.evrevio.security.configuration.ConfigurationRepository;
import com.evrevio.security.privileges.PrivilegeActionCatalogBuilder;
import com.evrevio.security.privileges.PrivilegesEvaluator;
import com.evrevio.security.securityconf.impl.CType;
import com.evrevio.security.ssl.transport.PrincipalExtractor;
import com.fasterxml.jackson.databind.JsonNode;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;

import org.easysearch.client.Client;
import org.easysearch.cluster.service.ClusterService;
import org.easysearch.common.settings.Settings;
import org.easysearch.rest.RestChannel;
import org.easysearch.rest.RestController;
import org.easysearch.rest.RestRequest;
import org.easysearch.rest.RestStatus;
import org.easysearch.threadpool.ThreadPool;

/**
 * The default handlers serve ACTIONGROUPS; only GET is specialized, to add the detailed catalog.
 */
public class ActionGroupsApiAction extends AbstractApiAction {

    /**
     * The four configuration routes plus one literal GET route.
     */
    private static final List<Route> ROUTES = Stream.concat(
        configRoutes("/_security/privilege").stream(),
        Stream.of(new Route(RestRequest.Method.GET, "/_security/privilege/_detailed"))
    ).toList();

    public ActionGroupsApiAction(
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
    protected CType getConfigName() {
        // The default GET, PUT and DELETE use this type, so privilege groups are stored as the
        // ACTIONGROUPS document.
        return CType.ACTIONGROUPS;
    }

    @Override
    protected Endpoint getEndpoint() {
        return Endpoint.ACTIONGROUPS;
    }

    @Override
    protected void handleGet(final RestChannel channel, final RestRequest request, final Client client, final JsonNode content)
        throws IOException {
        // The literal route wins over {name}, so this path never names a group.
        if (request.path().endsWith("/_detailed")) {
            // The catalog is built from a deep copy of the groups together with the node client,
            // and is sent as Jackson JSON.
            sendJson(channel, RestStatus.OK, new PrivilegeActionCatalogBuilder().build(cr.getConfiguration(CType.ACTIONGROUPS), client));
            return;
        }
        // Every other GET gets the default handling: the full list, or one group with 404 for an
        // unknown name.
        super.handleGet(channel, request, client, content);
    }
}
