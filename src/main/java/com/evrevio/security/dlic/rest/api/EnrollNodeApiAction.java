/*
 * Serves a POST endpoint that lets a new node enroll in this cluster. It reads a token from a
 * request header, checks it against the current cluster name and UUID, and on success returns a
 * JSON bundle: cluster identity, selected security settings, PEM-encoded TLS keys and
 * certificates, seed addresses, plugin names, JVM details, cluster health and a long-lived access
 * token. Request handling moves from the calling thread to the generic pool and carries three
 * security transients across. TLS material comes from ordered fallbacks: files named by settings,
 * then key or trust stores, then the other channel's store. Every failure answers with the same
 * typed error body.
 */
package com.evrevio.security.dlic.rest.api;

import com.evrevio.security.dlic.rest.api.access.AccessTokenService;
import com.evrevio.security.dlic.rest.api.enroll.EnrollTokenService;
import com.evrevio.security.support.ConfigConstants;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.Key;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.easysearch.Build;
import org.easysearch.client.node.NodeClient;
import org.easysearch.cluster.ClusterState;
import org.easysearch.cluster.health.ClusterStateHealth;
import org.easysearch.cluster.node.DiscoveryNode;
import org.easysearch.cluster.service.ClusterService;
import org.easysearch.common.Strings;
import org.easysearch.common.settings.Settings;
import org.easysearch.common.util.concurrent.ThreadContext;
import org.easysearch.common.xcontent.XContentBuilder;
import org.easysearch.env.Environment;
import org.easysearch.monitor.jvm.JvmInfo;
import org.easysearch.plugins.PluginInfo;
import org.easysearch.plugins.PluginsService;
import org.easysearch.rest.BaseRestHandler;
import org.easysearch.rest.BytesRestResponse;
import org.easysearch.rest.RestChannel;
import org.easysearch.rest.RestController;
import org.easysearch.rest.RestRequest;
import org.easysearch.rest.RestStatus;
import org.easysearch.threadpool.ThreadPool;

/**
 * Stateless between requests apart from the injected services; all per-request data is read fresh
 * from the cluster state, settings and files on disk.
 */
public class EnrollNodeApiAction extends BaseRestHandler {
    /**
     * Header that carries the enrollment token; its value is trimmed, and a blank value is treated
     * as absent.
     */
    private static final String ACCESS_TOKEN_HEADER = "X-API-TOKEN";
    /**
     * Width of each base64 line in generated PEM bodies; a multiple of 4, so the MIME encoder uses
     * it unchanged.
     */
    private static final int PEM_LINE_LENGTH = 64;
    /**
     * 3650 days, which is 315,360,000 seconds, passed as the lifetime when the enrollment access
     * token is first created.
     */
    private static final long ENROLL_NODE_ACCESS_TOKEN_TTL_SECONDS = TimeUnit.DAYS.toSeconds(3650);

    /**
     * Registers the path both with and without a trailing slash so either form reaches this
     * handler.
     */
    private static final List<Route> ROUTES = List.of(
            new Route(RestRequest.Method.POST, "/_cluster/enroll/node"),
            new Route(RestRequest.Method.POST, "/_cluster/enroll/node/")
    );

    private final Settings settings;
    private final ClusterService clusterService;
    private final EnrollTokenService enrollTokenService;
    private final AccessTokenService accessTokenService;
    private final ThreadPool threadPool;
    /**
     * Absolute, normalized config directory; relative file and store paths from settings are
     * resolved against it.
     */
    private final Path configDir;
    /**
     * Absolute, normalized plugins directory, scanned on each successful enrollment to list
     * installed plugins.
     */
    private final Path pluginsDir;

    public EnrollNodeApiAction(
            Settings settings,
            Path configPath,
            RestController controller,
            ClusterService clusterService,
            EnrollTokenService enrollTokenService,
            AccessTokenService accessTokenService,
            ThreadPool threadPool
    ) {
        this.settings = settings;
        this.clusterService = clusterService;
        this.enrollTokenService = enrollTokenService;
        this.accessTokenService = accessTokenService;
        this.threadPool = threadPool;
        // Builds an Environment from the node settings and config path only to derive the two
        // directories above once, at construction.
        Environment environment = new Environment(settings, configPath);
        this.configDir = environment.configDir().toAbsolutePath().normalize();
        this.pluginsDir = environment.pluginsFile().toAbsolutePath().normalize();
    }

    @Override
    public List<Route> routes() {
        return ROUTES;
    }

    @Override
    public String getName() {
        return "enroll_node_action";
    }

    @Override
    protected RestChannelConsumer prepareRequest(final RestRequest request, final NodeClient client) {
        // Capture the original security context because node enrollment handling runs on generic threads.
        final Object originalUser = threadPool.getThreadContext().getTransient("_security_user");
        final Object originalRemoteAddress = threadPool.getThreadContext().getTransient("_security_remote_address");
        final Object originalOrigin = threadPool.getThreadContext().getTransient("_security_origin");
        // The returned consumer only schedules the work, so the response is sent later from a
        // generic pool thread, not from the thread that received the request.
        return (channel) -> threadPool.generic().submit(() -> {
            // stashContext gives this task a fresh thread context and restores the previous one on
            // close. The three captured transients are then put back so that code further down
            // still sees the caller's user, address and origin.
            try (ThreadContext.StoredContext ignore = threadPool.getThreadContext().stashContext()) {
                threadPool.getThreadContext().putTransient("_security_user", originalUser);
                threadPool.getThreadContext().putTransient("_security_remote_address", originalRemoteAddress);
                threadPool.getThreadContext().putTransient("_security_origin", originalOrigin);
                handleEnrollmentRequest(channel, request);
            } catch (Exception e) {
                try {
                    sendTypedError(channel, RestStatus.INTERNAL_SERVER_ERROR, "internal_server_error", e.getMessage());
                } catch (IOException ignored) {
                }
            }
        });
    }

    /**
     * Runs its checks in a fixed order: the header must be present, the cluster UUID must be
     * committed, and then the token must validate. Each failing check sends its own error and
     * returns, so at most one response is written.
     */
    private void handleEnrollmentRequest(RestChannel channel, RestRequest request) throws IOException {
        String token = extractAccessTokenHeaderValue(request);
        // extractAccessTokenHeaderValue returns null for both a missing and a whitespace-only
        // header, so both cases end up here with 401.
        if (Strings.isNullOrEmpty(token)) {
            sendTypedError(channel, RestStatus.UNAUTHORIZED, "invalid_token_exception", "missing X-API-TOKEN header");
            return;
        }

        // The cluster name and UUID are read from the live cluster service at request time; a
        // token issued for another cluster yields CLUSTER_MISMATCH below.
        ClusterState state = clusterService.state();
        String currentClusterName = clusterService.getClusterName().value();
        String currentClusterUuid = state.metadata().clusterUUID();

        // Node-token validation checks the cluster identity, which needs a committed cluster UUID.
        if ("_na_".equals(currentClusterUuid)) {
            sendTypedError(channel, RestStatus.SERVICE_UNAVAILABLE, "service_unavailable", "cluster UUID is not committed");
            return;
        }

        // Validation compares the token against both the cluster name and the UUID; the result's
        // status selects the HTTP answer.
        EnrollTokenService.ValidationResult result = enrollTokenService.validateNodeToken(
                token,
                currentClusterName,
                currentClusterUuid
        );

        // Maps each validation status to a response: SUCCESS gives 200 with the enrollment bundle,
        // INVALID_TOKEN gives 401, EXPIRED gives 410, FORBIDDEN_SCOPE gives 403 and
        // CLUSTER_MISMATCH gives 400.
        switch (result.getStatus()) {
            case SUCCESS:
                // Failures while issuing the access token or assembling the bundle, such as
                // missing TLS material rejected by requireValue, are turned into a 500 here rather
                // than reaching the outer handler.
                try {
                    String accessToken = issueEnrollmentAccessToken(token);
                    sendEnrollmentResponse(channel, accessToken);
                } catch (Exception e) {
                    sendTypedError(channel, RestStatus.INTERNAL_SERVER_ERROR, "internal_server_error", e.getMessage());
                }
                return;
            case INVALID_TOKEN:
                sendTypedError(channel, RestStatus.UNAUTHORIZED, "invalid_token_exception", "token is missing or invalid");
                return;
            case EXPIRED:
                sendTypedError(channel, RestStatus.GONE, "token_expired_exception", "token expired");
                return;
            case FORBIDDEN_SCOPE:
                sendTypedError(channel, RestStatus.FORBIDDEN, "forbidden_token_scope", "token scope does not allow node enrollment");
                return;
            case CLUSTER_MISMATCH:
                sendTypedError(channel, RestStatus.BAD_REQUEST, "cluster_mismatch_exception", "cluster_name or cluster_uuid mismatch");
                return;
            // Any status not listed above is answered as an invalid token with 401, so a new
            // status value does not go unanswered.
            default:
                sendTypedError(channel, RestStatus.UNAUTHORIZED, "invalid_token_exception", "token validation failed");
        }
    }

    private String issueEnrollmentAccessToken(String enrollToken) {
        // Reuses the long-lived access token tied to this enrollment token, creating it if needed.
        return accessTokenService
                .getOrCreateEnrollNodeToken(enrollToken, ENROLL_NODE_ACCESS_TOKEN_TTL_SECONDS)
                .getAccessToken();
    }

    /**
     * Example: a header value of "  abc  " yields "abc"; "   " trims to empty and yields null, the
     * same as no header.
     */
    private String extractAccessTokenHeaderValue(RestRequest request) {
        String accessToken = request.header(ACCESS_TOKEN_HEADER);
        if (accessToken == null) {
            return null;
        }
        String token = accessToken.trim();
        return token.isEmpty() ? null : token;
    }

    /**
     * Re-reads the cluster state instead of reusing the one checked during validation, so
     * identity, nodes and health reflect the moment the response is built. All TLS material is
     * resolved before the builder starts, so a missing value throws before any part of the body is
     * written.
     */
    private void sendEnrollmentResponse(RestChannel channel, String accessToken) throws Exception {
        ClusterState state = clusterService.state();
        String clusterName = clusterService.getClusterName().value();
        String clusterUuid = state.metadata().clusterUUID();

        // Defaults here are used only for the response: security is reported on and HTTP TLS off
        // unless the settings say otherwise.
        boolean securityEnabled = settings.getAsBoolean("security.enabled", true);
        boolean httpSslEnabled = settings.getAsBoolean("security.ssl.http.enabled", false);

        // HTTP TLS material is resolved and required only when HTTP TLS is enabled; otherwise
        // these stay null and the fields are left out of the body.
        String httpCaFile = httpSslEnabled ? requireValue(resolveHttpCaCert(), "security.ssl.http_ca_file") : null;
        String httpCertFile = httpSslEnabled ? requireValue(resolveHttpCert(), "security.ssl.http.cert_file") : null;
        String httpKeyFile = httpSslEnabled ? requireValue(resolveHttpKey(), "security.ssl.http.key_file") : null;

        // Transport TLS material is mandatory; if it cannot be resolved the request fails.
        String transportKeyFile = requireValue(resolveTransportKey(), "security.ssl.transport.key_file");
        String transportCertFile = requireValue(resolveTransportCert(), "security.ssl.transport.cert_file");
        String transportCaFile = requireValue(resolveTransportCaCert(), "security.ssl.transport.ca_file");

        LinkedHashSet<String> seedAddressesSet = new LinkedHashSet<>();
        for (DiscoveryNode node : state.nodes()) {
            seedAddressesSet.add(node.getAddress().toString());
        }
        List<String> seedAddresses = new ArrayList<>(seedAddressesSet);
        seedAddresses.sort(Comparator.naturalOrder());

        // Health is computed from the same state snapshot used for the node list, so node counts
        // and shard counts agree.
        ClusterStateHealth health = new ClusterStateHealth(state);
        JvmInfo jvmInfo = JvmInfo.jvmInfo();

        XContentBuilder builder = channel.newBuilder();
        builder.startObject();
        builder.field("cluster_name", clusterName);
        builder.field("cluster_uuid", clusterUuid);
        // Each echoed setting is written with its effective value, falling back to the default
        // shown when the key is unset on this node, so the joining node receives explicit values.
        builder.field("security.enabled", securityEnabled);
        builder.field(
                "security.ssl.http.enabled",
                httpSslEnabled
        );
        builder.field(
                "security.ssl.transport.enabled",
                settings.getAsBoolean("security.ssl.transport.enabled", true)
        );
        builder.field(
                "security.ssl_only",
                settings.getAsBoolean("security.ssl_only", false)
        );
        builder.field(
                "security.allow_default_init_securityindex",
                settings.getAsBoolean("security.allow_default_init_securityindex", false)
        );
        builder.field(
                "security.nodes_dn",
                settings.getAsList("security.nodes_dn", Collections.emptyList())
        );
        builder.field(
                "security.restapi.roles_enabled",
                settings.getAsList("security.restapi.roles_enabled", Collections.emptyList())
        );
        builder.field(
                "security.system_indices.enabled",
                settings.getAsBoolean("security.system_indices.enabled", ConfigConstants.SECURITY_SYSTEM_INDICES_ENABLED_DEFAULT)
        );
        builder.field(
                "security.ssl.http.clientauth_mode",
                settings.get("security.ssl.http.clientauth_mode", "OPTIONAL")
        );
        builder.field(
                "security.system_indices.indices",
                settings.getAsList("security.system_indices.indices", ConfigConstants.SECURITY_SYSTEM_INDICES_DEFAULT)
        );
        builder.field(
                "security.authcz.admin_dn",
                settings.getAsList("security.authcz.admin_dn", Collections.emptyList())
        );

        // The HTTP file fields appear only when HTTP TLS is enabled; the transport fields below
        // are always present because they were required above.
        if (httpSslEnabled) {
            builder.field("security.ssl.http_ca_file", httpCaFile);
            builder.field("security.ssl.http.cert_file", httpCertFile);
            builder.field("security.ssl.http.key_file", httpKeyFile);
        }

        builder.field("security.ssl.transport.cert_file", transportCertFile);
        builder.field("security.ssl.transport.key_file", transportKeyFile);
        builder.field("security.ssl.transport.ca_file", transportCaFile);

        builder.field("seed_addresses", seedAddresses);
        builder.field("version", Build.CURRENT.getQualifiedVersion());
        builder.field("plugins", resolveInstalledPlugins());
        builder.field("access_token", accessToken);

        builder.startObject("jdk");
        builder.field("version", jvmInfo.getVersion());
        builder.field("vendor", jvmInfo.getVmVendor());
        builder.endObject();

        builder.startObject("health");
        // The enum name is lowercased with the root locale, so GREEN is written as "green"
        // whatever the JVM's default locale is.
        builder.field("status", health.getStatus().name().toLowerCase(Locale.ROOT));
        builder.field("number_of_nodes", state.nodes().getSize());
        builder.field("number_of_data_nodes", state.nodes().getDataNodes().size());
        builder.field("active_primary_shards", health.getActivePrimaryShards());
        builder.field("active_shards", health.getActiveShards());
        builder.field("relocating_shards", health.getRelocatingShards());
        builder.field("initializing_shards", health.getInitializingShards());
        builder.field("unassigned_shards", health.getUnassignedShards());
        builder.endObject();

        builder.endObject();
        channel.sendResponse(new BytesRestResponse(RestStatus.OK, builder));
    }

    /**
     * Tries the HTTP key files first, the TLCP sign key before the plain key file. Next it tries
     * the HTTP key store and finally the transport key store. Returns null if none yields a
     * private key.
     */
    private String resolveHttpKey() throws Exception {
        String value = readFileSettingAsPem(
                "PRIVATE KEY",
                "security.ssl.http.tlcp.sign_key",
                "security.ssl.http.key_file"
        );
        if (value != null) {
            return value;
        }

        value = readPrivateKeyFromKeyStore(
                "security.ssl.http.keystore_filepath",
                "security.ssl.http.keystore_type",
                "security.ssl.http.keystore_password",
                "security.ssl.http.keystore_alias",
                "security.ssl.http.keystore_keypassword"
        );
        if (value != null) {
            return value;
        }

        return readPrivateKeyFromKeyStore(
                "security.ssl.transport.keystore_filepath",
                "security.ssl.transport.keystore_type",
                "security.ssl.transport.keystore_password",
                "security.ssl.transport.keystore_alias",
                "security.ssl.transport.keystore_keypassword"
        );
    }

    private String resolveHttpCaKey() throws Exception {
        String value = readFileSettingAsPem(
                "PRIVATE KEY",
                "security.ssl.http.tlcp.sign_key",
                "security.ssl.http.key_file"
        );
        if (value != null) {
            return value;
        }

        value = readPrivateKeyFromKeyStore(
                "security.ssl.http.keystore_filepath",
                "security.ssl.http.keystore_type",
                "security.ssl.http.keystore_password",
                "security.ssl.http.keystore_alias",
                "security.ssl.http.keystore_keypassword"
        );
        if (value != null) {
            return value;
        }

        return readPrivateKeyFromKeyStore(
                "security.ssl.transport.keystore_filepath",
                "security.ssl.transport.keystore_type",
                "security.ssl.transport.keystore_password",
                "security.ssl.transport.keystore_alias",
                "security.ssl.transport.keystore_keypassword"
        );
    }

    /**
     * Same order as the HTTP key: the two certificate file settings, then the HTTP key store, then
     * the transport key store, taking the certificate of the chosen alias.
     */
    private String resolveHttpCert() throws Exception {
        String value = readFileSettingAsPem(
                "CERTIFICATE",
                "security.ssl.http.tlcp.sign_certificate",
                "security.ssl.http.cert_file"
        );
        if (value != null) {
            return value;
        }

        value = readCertificateFromKeyStore(
                "security.ssl.http.keystore_filepath",
                "security.ssl.http.keystore_type",
                "security.ssl.http.keystore_password",
                "security.ssl.http.keystore_alias"
        );
        if (value != null) {
            return value;
        }

        return readCertificateFromKeyStore(
                "security.ssl.transport.keystore_filepath",
                "security.ssl.transport.keystore_type",
                "security.ssl.transport.keystore_password",
                "security.ssl.transport.keystore_alias"
        );
    }

    /**
     * The file list ends with the HTTP sign certificate and cert file. So when no CA file is
     * configured, the node's own HTTP certificate file is returned before the trust store is
     * checked. The trust store comes next, and the full HTTP certificate resolution is the last
     * resort.
     */
    private String resolveHttpCaCert() throws Exception {
        String value = readFileSettingAsPem(
                "CERTIFICATE",
                "security.ssl.http.tlcp.trusted_ca_certificate",
                "security.ssl.http.ca_file",
                "security.ssl.http.tlcp.sign_certificate",
                "security.ssl.http.cert_file"
        );
        if (value != null) {
            return value;
        }

        value = readCertificateFromTrustStore(
                "security.ssl.http.truststore_filepath",
                "security.ssl.http.truststore_type",
                "security.ssl.http.truststore_password",
                "security.ssl.http.truststore_alias"
        );
        if (value != null) {
            return value;
        }

        return resolveHttpCert();
    }

    /**
     * Tries the TLCP sign key, the shared key file and then the server and client key files, in
     * that order. After that it falls back to the transport key store and then the HTTP key store.
     */
    private String resolveTransportKey() throws Exception {
        String value = readFileSettingAsPem(
                "PRIVATE KEY",
                "security.ssl.transport.tlcp.sign_key",
                "security.ssl.transport.key_file",
                "security.ssl.transport.server.key_file",
                "security.ssl.transport.client.key_file"
        );
        if (value != null) {
            return value;
        }

        value = readPrivateKeyFromKeyStore(
                "security.ssl.transport.keystore_filepath",
                "security.ssl.transport.keystore_type",
                "security.ssl.transport.keystore_password",
                "security.ssl.transport.keystore_alias",
                "security.ssl.transport.keystore_keypassword"
        );
        if (value != null) {
            return value;
        }

        return readPrivateKeyFromKeyStore(
                "security.ssl.http.keystore_filepath",
                "security.ssl.http.keystore_type",
                "security.ssl.http.keystore_password",
                "security.ssl.http.keystore_alias",
                "security.ssl.http.keystore_keypassword"
        );
    }

    /**
     * Mirrors the transport key order for certificates: four file settings, then the transport key
     * store, then the HTTP key store.
     */
    private String resolveTransportCert() throws Exception {
        String value = readFileSettingAsPem(
                "CERTIFICATE",
                "security.ssl.transport.tlcp.sign_certificate",
                "security.ssl.transport.cert_file",
                "security.ssl.transport.server.cert_file",
                "security.ssl.transport.client.cert_file"
        );
        if (value != null) {
            return value;
        }

        value = readCertificateFromKeyStore(
                "security.ssl.transport.keystore_filepath",
                "security.ssl.transport.keystore_type",
                "security.ssl.transport.keystore_password",
                "security.ssl.transport.keystore_alias"
        );
        if (value != null) {
            return value;
        }

        return readCertificateFromKeyStore(
                "security.ssl.http.keystore_filepath",
                "security.ssl.http.keystore_type",
                "security.ssl.http.keystore_password",
                "security.ssl.http.keystore_alias"
        );
    }

    /**
     * Falls back to the transport trust store, then to the whole HTTP CA resolution. That chain
     * can end at the HTTP certificate, so a transport CA value is found whenever any HTTP
     * certificate source exists.
     */
    private String resolveTransportCaCert() throws Exception {
        String value = readFileSettingAsPem(
                "CERTIFICATE",
                "security.ssl.transport.tlcp.trusted_ca_certificate",
                "security.ssl.transport.ca_file",
                "security.ssl.transport.server.ca_file",
                "security.ssl.transport.client.ca_file"
        );
        if (value != null) {
            return value;
        }

        value = readCertificateFromTrustStore(
                "security.ssl.transport.truststore_filepath",
                "security.ssl.transport.truststore_type",
                "security.ssl.transport.truststore_password",
                "security.ssl.transport.truststore_alias"
        );
        if (value != null) {
            return value;
        }

        return resolveHttpCaCert();
    }

    /**
     * The first setting whose path exists on disk wins. A setting that names a missing file is
     * skipped silently and the next key is tried. Returns null when no key names an existing file.
     */
    private String readFileSettingAsPem(String pemType, String... settingKeys) throws IOException {
        for (String settingKey : settingKeys) {
            String pathValue = settings.get(settingKey);
            if (Strings.isNullOrEmpty(pathValue)) {
                continue;
            }
            // Relative paths are taken from the config directory, so "certs/node.pem" becomes that
            // directory's certs/node.pem.
            Path path = resolveConfigPath(pathValue);
            if (Files.exists(path)) {
                return toPemText(Files.readAllBytes(path), pemType);
            }
        }
        return null;
    }

    /**
     * Returns null when the store path is unset, the file is absent, no key-entry alias exists or
     * the entry is not a private key. Errors from loading the store or reading the key propagate
     * and end as a 500.
     */
    private String readPrivateKeyFromKeyStore(
            String filePathKey,
            String typeKey,
            String passwordKey,
            String aliasKey,
            String keyPasswordKey
    ) throws Exception {
        KeyStore keyStore = loadKeyStore(filePathKey, typeKey, passwordKey);
        if (keyStore == null) {
            return null;
        }

        String alias = resolveAlias(keyStore, settings.get(aliasKey), true);
        if (alias == null) {
            return null;
        }

        // The key password is the key-password setting if set, otherwise the store password
        // setting, otherwise the literal "changeit".
        String keyPassword = settings.get(keyPasswordKey, settings.get(passwordKey, "changeit"));
        Key key = keyStore.getKey(alias, keyPassword.toCharArray());
        if (key instanceof PrivateKey) {
            // The key's encoded bytes are base64-wrapped under the PRIVATE KEY label.
            return encodePem(key.getEncoded(), "PRIVATE KEY");
        }
        return null;
    }

    /**
     * Unlike the private-key path, any entry type is accepted: the configured alias if present,
     * otherwise the first alias the store enumerates.
     */
    private String readCertificateFromKeyStore(String filePathKey, String typeKey, String passwordKey, String aliasKey) throws Exception {
        KeyStore keyStore = loadKeyStore(filePathKey, typeKey, passwordKey);
        if (keyStore == null) {
            return null;
        }

        String alias = resolveAlias(keyStore, settings.get(aliasKey), false);
        if (alias == null) {
            return null;
        }

        // If the alias has no direct certificate, the first element of its chain is used, which is
        // the entry's own certificate.
        Certificate cert = keyStore.getCertificate(alias);
        if (cert == null) {
            Certificate[] chain = keyStore.getCertificateChain(alias);
            if (chain != null && chain.length > 0) {
                cert = chain[0];
            }
        }

        if (cert != null) {
            return encodePem(cert.getEncoded(), "CERTIFICATE");
        }
        return null;
    }

    /**
     * Uses the configured alias only when it exists and holds a certificate. Otherwise it scans
     * every alias in the store's enumeration order and returns the first CA certificate found, or
     * else the first certificate of any kind. Returns null for an empty store.
     */
    private String readCertificateFromTrustStore(String filePathKey, String typeKey, String passwordKey, String aliasKey) throws Exception {
        KeyStore keyStore = loadKeyStore(filePathKey, typeKey, passwordKey);
        if (keyStore == null) {
            return null;
        }

        String preferredAlias = settings.get(aliasKey);
        if (!Strings.isNullOrEmpty(preferredAlias) && keyStore.containsAlias(preferredAlias)) {
            Certificate cert = keyStore.getCertificate(preferredAlias);
            if (cert != null) {
                return encodePem(cert.getEncoded(), "CERTIFICATE");
            }
        }

        // Prefer a CA certificate; otherwise fall back to the first certificate found.
        Certificate firstCert = null;
        Enumeration<String> aliases = keyStore.aliases();
        while (aliases.hasMoreElements()) {
            String alias = aliases.nextElement();
            Certificate cert = keyStore.getCertificate(alias);
            if (cert == null) {
                continue;
            }
            // getBasicConstraints returns -1 for a non-CA certificate and a path-length value of 0
            // or more when the CA flag is set, so this test picks CA certificates.
            if (cert instanceof X509Certificate && ((X509Certificate) cert).getBasicConstraints() >= 0) {
                return encodePem(cert.getEncoded(), "CERTIFICATE");
            }
            if (firstCert == null) {
                firstCert = cert;
            }
        }

        return firstCert == null ? null : encodePem(firstCert.getEncoded(), "CERTIFICATE");
    }

    /**
     * Returns null, not an exception, when the path setting is unset or the file does not exist. A
     * wrong type or password makes load throw, and the exception propagates to the caller.
     */
    private KeyStore loadKeyStore(String filePathKey, String typeKey, String passwordKey) throws Exception {
        String filePath = settings.get(filePathKey);
        if (Strings.isNullOrEmpty(filePath)) {
            return null;
        }

        Path absolutePath = resolveConfigPath(filePath);
        if (!Files.exists(absolutePath)) {
            return null;
        }

        String type = inferStoreType(settings.get(typeKey), filePath);
        // With no password setting, the store is opened with the literal "changeit".
        String password = settings.get(passwordKey, "changeit");

        KeyStore keyStore = KeyStore.getInstance(type);
        try (InputStream in = Files.newInputStream(absolutePath)) {
            keyStore.load(in, password.toCharArray());
        }
        return keyStore;
    }

    /**
     * An explicit type always wins. Otherwise the extension decides: "certs/Node.P12" lowercases
     * to a ".p12" ending and gives PKCS12, while "node.jks", or any other extension, gives JKS.
     */
    private String inferStoreType(String explicitType, String filePath) {
        if (!Strings.isNullOrEmpty(explicitType)) {
            return explicitType;
        }
        String normalized = filePath.toLowerCase(Locale.ROOT);
        if (normalized.endsWith(".p12") || normalized.endsWith(".pfx") || normalized.endsWith(".pkcs12")) {
            return "PKCS12";
        }
        return "JKS";
    }

    /**
     * The preferred alias is taken only if it exists and, when keyEntryOnly is set, is a key
     * entry. Otherwise the scan returns the first key entry in key-only mode, or null if there is
     * none. In any-entry mode it returns the first alias enumerated, or null for an empty store.
     */
    private String resolveAlias(KeyStore keyStore, String preferredAlias, boolean keyEntryOnly) throws Exception {
        if (!Strings.isNullOrEmpty(preferredAlias)
                && keyStore.containsAlias(preferredAlias)
                && (!keyEntryOnly || keyStore.isKeyEntry(preferredAlias))) {
            return preferredAlias;
        }

        String firstAlias = null;
        Enumeration<String> aliases = keyStore.aliases();
        while (aliases.hasMoreElements()) {
            String alias = aliases.nextElement();
            if (firstAlias == null) {
                firstAlias = alias;
            }
            if (keyEntryOnly && keyStore.isKeyEntry(alias)) {
                return alias;
            }
        }

        return keyEntryOnly ? null : firstAlias;
    }

    /**
     * Text that contains a BEGIN marker is treated as PEM and returned whole after line-ending
     * normalization, so a file holding several blocks keeps all of them. Anything else is assumed
     * to be raw DER and wrapped under the given label.
     */
    private String toPemText(byte[] bytes, String pemType) {
        String text = new String(bytes, StandardCharsets.UTF_8);
        if (text.contains("-----BEGIN ")) {
            return normalizePem(text);
        }
        return encodePem(bytes, pemType);
    }

    /**
     * Converts CRLF and lone CR to LF and trims the ends; for example "A\r\nB\rC\n" becomes
     * "A\nB\nC".
     */
    private String normalizePem(String pem) {
        return pem.replace("\r\n", "\n").replace('\r', '\n').trim();
    }

    /**
     * The MIME encoder breaks lines every 64 characters with "\n" and adds no trailing separator,
     * hence the explicit newline before the END line. For example, 100 DER bytes encode to 136
     * characters, laid out as lines of 64, 64 and 8.
     */
    private String encodePem(byte[] derBytes, String pemType) {
        String body = Base64.getMimeEncoder(PEM_LINE_LENGTH, "\n".getBytes(StandardCharsets.US_ASCII))
                .encodeToString(derBytes);
        return "-----BEGIN " + pemType + "-----\n" + body + "\n-----END " + pemType + "-----";
    }

    /**
     * Absolute paths are only normalized; relative ones are joined onto the config directory
     * first, and "." and ".." segments are then collapsed.
     */
    private Path resolveConfigPath(String configuredPath) {
        Path path = Path.of(configuredPath);
        if (path.isAbsolute()) {
            return path.normalize();
        }
        return configDir.resolve(path).normalize();
    }

    /**
     * Null and empty count as missing. The IllegalStateException names the setting and is turned
     * into a 500 by the SUCCESS branch of handleEnrollmentRequest.
     */
    private String requireValue(String value, String fieldName) {
        if (Strings.isNullOrEmpty(value)) {
            throw new IllegalStateException("missing enrollment material: " + fieldName);
        }
        return value;
    }

    /**
     * Returns an empty list if the plugins directory does not exist. Directories without a
     * descriptor file are skipped, and errors reading a descriptor propagate. Names are
     * deduplicated and sorted so the list is stable across calls.
     */
    private List<String> resolveInstalledPlugins() throws IOException {
        if (!Files.exists(pluginsDir)) {
            return Collections.emptyList();
        }

        List<String> plugins = new ArrayList<>();
        for (Path pluginDir : PluginsService.findPluginDirs(pluginsDir)) {
            Path descriptor = pluginDir.resolve("plugin-descriptor.properties");
            if (!Files.exists(descriptor)) {
                continue;
            }
            plugins.add(PluginInfo.readFromProperties(pluginDir).getName());
        }
        return plugins.stream().distinct().sorted().collect(Collectors.toList());
    }

    /**
     * Writes a body of the form {"error":{"type":T,"reason":R},"status":N}, where N repeats the
     * numeric HTTP status, for example 401.
     */
    private void sendTypedError(RestChannel channel, RestStatus status, String type, String reason) throws IOException {
        XContentBuilder builder = channel.newBuilder();
        builder.startObject();
        builder.startObject("error");
        builder.field("type", type);
        builder.field("reason", reason);
        builder.endObject();
        builder.field("status", status.getStatus());
        builder.endObject();
        channel.sendResponse(new BytesRestResponse(status, builder));
    }
}
