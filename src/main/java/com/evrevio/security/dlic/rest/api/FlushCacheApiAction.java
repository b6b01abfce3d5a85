/*
 * Serves DELETE /_security/cache: reloads every configuration type from the security index, so a
 * change written straight into the index takes effect.
 */
package com.evrevio.security.dlic.rest.api;

import com.evrevio.security.auditlog.AuditLog;
import com.evrevio.security.configuration.AdminDNs;
import com.evrevio.security.configuration.ConfigurationRepository;
import com.evrevio.security.privileges.PrivilegesEvaluator;
import com.evrevio.security.securityconf.impl.CType;
import com.evrevio.security.ssl.transport.PrincipalExtractor;
import com.fasterxml.jackson.databind.JsonNode;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import org.easysearch.client.Client;
import org.easysearch.cluster.service.ClusterService;
import org.easysearch.common.settings.Settings;
import org.easysearch.rest.RestChannel;
import org.easysearch.rest.RestController;
import org.easysearch.rest.RestRequest;
import org.easysearch.rest.RestStatus;
import org.easysearch.threadpool.ThreadPool;

/**
 * Does not override getConfigName, since it stores no entries of its own. The only request it
 * handles is the DELETE below.
 */
public class FlushCacheApiAction extends AbstractApiAction {

    /**
     * A single DELETE route with no name parameter, so the whole cache is flushed at once.
     */
    private static final List<Route> ROUTES = List.of(new Route(RestRequest.Method.DELETE, "/_security/cache"));

    public FlushCacheApiAction(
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
        // Passes every collaborator to the base class unchanged.
        super(settings, configPath, controller, client, adminDNs, cr, cs, principalExtractor, evaluator, threadPool, auditLog);
    }

    @Override
    public List<Route> routes() {
        return ROUTES;
    }

    @Override
    protected Endpoint getEndpoint() {
        // Tells the base class which endpoint this is, since there is no configuration type to go
        // by.
        return Endpoint.CACHE;
    }

    @Override
    protected void handleDelete(final RestChannel channel, final RestRequest request, final Client client, final JsonNode content)
        throws IOException {
        // CType.values() yields every configuration type, so one call reloads them all, and a type
        // later added to CType is covered without touching this line. If the reload throws, the
        // exception leaves this method and the success message below is not sent.
        cr.reloadConfiguration(Arrays.asList(CType.values()));
        // Reached only after reloadConfiguration has returned, so 200 means the reload call
        // finished without throwing.
        response(channel, RestStatus.OK, "Cache flushed successfully.");
    }
}
