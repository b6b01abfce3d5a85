/*
 * Checks that an Sm2TrustManager built from one trusted CA accepts a server chain and a lone
 * client certificate issued by that CA. It rejects a chain from another CA with a
 * CertificateException and reports an expired certificate as CertificateExpiredException.
 * Certificates are read from PEM files through Tongsuo's certificate class.
 */
package org.conscrypt;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.X509Certificate;
import java.util.List;

import net.tongsuo.TongsuoX509Certificate;

import org.junit.jupiter.api.Test;

class Sm2TrustManagerTest {

    /**
     * The paths are relative, so they resolve against the working directory, which must be the
     * project root.
     */
    static X509Certificate read(final String path) throws Exception {
        try (InputStream in = Files.newInputStream(Path.of(path))) {
            return TongsuoX509Certificate.fromX509PemInputStream(in);
        }
    }

    @Test
    void acceptsTheSampleChainOnly() throws Exception {
        // Tongsuo ships its native library for x86_64 only
        final String arch = System.getProperty("os.arch");
        // JVMs report this architecture as either "amd64" or "x86_64"; on any other, assumeTrue
        // skips the test rather than failing it.
        assumeTrue("x86_64".equals(arch) || "amd64".equals(arch));
        final X509Certificate ca = read("example/config/certs/ca.crt");
        final Sm2TrustManager tm = new Sm2TrustManager(List.of(ca));
        tm.checkServerTrusted(new X509Certificate[] { read("example/config/certs/sign.crt"), ca }, "SM2");
        tm.checkClientTrusted(new X509Certificate[] { read("example/config/certs/enc.crt") }, "SM2");
        final X509Certificate[] otherCa = { read("src/test/resources/ssl/other-leaf.crt"), read("src/test/resources/ssl/other-ca.crt") };
        assertThrows(CertificateException.class, () -> tm.checkServerTrusted(otherCa, "SM2"));
        // signed by the sample CA, so only its dates can make it fail
        final X509Certificate[] expired = { read("src/test/resources/ssl/expired.crt") };
        assertThrows(CertificateExpiredException.class, () -> tm.checkClientTrusted(expired, "SM2"));
    }
}
