/*
 * Base of the security REST API handlers. Every request is refused until the privileges evaluator
 * is initialized, and, apart from the endpoints that only answer about the caller, every caller
 * without API access is refused. The default handling parses and validates a JSON body, dispatches
 * by method and serves the handler's configuration type through the configuration repository.
 */
package com.evrevio.security.dlic.rest.api;

import com.evrevio.security.DefaultObjectMapper;
import com.evrevio.security.auditlog.AuditLog;
import com.evrevio.security.configuration.AdminDNs;
import com.evrevio.security.configuration.ConfigurationRepository;
import com.evrevio.security.dlic.rest.validation.AbstractConfigurationValidator;
import com.evrevio.security.privileges.PrivilegesEvaluator;
import com.evrevio.security.securityconf.Hashed;
import com.evrevio.security.securityconf.impl.CType;
import com.evrevio.security.securityconf.impl.SecurityDynamicConfiguration;
import com.evrevio.security.ssl.transport.PrincipalExtractor;
import com.evrevio.security.user.User;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.easysearch.client.Client;
import org.easysearch.client.node.NodeClient;
import org.easysearch.cluster.service.ClusterService;
import org.easysearch.common.bytes.BytesReference;
import org.easysearch.common.settings.Settings;
import org.easysearch.common.util.concurrent.ThreadContext;
import org.easysearch.common.xcontent.ToXContent;
import org.easysearch.common.xcontent.XContentBuilder;
import org.easysearch.rest.BaseRestHandler;
import org.easysearch.rest.BytesRestResponse;
import org.easysearch.rest.RestChannel;
import org.easysearch.rest.RestController;
import org.easysearch.rest.RestRequest;
import org.easysearch.rest.RestStatus;
import org.easysearch.threadpool.ThreadPool;

/**
 * Each subclass supplies an endpoint and its routes. A handler that serves one configuration type
 * also returns it from getConfigName and can reuse configRoutes and the default handlers.
 */
public abstract class AbstractApiAction extends BaseRestHandler {

    // These answer only about the caller itself, so every authenticated user may use them.
    private static final Set<Endpoint> OPEN_ENDPOINTS = EnumSet.of(Endpoint.ACCOUNT, Endpoint.PERMISSIONSINFO, Endpoint.AUTHTOKEN);
    /**
     * Any caller mapped to this role gets API access, alongside admin DNs and the roles listed in
     * security.restapi.roles_enabled.
     */
    private static final String SUPERUSER_ROLE = "superuser";

    protected final Logger log = LogManager.getLogger(this.getClass());
    protected final Settings settings;
    protected final ClusterService cs;
    protected final ConfigurationRepository cr;
    private final AdminDNs adminDNs;
    private final PrivilegesEvaluator evaluator;
    /**
     * The caller's user and remote address are read from this context as transients.
     */
    private final ThreadContext threadContext;

    protected AbstractApiAction(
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
        this.settings = settings;
        this.adminDNs = adminDNs;
        this.cr = cr;
        this.cs = cs;
        this.evaluator = evaluator;
        this.threadContext = threadPool.getThreadContext();
    }

    /**
     * The endpoint decides whether the access check applies and, by default, the resource name
     * used in messages.
     */
    protected abstract Endpoint getEndpoint();

    /**
     * The configuration type that the default GET, PUT and DELETE serve; null for other handlers.
     */
    protected CType getConfigName() {
        return null;
    }

    protected String getResourceName() {
        // Example: Endpoint.ACTIONGROUPS gives "actiongroups", which then appears in the not-found
        // and method-not-allowed messages.
        return getEndpoint().name().toLowerCase(Locale.ROOT);
    }

    @Override
    public String getName() {
        return getClass().getSimpleName();
    }

    /**
     * The routes of a handler that serves one configuration type.
     */
    protected static List<Route> configRoutes(final String path) {
        // Example: "/_security/privilege" gives GET on the path itself and GET, PUT and DELETE on
        // "/_security/privilege/{name}". There is no POST route, so handlePost only runs for
        // routes a subclass adds.
        return List.of(
            new Route(RestRequest.Method.GET, path),
            new Route(RestRequest.Method.GET, path + "/{name}"),
            new Route(RestRequest.Method.PUT, path + "/{name}"),
            new Route(RestRequest.Method.DELETE, path + "/{name}")
        );
    }

    @Override
    protected RestChannelConsumer prepareRequest(final RestRequest request, final NodeClient client) throws IOException {
        // Consumed here because the host answers 400 for any parameter left once this returns.
        consumeParameters(request);
        // The checks run only when the consumer runs. The 503 check comes first, so a node without
        // configuration answers 503 even to callers who would be refused.
        return channel -> {
            if (!evaluator.isInitialized()) {
                response(channel, RestStatus.SERVICE_UNAVAILABLE, "Security configuration is not initialized yet");
                return;
            }
            if (!OPEN_ENDPOINTS.contains(getEndpoint()) && !hasApiAccess()) {
                response(channel, RestStatus.FORBIDDEN, "No permission to access the REST API: " + getEndpoint());
                return;
            }
            handleApiRequest(channel, request, client);
        };
    }

    /**
     * A subclass with more parameters overrides this and should keep consuming "name".
     */
    protected void consumeParameters(final RestRequest request) {
        request.param("name");
    }

    /**
     * The body is parsed before validation. Invalid JSON answers 400 before the validator runs,
     * and an empty body leaves content null, which each handler checks for itself.
     */
    protected void handleApiRequest(final RestChannel channel, final RestRequest request, final Client client) throws IOException {
        JsonNode content = null;
        if (request.hasContent()) {
            try {
                content = DefaultObjectMapper.objectMapper.readTree(request.content().utf8ToString());
            } catch (JsonProcessingException e) {
                badRequestResponse(channel, "Request body is not valid JSON: " + e.getOriginalMessage());
                return;
            }
        }
        // The validator gets the raw bytes, not the parsed tree.
        final AbstractConfigurationValidator validator = getValidator(request, request.content());
        if (!validator.validate()) {
            badRequestResponse(channel, validator.getErrorMessage());
            return;
        }
        switch (request.method()) {
            case GET:
                handleGet(channel, request, client, content);
                break;
            case PUT:
                handlePut(channel, request, client, content);
                break;
            case POST:
                handlePost(channel, request, client, content);
                break;
            case DELETE:
                handleDelete(channel, request, client, content);
                break;
            // Any method other than these four gets 405.
            default:
                methodNotAllowed(channel, request);
        }
    }

    protected AbstractConfigurationValidator getValidator(final RestRequest request, final BytesReference ref, final Object... params) {
        // The default validator is an anonymous subclass that overrides nothing; a subclass
        // overrides this method to apply its own rules, and params are passed through unchanged.
        return new AbstractConfigurationValidator(request, ref, settings, params) { };
    }

    // The default GET, PUT and DELETE serve getConfigName(); a handler without one overrides what it routes.

    protected void handleGet(final RestChannel channel, final RestRequest request, final Client client, final JsonNode content)
        throws IOException {
        // name is null on the list route.
        final String name = request.param("name");
        final Map<String, Object> entries = cr.<Object>getConfiguration(getConfigName()).getCEntries();
        // Password hashes never leave the node; getConfiguration hands out a copy to clear.
        for (final Object entry : entries.values()) {
            if (entry instanceof Hashed) {
                ((Hashed) entry).clearHash();
            }
        }
        // Example: GET .../alice returns {"alice": {...}} with its hash cleared; an unknown name
        // returns 404.
        if (name == null) {
            sendJson(channel, RestStatus.OK, entries);
        } else if (entries.containsKey(name)) {
            sendJson(channel, RestStatus.OK, Map.of(name, entries.get(name)));
        } else {
            notFound(channel, name);
        }
    }

    protected void handlePut(final RestChannel channel, final RestRequest request, final Client client, final JsonNode content)
        throws IOException {
        final String name = request.param("name");
        if (content == null) {
            badRequestResponse(channel, "Request body required");
            return;
        }
        final SecurityDynamicConfiguration<Object> config = cr.getConfiguration(getConfigName());
        // Checked before the put, so a new entry answers 201 and a replaced one answers 200.
        final boolean existed = config.exists(name);
        try {
            config.putCObject(name, content);
        } catch (IllegalArgumentException e) {
            // The body does not fit the type's entry class.
            badRequestResponse(channel, "Invalid " + getResourceName() + " '" + name + "': " + e.getMessage());
            return;
        }
        // The whole type is rewritten from the copy, not just this entry.
        cr.saveConfiguration(config);
        response(channel, existed ? RestStatus.OK : RestStatus.CREATED, "'" + name + "' " + (existed ? "updated." : "created."));
    }

    protected void handlePost(final RestChannel channel, final RestRequest request, final Client client, final JsonNode content)
        throws IOException {
        methodNotAllowed(channel, request);
    }

    protected void handleDelete(final RestChannel channel, final RestRequest request, final Client client, final JsonNode content)
        throws IOException {
        final String name = request.param("name");
        final SecurityDynamicConfiguration<Object> config = cr.getConfiguration(getConfigName());
        // A name that is absent, or a call with no name, answers 404 and nothing is written.
        if (!config.remove(name)) {
            notFound(channel, name);
            return;
        }
        cr.saveConfiguration(config);
        response(channel, RestStatus.OK, "'" + name + "' deleted.");
    }

    protected User currentUser() {
        // Returns null when no user transient is set.
        return threadContext.getTransient("_security_user");
    }

    protected Set<String> currentUserRoles() {
        // Roles are mapped by the evaluator from both the user and the remote address transient.
        return evaluator.mapRoles(currentUser(), threadContext.getTransient("_security_remote_address"));
    }

    protected boolean currentUserHasSecurityRole(final String role) {
        return currentUserRoles().contains(role);
    }

    protected boolean isSuperAdmin() {
        return adminDNs.isAdmin(currentUser());
    }

    /**
     * Example: with roles_enabled ["security_manager"], a caller mapped to
     * {"security_manager","reader"} passes, while one mapped only to {"reader"} gets 403 unless
     * its name is an admin DN.
     */
    protected boolean hasApiAccess() {
        if (isSuperAdmin()) {
            return true;
        }
        final Set<String> roles = currentUserRoles();
        return roles.contains(SUPERUSER_ROLE)
            || !Collections.disjoint(roles, settings.getAsList("security.restapi.roles_enabled", Collections.emptyList()));
    }

    protected XContentBuilder convertToJson(final RestChannel channel, final ToXContent toXContent) throws IOException {
        // The builder comes from the channel, unlike sendJson, which always writes Jackson JSON.
        final XContentBuilder builder = channel.newBuilder();
        toXContent.toXContent(builder, ToXContent.EMPTY_PARAMS);
        return builder;
    }

    protected void sendJson(final RestChannel channel, final RestStatus status, final Object body) throws IOException {
        // The content type is fixed, whatever format the request asked for.
        channel.sendResponse(new BytesRestResponse(status, "application/json; charset=UTF-8",
            DefaultObjectMapper.objectMapper.writeValueAsString(body)));
    }

    protected void response(final RestChannel channel, final RestStatus status, final String message) throws IOException {
        // Example body: {"status":"NOT_FOUND","message":"actiongroups 'x' not found."}; status is
        // the enum name, not the number.
        sendJson(channel, status, DefaultObjectMapper.objectMapper.createObjectNode().put("status", status.name()).put("message", message));
    }

    protected void badRequestResponse(final RestChannel channel, final String message) throws IOException {
        response(channel, RestStatus.BAD_REQUEST, message);
    }

    private void notFound(final RestChannel channel, final String name) throws IOException {
        response(channel, RestStatus.NOT_FOUND, getResourceName() + " '" + name + "' not found.");
    }

    private void methodNotAllowed(final RestChannel channel, final RestRequest request) throws IOException {
        response(channel, RestStatus.METHOD_NOT_ALLOWED, "Method " + request.method() + " not supported for " + getResourceName());
    }
}
