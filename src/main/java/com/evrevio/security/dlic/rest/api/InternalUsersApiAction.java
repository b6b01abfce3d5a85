/*
 * Lists, reads, creates or replaces, and deletes the internal users (INTERNALUSERS) at
 * /_security/user[/{name}]. A password given in a PUT is stored only as its BCrypt hash.
 */
package com.evrevio.security.dlic.rest.api;

import com.evrevio.security.auditlog.AuditLog;
import com.evrevio.security.configuration.AdminDNs;
import com.evrevio.security.configuration.ConfigurationRepository;
import com.evrevio.security.privileges.PrivilegesEvaluator;
import com.evrevio.security.securityconf.impl.CType;
import com.evrevio.security.securityconf.impl.v7.InternalUserV7;
import com.evrevio.security.ssl.transport.PrincipalExtractor;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.List;

import org.bouncycastle.crypto.generators.OpenBSDBCrypt;
import org.easysearch.client.Client;
import org.easysearch.cluster.service.ClusterService;
import org.easysearch.common.settings.Settings;
import org.easysearch.rest.RestChannel;
import org.easysearch.rest.RestController;
import org.easysearch.rest.RestRequest;
import org.easysearch.threadpool.ThreadPool;

/**
 * Only PUT is changed. Listing, reading and deleting users come from the base class unchanged.
 */
public class InternalUsersApiAction extends AbstractApiAction {

    /**
     * Built once by configRoutes for the user path prefix and shared by every call to routes().
     */
    private static final List<Route> ROUTES = configRoutes("/_security/user");
    /**
     * BCrypt's cost is a power of two, so 12 means 2^12 = 4096 rounds. Raising it by one doubles
     * the hashing time of every PUT that carries a password.
     */
    private static final int BCRYPT_COST = 12;
    /**
     * One generator shared by every call to hash, used only to draw salts.
     */
    private static final SecureRandom RANDOM = new SecureRandom();

    public InternalUsersApiAction(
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
        return CType.INTERNALUSERS;
    }

    @Override
    protected Endpoint getEndpoint() {
        return Endpoint.INTERNALUSERS;
    }

    @Override
    protected void handlePut(final RestChannel channel, final RestRequest request, final Client client, final JsonNode content)
        throws IOException {
        // A body that is not a JSON object, such as an array, is passed on to the base class
        // untouched, with nothing hashed or copied.
        if (content instanceof ObjectNode) {
            final ObjectNode entry = (ObjectNode) content;
            // Only the hash is stored; the clear password goes no further than here.
            final JsonNode password = entry.remove("password");
            // A given password always wins. put overwrites any "hash" the caller also sent, so a
            // body with both keeps only the fresh hash.
            if (password != null) {
                entry.put("hash", hash(password.asText()));
            } else if (!entry.has("hash")) {
                // A replace that names no password keeps the user able to log in.
                final InternalUserV7 old = cr.<InternalUserV7>getConfiguration(CType.INTERNALUSERS).getCEntry(request.param("name"));
                // old is null when the name is not yet a user. A new user sent with neither
                // password nor hash is then stored with no hash field at all.
                if (old != null) {
                    entry.put("hash", old.getHash());
                }
            }
        }
        // Runs after the rewrite. entry and content are the same object, so the base class stores
        // the body with the hash in place of the password.
        super.handlePut(channel, request, client, content);
    }

    /**
     * Static and package-private, so it can be called without an instance. Each call draws a new
     * salt, so hashing the same password twice gives two different strings.
     */
    static String hash(final String password) {
        // BCrypt takes a salt of exactly 16 bytes.
        final byte[] salt = new byte[16];
        RANDOM.nextBytes(salt);
        // The resulting string carries the cost and the salt inside it, so checking a password
        // later needs nothing stored alongside it.
        return OpenBSDBCrypt.generate(password.toCharArray(), salt, BCRYPT_COST);
    }
}
