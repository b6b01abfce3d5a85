/*
 * Lists, reads, creates or replaces, and deletes the roles (ROLES) at /_security/role[/{name}].
 */
package com.evrevio.security.dlic.rest.api;

import com.evrevio.security.auditlog.AuditLog;
import com.evrevio.security.configuration.AdminDNs;
import com.evrevio.security.configuration.ConfigurationRepository;
import com.evrevio.security.privileges.PrivilegesEvaluator;
import com.evrevio.security.securityconf.impl.CType;
import com.evrevio.security.ssl.transport.PrincipalExtractor;

import java.nio.file.Path;
import java.util.List;

import org.easysearch.client.Client;
import org.easysearch.cluster.service.ClusterService;
import org.easysearch.common.settings.Settings;
import org.easysearch.rest.RestController;
import org.easysearch.threadpool.ThreadPool;

/**
 * Role entries are read and written entirely by the inherited handlers. This class only names the
 * path, type and endpoint.
 */
public class RolesApiAction extends AbstractApiAction {

    /**
     * Built once by configRoutes from the role prefix and reused for every call to routes().
     */
    private static final List<Route> ROUTES = configRoutes("/_security/role");

    public RolesApiAction(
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
        // Passes every collaborator to AbstractApiAction unchanged.
        super(settings, configPath, controller, client, adminDNs, cr, cs, principalExtractor, evaluator, threadPool, auditLog);
    }

    @Override
    public List<Route> routes() {
        return ROUTES;
    }

    @Override
    protected CType getConfigName() {
        // The configuration type all inherited handlers here read and write.
        return CType.ROLES;
    }

    @Override
    protected Endpoint getEndpoint() {
        // Given apart from the configuration type, because the base class asks for each through
        // its own method.
        return Endpoint.ROLES;
    }
}
