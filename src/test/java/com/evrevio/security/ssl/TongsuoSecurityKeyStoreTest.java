/*
 * Exercises the TLCP key store built on the Tongsuo provider. It loads sign and enc
 * certificate/key pairs plus a trusted CA, either from PEM paths relative to example/config or
 * from a PKCS12 keystore, and builds SSLEngines for transport and HTTP. Most tests pair a client
 * engine with a server engine and run a full handshake in memory through handshake, which moves
 * records between two buffers and runs delegated tasks through idle. The assumption in the
 * BeforeAll method skips the whole class on other architectures.
 */
package com.evrevio.security.ssl;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLEngineResult.HandshakeStatus;
import javax.net.ssl.SSLException;

import net.tongsuo.TongsuoX509Certificate;

import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter;
import org.easysearch.EasysearchSecurityException;
import org.easysearch.common.settings.Settings;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TongsuoSecurityKeyStoreTest {

    static final Path CONFIG = Path.of("example/config").toAbsolutePath();
    /**
     * Prefix of the transport-layer settings, used when a test overrides a single transport key on
     * top of pem.
     */
    static final String T = "security.ssl.transport.";

    @BeforeAll
    static void nativeLibraryLoads() {
        // Tongsuo ships its native library for x86_64 only
        final String arch = System.getProperty("os.arch");
        assumeTrue("x86_64".equals(arch) || "amd64".equals(arch));
    }

    /**
     * The layer is "transport" or "http". The relative certs/ paths are read under CONFIG, the
     * directory handed to the key store in keyStore.
     */
    static Settings.Builder pem(final String layer) {
        final String p = "security.ssl." + layer + ".tlcp.";
        return Settings.builder()
            .put(p + "sign_certificate", "certs/sign.crt").put(p + "sign_key", "certs/sign.key")
            .put(p + "enc_certificate", "certs/enc.crt").put(p + "enc_key", "certs/enc.key")
            .put(p + "trusted_ca_certificate", "certs/ca.crt");
    }

    static TongsuoSecurityKeyStore keyStore(final Settings.Builder settings) {
        return new TongsuoSecurityKeyStore(settings.build(), CONFIG);
    }

    @Test
    void transportEnginesHandshakeMutually() throws Exception {
        final TongsuoSecurityKeyStore ks = keyStore(pem("transport"));
        final SSLEngine server = ks.createServerTransportSSLEngine();
        handshake(ks.createClientTransportSSLEngine("localhost", 9300), server);
        assertEquals("TLSv1.3", server.getSession().getProtocol());
        // the server saw the client's certificate: authentication went both ways
        assertEquals("CN=node-1", ((X509Certificate) server.getSession().getPeerCertificates()[0])
            .getSubjectX500Principal().getName());
    }

    @Test
    void clientTrustingAnotherCaFails() throws Exception {
        final SSLEngine server = keyStore(pem("transport")).createServerTransportSSLEngine();
        // Only the trusted CA is replaced, so this client still has its own keys but cannot verify
        // the server's chain, and the handshake fails with SSLException.
        final TongsuoSecurityKeyStore other = keyStore(pem("transport")
            .put(T + "tlcp.trusted_ca_certificate", Path.of("src/test/resources/ssl/other-ca.crt").toAbsolutePath().toString()));
        final SSLEngine client = other.createClientTransportSSLEngine("localhost", 9300);
        assertThrows(SSLException.class, () -> handshake(client, server));
    }

    @Test
    void httpEngineFollowsClientAuthMode() throws Exception {
        // Each mode gets a fresh HTTP engine with transport TLS switched off. REQUIRE should set
        // only need-client-auth, OPTIONAL only want-client-auth, and NONE neither.
        for (final String mode : new String[] { "REQUIRE", "OPTIONAL", "NONE" }) {
            final SSLEngine engine = keyStore(pem("http").put("security.ssl.http.enabled", true)
                .put(T + "enabled", false).put("security.ssl.http.clientauth_mode", mode)).createHTTPSSLEngine();
            assertEquals(mode.equals("REQUIRE"), engine.getNeedClientAuth(), mode);
            assertEquals(mode.equals("OPTIONAL"), engine.getWantClientAuth(), mode);
        }
    }

    @Test
    void pkcs12KeyStoreServesLikePemFiles(@TempDir final Path dir) throws Exception {
        // The PKCS12 store comes from the BouncyCastle provider, and load(null, null) starts it
        // empty.
        final KeyStore p12 = KeyStore.getInstance("PKCS12", "BC");
        p12.load(null, null);
        // Writes two entries, aliased sign and enc, each holding the private key and a
        // one-certificate chain from the same PEM files that pem points at, all under one
        // password.
        for (final String alias : new String[] { "sign", "enc" }) {
            final Path certs = CONFIG.resolve("certs");
            try (InputStream cert = Files.newInputStream(certs.resolve(alias + ".crt"));
                 PEMParser key = new PEMParser(Files.newBufferedReader(certs.resolve(alias + ".key")))) {
                p12.setKeyEntry(alias, new JcaPEMKeyConverter().setProvider("BC").getPrivateKey((PrivateKeyInfo) key.readObject()),
                    "changeit".toCharArray(), new Certificate[] { TongsuoX509Certificate.fromX509PemInputStream(cert) });
            }
        }
        try (OutputStream out = Files.newOutputStream(dir.resolve("node.p12"))) {
            p12.store(out, "changeit".toCharArray());
        }
        // This key store gets only the keystore path and the CA. It must expose the same transport
        // certificates, in the same order, as the PEM setup, and its server engine must complete a
        // handshake with a PEM-built client.
        final TongsuoSecurityKeyStore fromP12 = keyStore(Settings.builder()
            .put(T + "keystore_filepath", dir.resolve("node.p12").toString())
            .put(T + "tlcp.trusted_ca_certificate", "certs/ca.crt"));
        final TongsuoSecurityKeyStore fromPem = keyStore(pem("transport"));
        assertArrayEquals(fromPem.getTransportCerts(), fromP12.getTransportCerts());
        handshake(fromPem.createClientTransportSSLEngine("localhost", 9300), fromP12.createServerTransportSSLEngine());
    }

    @Test
    void missingFileFailsConstruction() {
        // A missing enc key makes the constructor itself throw, before any engine is requested.
        assertThrows(EasysearchSecurityException.class, () -> keyStore(pem("transport").put(T + "tlcp.enc_key", "certs/missing.key")));
    }

    /** Runs both engines against each other in memory until neither has handshake work left. */
    static void handshake(final SSLEngine client, final SSLEngine server) throws SSLException {
        // Each direction has its own buffer for records in flight, and app receives whatever
        // unwrap yields; during a handshake it stays empty.
        final ByteBuffer toServer = ByteBuffer.allocate(1 << 16);
        final ByteBuffer toClient = ByteBuffer.allocate(1 << 16);
        final ByteBuffer empty = ByteBuffer.allocate(0);
        final ByteBuffer app = ByteBuffer.allocate(1 << 16);
        client.beginHandshake();
        server.beginHandshake();
        // The loop stops when both engines are idle and both buffers are drained, or after 20
        // rounds; the assertions after it catch a handshake that did not finish in time.
        for (int i = 0; i < 20 && !(idle(client) && idle(server) && toServer.position() == 0 && toClient.position() == 0); i++) {
            // Each round, both engines wrap empty application data so they emit pending handshake
            // records, then each unwraps what the other wrote.
            client.wrap(empty, toServer);
            server.wrap(empty, toClient);
            // flip makes the written bytes readable, and compact keeps any unread remainder and
            // returns to write mode, so a position of 0 means nothing is pending.
            toServer.flip();
            server.unwrap(toServer, app);
            toServer.compact();
            toClient.flip();
            client.unwrap(toClient, app);
            toClient.compact();
        }
        assertEquals(HandshakeStatus.NOT_HANDSHAKING, client.getHandshakeStatus());
        assertEquals(HandshakeStatus.NOT_HANDSHAKING, server.getHandshakeStatus());
    }

    /**
     * Runs any delegated tasks inline, since the engine cannot advance its handshake until they
     * are done, then reports whether the handshake has finished.
     */
    static boolean idle(final SSLEngine engine) {
        Runnable task;
        while ((task = engine.getDelegatedTask()) != null) {
            task.run();
        }
        return engine.getHandshakeStatus() == HandshakeStatus.NOT_HANDSHAKING;
    }
}
