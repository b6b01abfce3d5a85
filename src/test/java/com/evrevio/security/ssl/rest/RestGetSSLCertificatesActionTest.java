/*
 * Checks the REST endpoint that lists the node's TLS certificates: who may read it and what each
 * entry holds. With default settings the node reports two transport entries. With HTTP TLS
 * configured from the same PEM files, two HTTP entries come before them. check compares one
 * returned entry against a certificate file read from disk.
 */
package com.evrevio.security.ssl.rest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.evrevio.security.test.TestNode;
import com.fasterxml.jackson.databind.JsonNode;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.cert.X509Certificate;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.tongsuo.TongsuoX509Certificate;

import org.easysearch.common.settings.Settings;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class RestGetSSLCertificatesActionTest {

    static final String PATH = "/_security/ssl/certificates";

    @BeforeAll
    static void nativeLibraryLoads() {
        // the node's key store loads Tongsuo, whose native library exists for x86_64 only
        final String arch = System.getProperty("os.arch");
        assumeTrue("x86_64".equals(arch) || "amd64".equals(arch));
    }

    @Test
    void listsTransportCertificatesToAdminAndMonitorOnly() throws Exception {
        try (TestNode node = TestNode.start()) {
            final TestNode.Response admin = node.request("GET", PATH, "admin", "admin", null);
            assertEquals(200, admin.status(), admin.body());
            final JsonNode certs = admin.json();
            // The sign and enc files each give one entry, so two entries means the transport layer
            // was listed exactly once.
            assertEquals(2, certs.size());
            // PEM mode caches the sign certificate, then the enc one; both are reported by the sign path
            check(certs.get(0), "transport_0", "sign");
            check(certs.get(1), "transport_1", "enc");

            // Creates a user and maps it to the monitor role through the REST API, as admin; the
            // response to the later read must be the same JSON that admin received.
            node.request("PUT", "/_security/user/watcher", "admin", "admin", "{\"password\":\"Watcher-pass1\",\"backend_roles\":[]}");
            node.request("PUT", "/_security/role_mapping/monitor", "admin", "admin", "{\"users\":[\"watcher\"]}");
            final TestNode.Response monitor = node.request("GET", PATH, "watcher", "Watcher-pass1", null);
            assertEquals(200, monitor.status(), monitor.body());
            assertEquals(certs, monitor.json());

            // authenticated (not 401) but holding neither monitor nor superuser
            node.request("PUT", "/_security/user/plain", "admin", "admin", "{\"password\":\"Plain-pass1\",\"backend_roles\":[\"staff\"]}");
            assertEquals(403, node.request("GET", PATH, "plain", "Plain-pass1", null).status());
        }
    }

    @Test
    void listsHttpCertificatesWhenHttpTlsIsOn() throws Exception {
        final String p = "security.ssl.http.";
        final Settings http = Settings.builder().put(p + "enabled", true)
            .put(p + "tlcp.sign_certificate", "certs/sign.crt").put(p + "tlcp.sign_key", "certs/sign.key")
            .put(p + "tlcp.enc_certificate", "certs/enc.crt").put(p + "tlcp.enc_key", "certs/enc.key")
            .put(p + "tlcp.trusted_ca_certificate", "certs/ca.crt").build();
        try (TestNode node = TestNode.start(http)) {
            final List<String> aliases = new ArrayList<>();
            // Collects the aliases in response order, so the assertion also fixes the order: HTTP
            // entries before transport, sign before enc.
            node.request("GET", PATH, "admin", "admin", null).json().forEach(c -> aliases.add(c.get("alias").asText()));
            assertEquals(List.of("http_0", "http_1", "transport_0", "transport_1"), aliases);
        }
    }

    /**
     * Both certificates carry the same subject, so only the serial number and the expiry tell the
     * sign entry from the enc entry.
     */
    static void check(final JsonNode json, final String alias, final String file) throws Exception {
        final X509Certificate cert;
        try (InputStream in = Files.newInputStream(Path.of("example/config/certs", file + ".crt"))) {
            cert = TongsuoX509Certificate.fromX509PemInputStream(in);
        }
        assertEquals(alias, json.get("alias").asText());
        assertEquals("certs/sign.crt", json.get("path").asText());
        assertEquals("PEM", json.get("format").asText());
        assertEquals("CN=node-1", json.get("subject_dn").asText());
        // The serial is compared as upper-case hexadecimal from BigInteger.toString(16), which has
        // no leading zeros.
        assertEquals(cert.getSerialNumber().toString(16).toUpperCase(Locale.ROOT), json.get("serial_number").asText());
        // Comparing Instants checks the same moment, whatever offset form the JSON text uses.
        assertEquals(cert.getNotAfter().toInstant(), Instant.parse(json.get("expiry").asText()));
    }
}
