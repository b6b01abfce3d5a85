/*
 * The plugin's REST handler wrapper: each request is authenticated with HTTP Basic against the
 * internal users before its handler runs, and the caller is put into the thread context. Node
 * enrollment is the one route that passes without credentials: its X-API-TOKEN is checked by its
 * own handler.
 */
package com.evrevio.security.filter;

import com.evrevio.security.privileges.PrivilegesEvaluator;
import com.evrevio.security.securityconf.InternalUsersModel;
import com.evrevio.security.user.User;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.Locale;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.bouncycastle.crypto.generators.OpenBSDBCrypt;
import org.easysearch.client.node.NodeClient;
import org.easysearch.common.transport.TransportAddress;
import org.easysearch.common.util.concurrent.ThreadContext;
import org.easysearch.common.xcontent.XContentBuilder;
import org.easysearch.rest.BytesRestResponse;
import org.easysearch.rest.RestChannel;
import org.easysearch.rest.RestHandler;
import org.easysearch.rest.RestRequest;
import org.easysearch.rest.RestStatus;

/**
 * wrap decorates a REST handler so that authenticate runs on each of its requests first and fills
 * the thread context that the action filter later reads.
 */
public class SecurityRestFilter {

    private static final Logger log = LogManager.getLogger(SecurityRestFilter.class);

    private final ThreadContext threadContext;
    /**
     * Supplies both the initialization state and the internal users model that the login checks
     * against.
     */
    private final PrivilegesEvaluator evaluator;

    public SecurityRestFilter(final ThreadContext threadContext, final PrivilegesEvaluator evaluator) {
        this.threadContext = threadContext;
        this.evaluator = evaluator;
    }

    public RestHandler wrap(final RestHandler original) {
        // The wrapper reports the original routes, so registering it in place of the handler
        // changes no path, only what runs before the handler.
        return new RestHandler() {
            @Override
            public void handleRequest(final RestRequest request, final RestChannel channel, final NodeClient client) throws Exception {
                // A false result means authenticate has already sent a 401 or 503 answer, so the
                // handler must not run and write a second response.
                if (authenticate(request, channel)) {
                    original.handleRequest(request, channel, client);
                }
            }

            @Override
            public List<Route> routes() {
                return original.routes();
            }
        };
    }

    // True when the handler may run; otherwise the answer has been sent.
    private boolean authenticate(final RestRequest request, final RestChannel channel) throws Exception {
        // Address and origin are recorded before any check, for enrollment and refused requests
        // too; PrivilegesEvaluator.evaluate reads the address back to map host-based roles.
        threadContext.putTransient("_security_remote_address", new TransportAddress(request.getRemoteAddress()));
        threadContext.putTransient("_security_origin", "REST");
        // This test comes before the initialization test, so enrollment is reachable while the
        // security configuration is still unloaded; no user is set for it.
        if (isEnrollNode(request)) {
            return true;
        }
        // Both models stay null until the repository's first reload, so the users model below
        // could not be read yet; 503 tells the client to try again later.
        if (!evaluator.isInitialized()) {
            channel.sendResponse(response(channel, RestStatus.SERVICE_UNAVAILABLE, "security is not initialized yet"));
            return false;
        }
        final InternalUsersModel users = evaluator.getInternalUsersModel();
        final String[] credentials = basicCredentials(request.header("Authorization"));
        if (credentials == null) {
            unauthorized(channel, "missing authentication credentials");
            return false;
        }
        final String name = credentials[0];
        // A name the model does not know gives no hash and then fails the same way as a wrong
        // password.
        final String hash = users.exists(name) ? users.getHash(name) : null;
        if (hash == null || !checkPassword(hash, credentials[1])) {
            // The same answer for an unknown user and a wrong password tells a guesser nothing.
            log.debug("Authentication failed for user '{}'", name);
            unauthorized(channel, "authentication failed");
            return false;
        }
        // The user is stored only after the password matches, with the backend and security roles
        // of its internal users entry; the action filter evaluates every action of this request as
        // that user.
        threadContext.putTransient("_security_user", new User(name, users.getBackendRoles(name), users.getSecurityRoles(name)));
        return true;
    }

    /**
     * Only a POST to this exact path, with or without one trailing slash, skips the login; any
     * other method or an extra path segment must authenticate.
     */
    private static boolean isEnrollNode(final RestRequest request) {
        final String path = request.path();
        return request.method() == RestRequest.Method.POST
            && ("/_cluster/enroll/node".equals(path) || "/_cluster/enroll/node/".equals(path));
    }

    // user and password of a "Basic" Authorization header, or null when there is none usable.
    private static String[] basicCredentials(final String header) {
        // The scheme is compared without case, so "Basic " and "BASIC " both pass; Locale.ROOT
        // keeps the lowercasing the same whatever the server locale.
        if (header == null || !header.toLowerCase(Locale.ROOT).startsWith("basic ")) {
            return null;
        }
        final String decoded;
        try {
            // Six is the length of "basic "; spaces around the token are trimmed before Base64
            // decoding, and the decoded bytes are read as UTF-8.
            decoded = new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            // Malformed Base64 counts as a missing header, so the client gets a 401 with the
            // challenge instead of an error.
            return null;
        }
        final int colon = decoded.indexOf(':');
        // Splits at the first colon, so a password may hold colons: "admin:a:b" gives user "admin"
        // and password "a:b"; no colon, or a colon at index 0 (empty user name), gives null.
        return colon <= 0 ? null : new String[] { decoded.substring(0, colon), decoded.substring(colon + 1) };
    }

    private static boolean checkPassword(final String hash, final String password) {
        try {
            // The library recomputes the hash from the password with the salt and cost stored in
            // the hash and compares the results.
            return OpenBSDBCrypt.checkPassword(hash, password.toCharArray());
        } catch (IllegalArgumentException e) {
            // A stored value that is no BCrypt hash matches no password.
            log.warn("Stored hash is not a BCrypt hash: {}", e.getMessage());
            return false;
        }
    }

    private void unauthorized(final RestChannel channel, final String reason) throws Exception {
        final BytesRestResponse response = response(channel, RestStatus.UNAUTHORIZED, reason);
        // The challenge header tells browsers and clients to ask for Basic credentials.
        response.addHeader("WWW-Authenticate", "Basic realm=\"Authorization Required\"");
        channel.sendResponse(response);
    }

    /**
     * Builds a body of the form {"error":{"type":"security_exception","reason":...},"status":401},
     * repeating the numeric status inside the body.
     */
    private static BytesRestResponse response(final RestChannel channel, final RestStatus status, final String reason) throws Exception {
        final XContentBuilder builder = channel.newBuilder();
        builder.startObject();
        builder.startObject("error").field("type", "security_exception").field("reason", reason).endObject();
        builder.field("status", status.getStatus());
        builder.endObject();
        return new BytesRestResponse(status, builder);
    }
}
