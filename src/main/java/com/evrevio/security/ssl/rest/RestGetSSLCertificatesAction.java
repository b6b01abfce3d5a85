/*
 * Serves GET /_security/ssl/certificates and returns the node's HTTP and transport certificates as
 * a JSON array. Each request first checks the user stored in the thread context against its mapped
 * roles. It then reads the certificate arrays from the key store and pairs each category with the
 * file path and format found in the node settings. Every certificate becomes one object holding
 * its alias, subject, serial number and expiry. Paths are reported relative to the normalized
 * config directory fixed at construction, and any failure while collecting or writing gives a 500
 * response carrying only the exception message.
 */
package com.evrevio.security.ssl.rest;

import com.evrevio.security.privileges.PrivilegesEvaluator;
import com.evrevio.security.ssl.SecurityKeyStore;
import com.evrevio.security.user.User;

import java.io.IOException;
import java.nio.file.Path;
import java.security.cert.X509Certificate;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.easysearch.client.node.NodeClient;
import org.easysearch.common.settings.Settings;
import org.easysearch.common.util.concurrent.ThreadContext;
import org.easysearch.common.xcontent.XContentBuilder;
import org.easysearch.env.Environment;
import org.easysearch.rest.BaseRestHandler;
import org.easysearch.rest.BytesRestResponse;
import org.easysearch.rest.RestController;
import org.easysearch.rest.RestRequest;
import org.easysearch.rest.RestStatus;
import org.easysearch.threadpool.ThreadPool;

public class RestGetSSLCertificatesAction extends BaseRestHandler {

    /**
     * This is the only route, so the handler answers nothing but a GET on this path.
     */
    private static final List<Route> ROUTES = Collections.singletonList(new Route(RestRequest.Method.GET,
            "/_security/ssl/certificates"));
    private final Settings settings;
    private final SecurityKeyStore keyStore;
    private final ThreadContext threadContext;
    private final PrivilegesEvaluator evaluator;
    private final Path configDir;

    public RestGetSSLCertificatesAction(
            final Settings settings,
            final Path configPath,
            final RestController controller,
            final SecurityKeyStore keyStore,
            final ThreadPool threadPool,
            final PrivilegesEvaluator evaluator
            ) {
        this.settings = settings;
        this.keyStore = keyStore;
        this.threadContext = threadPool.getThreadContext();
        this.evaluator = evaluator;
        // The config directory is made absolute and normalized once here, so
        // resolveToConfigRelativePath relativizes normalized absolute certificate paths against a
        // base of the same form.
        this.configDir = new Environment(settings, configPath).configDir()
                .toAbsolutePath()
                .normalize();
    }

    @Override
    public List<Route> routes() {
        return ROUTES;
    }

    @Override
    protected RestChannelConsumer prepareRequest(RestRequest request, NodeClient client) throws IOException {
        // The work runs inside the returned consumer, so the user, the settings and the
        // certificates are read when the channel is handled, not when the request is prepared.
        return channel -> {
            // Check if user has monitor role
            final User user = (User) threadContext.getTransient("_security_user");
            // A missing user, or one whose mapped roles include neither monitor nor superuser,
            // gets 403 before any key store or setting is read.
            if (user == null || !hasMonitorRole(user)) {
                channel.sendResponse(new BytesRestResponse(RestStatus.FORBIDDEN, channel.newBuilder()));
                return;
            }

            XContentBuilder builder = channel.newBuilder();
            BytesRestResponse response;

            try {
                final List<CertificateInfo> certificateInfoList = new ArrayList<>();
                // HTTP certificates are added before transport ones, which fixes their order in
                // the output array; a category with no certificates adds nothing.
                addCertificates(certificateInfoList, keyStore.getHttpCerts(), "http");
                addCertificates(certificateInfoList, keyStore.getTransportCerts(), "transport");

                builder.startArray();
                for (final CertificateInfo certificateInfo : certificateInfoList) {
                    certificateInfo.toXContent(builder);
                }
                builder.endArray();
                response = new BytesRestResponse(RestStatus.OK, builder);
            } catch (Exception e) {
                // A fresh builder is taken because the first may still be inside an open array
                // when the exception is thrown. This catch also turns an unconfigured certificate
                // path (an IllegalStateException) or an unparsable path string into a 500.
                builder = channel.newBuilder();
                builder.startObject();
                builder.field("error", e.getMessage());
                builder.endObject();
                response = new BytesRestResponse(RestStatus.INTERNAL_SERVER_ERROR, builder);
            } finally {
                if (builder != null) {
                    builder.close();
                }
            }

            channel.sendResponse(response);
        };
    }

    /**
     * Check if user has monitor role
     */
    private boolean hasMonitorRole(User user) {
        // Until the evaluator is initialized, every caller is refused, even a superuser.
        if (!evaluator.isInitialized()) {
            return false;
        }
        // Roles are mapped with a null caller address, and only the exact names monitor or
        // superuser grant access.
        final Set<String> mappedRoles = evaluator.mapRoles(user, null);
        // Check for monitor role or superuser
        return mappedRoles.contains("monitor") || mappedRoles.contains("superuser");
    }

    private void addCertificates(
            final List<CertificateInfo> target,
            final X509Certificate[] certs,
            final String category
    ) {
        // Returning before the source lookup means a category with no certificates never needs a
        // configured path and cannot fail the request.
        if (certs == null || certs.length == 0) {
            return;
        }

        final CertificateSource source = resolveCertificateSource(category);
        for (int i = 0; i < certs.length; i++) {
            final X509Certificate cert = certs[i];
            if (cert == null) {
                continue;
            }
            // The alias is the bare category when the array has one slot, and category_index
            // otherwise; for example, two http certificates become http_0 and http_1. Indexes
            // follow array positions, so a null middle slot of three gives http_0 and http_2.
            // hasPrivateKey is always reported as true.
            target.add(new CertificateInfo(
                    source.path,
                    source.format,
                    category + (certs.length > 1 ? "_" + i : ""),
                    true,
                    cert
            ));
        }
    }

    /**
     * A keystore path wins over PEM paths, and the PEM keys are tried in the listed order, with
     * the first non-empty one deciding. Only http and transport reach this method here; any other
     * category builds its two keys from its name. With nothing set it throws, and the caller turns
     * that into a 500.
     */
    private CertificateSource resolveCertificateSource(final String category) {
        if ("http".equals(category)) {
            final String httpKeystorePath = firstNonEmptySetting("security.ssl.http.keystore_filepath");
            if (httpKeystorePath != null) {
                // An unset type arrives as null, which leaves the format to be inferred from the
                // file extension.
                final String configuredFormat = settings.get("security.ssl.http.keystore_type");
                return new CertificateSource(
                        resolveToConfigRelativePath(httpKeystorePath),
                        normalizeKeystoreFormat(configuredFormat, httpKeystorePath)
                );
            }

            final String httpPemPath = firstNonEmptySetting(
                    "security.ssl.http.cert_file",
                    "security.ssl.http.tlcp.sign_certificate",
                    "security.ssl.http.tlcp.enc_certificate"
            );
            if (httpPemPath != null) {
                return new CertificateSource(resolveToConfigRelativePath(httpPemPath), "PEM");
            }
        } else if ("transport".equals(category)) {
            final String transportKeystorePath = firstNonEmptySetting("security.ssl.transport.keystore_filepath");
            if (transportKeystorePath != null) {
                final String configuredFormat = settings.get("security.ssl.transport.keystore_type");
                return new CertificateSource(
                        resolveToConfigRelativePath(transportKeystorePath),
                        normalizeKeystoreFormat(configuredFormat, transportKeystorePath)
                );
            }

            final String transportPemPath = firstNonEmptySetting(
                    "security.ssl.transport.cert_file",
                    "security.ssl.transport.server.cert_file",
                    "security.ssl.transport.client.cert_file",
                    "security.ssl.transport.tlcp.sign_certificate",
                    "security.ssl.transport.tlcp.enc_certificate"
            );
            if (transportPemPath != null) {
                return new CertificateSource(resolveToConfigRelativePath(transportPemPath), "PEM");
            }
        } else {
            final String explicitKeystorePath = firstNonEmptySetting(
                    "security.ssl." + category + ".keystore_filepath"
            );
            if (explicitKeystorePath != null) {
                final String configuredFormat = settings.get("security.ssl." + category + ".keystore_type");
                return new CertificateSource(
                        resolveToConfigRelativePath(explicitKeystorePath),
                        normalizeKeystoreFormat(configuredFormat, explicitKeystorePath)
                );
            }

            final String explicitPemPath = firstNonEmptySetting(
                    "security.ssl." + category + ".cert_file"
            );
            if (explicitPemPath != null) {
                return new CertificateSource(resolveToConfigRelativePath(explicitPemPath), "PEM");
            }
        }
        throw new IllegalStateException("No SSL certificate path configured for [" + category + "]");
    }

    /**
     * An explicit type wins after upper-casing, so pkcs12 becomes PKCS12; a null or empty type
     * falls back to the extension.
     */
    private String normalizeKeystoreFormat(String configuredFormat, String keystorePath) {
        if (configuredFormat != null && !configuredFormat.isEmpty()) {
            return configuredFormat.toUpperCase(Locale.ROOT);
        }
        return inferKeystoreFormat(keystorePath);
    }

    /**
     * The extension check ignores case, so node.PFX gives PKCS12; every other name, including one
     * with no extension, is reported as JKS.
     */
    private String inferKeystoreFormat(String keystorePath) {
        final String lowerPath = keystorePath.toLowerCase(Locale.ROOT);
        if (lowerPath.endsWith(".p12") || lowerPath.endsWith(".pfx") || lowerPath.endsWith(".pkcs12")) {
            return "PKCS12";
        }
        return "JKS";
    }

    /**
     * Argument order is priority order; a missing key and a key set to an empty string are treated
     * the same, and null means none matched.
     */
    private String firstNonEmptySetting(String... keys) {
        for (final String key : keys) {
            final String value = settings.get(key);
            if (value != null && !value.isEmpty()) {
                return value;
            }
        }
        return null;
    }

    /**
     * A relative setting is resolved against the config directory, and every path is then
     * expressed relative to that directory. For example, with config directory /conf,
     * certs/../a.pem becomes a.pem and /opt/b.pem becomes ../opt/b.pem.
     */
    private String resolveToConfigRelativePath(final String configuredPath) {
        final Path certPath = Path.of(configuredPath);
        final Path absolutePath = certPath.isAbsolute() ? certPath : configDir.resolve(certPath);
        final Path normalizedAbsolute = absolutePath.normalize();

        try {
            return configDir.relativize(normalizedAbsolute).toString();
        } catch (IllegalArgumentException e) {
            return certPath.normalize().toString();
        }
    }

    @Override
    public String getName() {
        return "ssl_get_certificates";
    }

    /**
     * Holds the path and format shared by every certificate of one category; they are computed
     * once per addCertificates call.
     */
    private static class CertificateSource {
        private final String path;
        private final String format;

        private CertificateSource(final String path, final String format) {
            this.path = path;
            this.format = format;
        }
    }

    /**
     * Values are copied out of the certificate at construction, so serialization never touches the
     * certificate again.
     */
    private static class CertificateInfo {
        private final String path;
        private final String format;
        private final String alias;
        private final String subjectDn;
        private final String serialNumber;
        private final boolean hasPrivateKey;
        private final ZonedDateTime expiry;

        CertificateInfo(
                final String path,
                final String format,
                final String alias,
                final boolean hasPrivateKey,
                final X509Certificate cert
        ) {
            this.path = path;
            this.format = format;
            this.alias = alias;
            this.subjectDn = cert.getSubjectX500Principal().getName();
            // The serial number is written in upper-case hex without leading zeros; for example,
            // 255 becomes FF.
            this.serialNumber = cert.getSerialNumber()
                .toString(16)
                .toUpperCase(Locale.ROOT);
            this.hasPrivateKey = hasPrivateKey;
            // The notAfter date is pinned to UTC, so the expiry field does not depend on the
            // node's default time zone.
            this.expiry = cert.getNotAfter()
                .toInstant()
                .atZone(ZoneOffset.UTC);
        }

        /**
         * Writes one complete object; the caller supplies the surrounding array.
         */
        void toXContent(final XContentBuilder builder) throws IOException {
            builder
                    .startObject()
                    .field("path", path)
                    .field("format", format)
                    .field("alias", alias)
                    .field("subject_dn", subjectDn)
                    .field("serial_number", serialNumber)
                    .field("has_private_key", hasPrivateKey)
                    .timeField("expiry", expiry)
                    .endObject();
        }
    }

}
