/*
 * Serves POST /_security/authtoken: the identity that the authentication layer took from the
 * request's credentials, shown as GET /_security/account shows it.
 */
package com.evrevio.security.dlic.rest.api;

import com.evrevio.security.auditlog.AuditLog;
import com.evrevio.security.configuration.AdminDNs;
import com.evrevio.security.configuration.ConfigurationRepository;
import com.evrevio.security.privileges.PrivilegesEvaluator;
import com.evrevio.security.ssl.transport.PrincipalExtractor;
import com.fasterxml.jackson.databind.JsonNode;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;

import org.easysearch.client.Client;
import org.easysearch.cluster.service.ClusterService;
import org.easysearch.common.settings.Settings;
import org.easysearch.rest.RestChannel;
import org.easysearch.rest.RestController;
import org.easysearch.rest.RestRequest;
import org.easysearch.threadpool.ThreadPool;

/**
 * Extends AccountApiAction rather than AbstractApiAction, so its POST can reuse the inherited GET
 * handling as it stands.
 */
public class AuthTokenProcessorAction extends AccountApiAction {

    /**
     * Only POST is routed. Because routes() returns this list, the routes AccountApiAction
     * declares are not registered for this instance, and this path cannot be reached with GET.
     */
    private static final List<Route> ROUTES = List.of(new Route(RestRequest.Method.POST, "/_security/authtoken"));

    public AuthTokenProcessorAction(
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
        // Passes everything to AccountApiAction unchanged. No state is added.
        super(settings, configPath, controller, client, adminDNs, cr, cs, principalExtractor, evaluator, threadPool, auditLog);
    }

    @Override
    public List<Route> routes() {
        return ROUTES;
    }

    @Override
    protected Endpoint getEndpoint() {
        // Replaces the endpoint inherited from AccountApiAction, so this path is identified as
        // AUTHTOKEN and not by whatever AccountApiAction reports.
        return Endpoint.AUTHTOKEN;
    }

    @Override
    protected void handlePost(final RestChannel channel, final RestRequest request, final Client client, final JsonNode content)
        throws IOException {
        // The POST body is passed on to handleGet as it is. The response here is whatever that
        // inherited handler produces, so a change to AccountApiAction's GET handling changes this
        // endpoint too.
        handleGet(channel, request, client, content);
    }
}
