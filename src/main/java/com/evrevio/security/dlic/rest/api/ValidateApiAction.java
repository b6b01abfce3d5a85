/*
 * Serves GET /_security/validate: reads every configuration type afresh from the security index and
 * reports each as valid or with the error that reading it gave.
 */
package com.evrevio.security.dlic.rest.api;

import com.evrevio.security.DefaultObjectMapper;
import com.evrevio.security.auditlog.AuditLog;
import com.evrevio.security.configuration.AdminDNs;
import com.evrevio.security.configuration.ConfigurationRepository;
import com.evrevio.security.privileges.PrivilegesEvaluator;
import com.evrevio.security.securityconf.impl.CType;
import com.evrevio.security.ssl.transport.PrincipalExtractor;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.nio.file.Path;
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
 * Does not override getConfigName, because it checks every type rather than serving one.
 */
public class ValidateApiAction extends AbstractApiAction {

    /**
     * A single GET route. Request parameters and body are not used.
     */
    private static final List<Route> ROUTES = List.of(new Route(RestRequest.Method.GET, "/_security/validate"));

    public ValidateApiAction(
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
        return Endpoint.VALIDATE;
    }

    @Override
    protected void handleGet(final RestChannel channel, final RestRequest request, final Client client, final JsonNode content)
        throws IOException {
        // A new object for each request. Each type gets its own result object inside it.
        final ObjectNode body = DefaultObjectMapper.objectMapper.createObjectNode();
        // One entry per value of CType, in declaration order, since ObjectNode keeps the order of
        // insertion. A type added to CType is checked without any change here.
        for (final CType type : CType.values()) {
            // Each result is keyed by type.toLCString(). putObject returns the new child object,
            // which is then filled in below.
            final ObjectNode result = body.putObject(type.toLCString());
            try {
                // The return value is ignored. Only whether loading this type throws decides the
                // outcome.
                cr.loadFromIndex(type);
                // Written only when loadFromIndex returned without throwing.
                result.put("valid", true);
            } catch (Exception e) {
                // Each type is reported on its own, so one broken document hides none of the others.
                result.put("valid", false).put("error", String.valueOf(e.getMessage()));
            }
        }
        // The status is 200 even when some types are invalid, so a caller must read each "valid"
        // flag. A thrown message that is null still gives a string, through String.valueOf.
        sendJson(channel, RestStatus.OK, body);
    }
}
