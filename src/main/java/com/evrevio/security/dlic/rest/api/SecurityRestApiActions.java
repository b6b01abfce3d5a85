/*
 * Builds the full set of security REST handlers in one call. Two token services are created first
 * and shared: one EnrollTokenService goes to both enrollment handlers, and one AccessTokenService
 * goes to the two access token handlers and to the node enrollment handler. Every other handler
 * gets the same eleven arguments passed straight through. The handlers are returned in insertion
 * order inside an unmodifiable view. Each call creates new services and new handler instances.
 */
package com.evrevio.security.dlic.rest.api;

import com.evrevio.security.auditlog.AuditLog;
import com.evrevio.security.configuration.AdminDNs;
import com.evrevio.security.configuration.ConfigurationRepository;
import com.evrevio.security.dlic.rest.api.access.AccessTokenService;
import com.evrevio.security.dlic.rest.api.enroll.EnrollTokenService;
import com.evrevio.security.privileges.PrivilegesEvaluator;
import com.evrevio.security.ssl.transport.PrincipalExtractor;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.easysearch.client.Client;
import org.easysearch.cluster.service.ClusterService;
import org.easysearch.common.settings.Settings;
import org.easysearch.rest.RestController;
import org.easysearch.rest.RestHandler;
import org.easysearch.threadpool.ThreadPool;

/**
 * Has only a static factory method and keeps no state of its own.
 */
public class SecurityRestApiActions {

    /**
     * No argument is checked here; each one is passed on to the handler and service constructors
     * as given.
     */
    public static Collection<RestHandler> getHandler(
            Settings settings,
            final Path configPath,
            final RestController controller,
            final Client client,
            final AdminDNs adminDns,
            final ConfigurationRepository cr,
            final ClusterService cs,
            final PrincipalExtractor principalExtractor,
            final PrivilegesEvaluator evaluator,
            ThreadPool threadPool,
            AuditLog auditLog) {
        // The capacity is only a sizing hint. Seventeen handlers are added below, and the list
        // grows on its own if more are added.
        final List<RestHandler> handlers = new ArrayList<>(18);
        // Created once per call and shared, so the handler that issues enrollment tokens and the
        // handler that enrolls nodes work with the same service object.
        final EnrollTokenService enrollTokenService = new EnrollTokenService(settings, client, threadPool);
        // Unlike the enrollment service, this one also receives the configuration repository cr.
        // The same instance goes to AccessTokenApiAction, AccessTokenSearchApiAction and
        // EnrollNodeApiAction.
        final AccessTokenService accessTokenService = new AccessTokenService(settings, client, threadPool, cr);

        // The thirteen handlers from here through AuditApiAction take the same eleven arguments in
        // the same order that EnrollTokenApiAction passes to its superclass. A new handler of this
        // kind should keep that order.
        handlers.add(
                new InternalUsersApiAction(
                        settings,
                        configPath,
                        controller,
                        client,
                        adminDns,
                        cr,
                        cs,
                        principalExtractor,
                        evaluator,
                        threadPool,
                        auditLog));
        handlers.add(
                new RolesMappingApiAction(
                        settings,
                        configPath,
                        controller,
                        client,
                        adminDns,
                        cr,
                        cs,
                        principalExtractor,
                        evaluator,
                        threadPool,
                        auditLog));
        handlers.add(
                new RolesApiAction(
                        settings,
                        configPath,
                        controller,
                        client,
                        adminDns,
                        cr,
                        cs,
                        principalExtractor,
                        evaluator,
                        threadPool,
                        auditLog));
        handlers.add(
                new ActionGroupsApiAction(
                        settings,
                        configPath,
                        controller,
                        client,
                        adminDns,
                        cr,
                        cs,
                        principalExtractor,
                        evaluator,
                        threadPool,
                        auditLog));
        // A handler's position in this list only sets its place in the iteration order of the
        // returned collection.
        handlers.add(
                new FlushCacheApiAction(
                        settings,
                        configPath,
                        controller,
                        client,
                        adminDns,
                        cr,
                        cs,
                        principalExtractor,
                        evaluator,
                        threadPool,
                        auditLog));
        handlers.add(
                new SecurityConfigAction(
                        settings,
                        configPath,
                        controller,
                        client,
                        adminDns,
                        cr,
                        cs,
                        principalExtractor,
                        evaluator,
                        threadPool,
                        auditLog));
        handlers.add(
                new PermissionsInfoAction(
                        settings,
                        configPath,
                        controller,
                        client,
                        adminDns,
                        cr,
                        cs,
                        principalExtractor,
                        evaluator,
                        threadPool,
                        auditLog));
        handlers.add(
                new AuthTokenProcessorAction(
                        settings,
                        configPath,
                        controller,
                        client,
                        adminDns,
                        cr,
                        cs,
                        principalExtractor,
                        evaluator,
                        threadPool,
                        auditLog));
        handlers.add(
                new ValidateApiAction(
                        settings,
                        configPath,
                        controller,
                        client,
                        adminDns,
                        cr,
                        cs,
                        principalExtractor,
                        evaluator,
                        threadPool,
                        auditLog));
        handlers.add(
                new AccountApiAction(
                        settings,
                        configPath,
                        controller,
                        client,
                        adminDns,
                        cr,
                        cs,
                        principalExtractor,
                        evaluator,
                        threadPool,
                        auditLog));
        handlers.add(
                new NodesDnApiAction(
                        settings,
                        configPath,
                        controller,
                        client,
                        adminDns,
                        cr,
                        cs,
                        principalExtractor,
                        evaluator,
                        threadPool,
                        auditLog));
        handlers.add(
                new WhitelistApiAction(
                        settings,
                        configPath,
                        controller,
                        client,
                        adminDns,
                        cr,
                        cs,
                        principalExtractor,
                        evaluator,
                        threadPool,
                        auditLog));
        handlers.add(
                new AuditApiAction(
                        settings,
                        configPath,
                        controller,
                        client,
                        adminDns,
                        cr,
                        cs,
                        principalExtractor,
                        evaluator,
                        threadPool,
                        auditLog));
        // This is the first handler with a twelfth argument, the shared AccessTokenService, which
        // comes after auditLog.
        handlers.add(
                new AccessTokenApiAction(
                        settings,
                        configPath,
                        controller,
                        client,
                        adminDns,
                        cr,
                        cs,
                        principalExtractor,
                        evaluator,
                        threadPool,
                        auditLog,
                        accessTokenService));
        // This receives the same AccessTokenService instance as the handler above, not a new one.
        handlers.add(
                new AccessTokenSearchApiAction(
                        settings,
                        configPath,
                        controller,
                        client,
                        adminDns,
                        cr,
                        cs,
                        principalExtractor,
                        evaluator,
                        threadPool,
                        auditLog,
                        accessTokenService));
        // Receives the EnrollTokenService created above; its handlePost issues node tokens through
        // this instance.
        handlers.add(
                new EnrollTokenApiAction(
                        settings,
                        configPath,
                        controller,
                        client,
                        adminDns,
                        cr,
                        cs,
                        principalExtractor,
                        evaluator,
                        threadPool,
                        auditLog,
                        enrollTokenService));
        // Takes a shorter, differently ordered argument list. cs comes right after controller, the
        // enrollment service comes before the access service, and threadPool is last. client,
        // adminDns, cr, principalExtractor, evaluator and auditLog are not passed at all.
        handlers.add(
                new EnrollNodeApiAction(
                        settings,
                        configPath,
                        controller,
                        cs,
                        enrollTokenService,
                        accessTokenService,
                        threadPool));
        // The view throws UnsupportedOperationException on add or remove, but the handlers it
        // holds are the live instances built above.
        return Collections.unmodifiableCollection(handlers);
    }
}
