/*
 * Serves GET and PUT /_security/account: the caller's name, backend and mapped roles, and the change
 * of its own password once its current one verifies.
 */
package com.evrevio.security.dlic.rest.api;

import com.evrevio.security.DefaultObjectMapper;
import com.evrevio.security.auditlog.AuditLog;
import com.evrevio.security.configuration.AdminDNs;
import com.evrevio.security.configuration.ConfigurationRepository;
import com.evrevio.security.privileges.PrivilegesEvaluator;
import com.evrevio.security.securityconf.impl.CType;
import com.evrevio.security.securityconf.impl.SecurityDynamicConfiguration;
import com.evrevio.security.securityconf.impl.v7.InternalUserV7;
import com.evrevio.security.ssl.transport.PrincipalExtractor;
import com.evrevio.security.user.User;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;
import java.util.TreeSet;

import org.bouncycastle.crypto.generators.OpenBSDBCrypt;
import org.easysearch.client.Client;
import org.easysearch.cluster.service.ClusterService;
import org.easysearch.common.settings.Settings;
import org.easysearch.rest.RestChannel;
import org.easysearch.rest.RestController;
import org.easysearch.rest.RestRequest;
import org.easysearch.rest.RestStatus;
import org.easysearch.threadpool.ThreadPool;

/**
 * ACCOUNT is an open endpoint, so any authenticated caller gets here without API access. There is
 * no {name} route, so every call acts on the caller alone.
 */
public class AccountApiAction extends AbstractApiAction {

    private static final List<Route> ROUTES = List.of(
        new Route(RestRequest.Method.GET, "/_security/account"),
        new Route(RestRequest.Method.PUT, "/_security/account")
    );

    public AccountApiAction(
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
        return Endpoint.ACCOUNT;
    }

    @Override
    protected void handleGet(final RestChannel channel, final RestRequest request, final Client client, final JsonNode content)
        throws IOException {
        // The user comes from the thread-context transient that currentUser reads.
        final User user = currentUser();
        final ObjectNode body = DefaultObjectMapper.objectMapper.createObjectNode();
        body.put("user_name", user.getName());
        // Both role sets are copied into TreeSets, so they are returned in sorted order, for
        // example ["admin","reader"].
        body.putPOJO("backend_roles", new TreeSet<>(user.getBackendRoles()));
        body.putPOJO("roles", new TreeSet<>(currentUserRoles()));
        sendJson(channel, RestStatus.OK, body);
    }

    @Override
    protected void handlePut(final RestChannel channel, final RestRequest request, final Client client, final JsonNode content)
        throws IOException {
        // Both fields must be present and non-null; empty strings still pass this check.
        if (content == null || !content.hasNonNull("current_password") || !content.hasNonNull("password")) {
            badRequestResponse(channel, "current_password and password are required");
            return;
        }
        final String name = currentUser().getName();
        final SecurityDynamicConfiguration<InternalUserV7> users = cr.getConfiguration(CType.INTERNALUSERS);
        // Read from a deep copy, so nothing changes for other readers until the save.
        final InternalUserV7 entry = users.getCEntry(name);
        // A caller that is no internal user has no password here to change.
        if (entry == null || entry.getHash() == null
            || !OpenBSDBCrypt.checkPassword(entry.getHash(), content.get("current_password").asText().toCharArray())) {
            response(channel, RestStatus.FORBIDDEN, "Could not validate the current password");
            return;
        }
        // Hashed the same way the internal users API hashes, so the stored form stays consistent;
        // the entry's other fields are kept.
        entry.setHash(InternalUsersApiAction.hash(content.get("password").asText()));
        users.putCEntry(name, entry);
        // Rewrites the whole INTERNALUSERS document and reloads that type.
        cr.saveConfiguration(users);
        response(channel, RestStatus.OK, "'" + name + "' updated.");
    }
}
