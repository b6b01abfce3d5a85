/*
 * Builds TLS contexts and engines for the HTTP layer and for node-to-node transport on top of the
 * Tongsuo provider, using settings that are read once in the constructor. The constructor copies
 * every setting into final fields and then runs the HTTP and transport init methods. Each init
 * builds a CertificateLoader, which produces key managers (from four PEM files or a keystore) and
 * trust managers (from a PEM CA file or a truststore); createTLCPContext combines them into a
 * cached SSLContext. The create*SSLEngine methods take the cached context, and configureSSLEngine
 * applies mode, protocol, cipher suites and client authentication. Any init failure zeroes all
 * four password arrays and rethrows as EasysearchSecurityException.
 */
package com.evrevio.security.ssl;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.AccessController;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreSpi;
import java.security.PrivateKey;
import java.security.PrivilegedAction;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

import net.tongsuo.TongsuoProvider;
import net.tongsuo.TongsuoX509Certificate;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.openssl.PEMKeyPair;
import org.bouncycastle.openssl.PEMParser;
import org.conscrypt.Sm2TrustManager;
import org.easysearch.EasysearchSecurityException;
import org.easysearch.SpecialPermission;
import org.easysearch.common.settings.Settings;

/**
 * 基于 Tongsuo 的国密 TLCP (Transport Layer Cryptography Protocol) SSL 密钥存储实现
 *
 * 国密算法套件:
 * - TLS_SM4_GCM_SM3 - SM2 加密 + SM4-GCM 对称加密
 * - TLS_SM4_CCM_SM3 - SM2 加密 + SM4-CCM 对称加密
 *
 * 配置示例:
 *
 * security.ssl.http.enabled: true
 * security.ssl.http.tlcp.cipher_suites: TLS_SM4_GCM_SM3,TLS_SM4_CCM_SM3
 * security.ssl.http.keystore_filepath: tls.p12
 * security.ssl.http.keystore_password: changeit
 * security.ssl.http.tlcp.sign_alias: sign
 * security.ssl.http.tlcp.enc_alias: enc
 *
 * 证书格式要求:
 * - 密钥库类型默认为 PKCS12
 * - 签名证书别名默认为 "sign"
 * - 加密证书别名默认为 "enc"
 */
public class TongsuoSecurityKeyStore implements SecurityKeyStore {

    private static final Logger log = LogManager.getLogger(TongsuoSecurityKeyStore.class);

    /**
     * Used for three things: the registration check in the static block, the provider argument for
     * SSLContext and TrustManagerFactory lookups, and the value every get*ProviderName method
     * reports.
     */
    private static final String PROVIDER_NAME = "Tongsuo_Security_Provider";

    // 支持的国密算法套件
    private static final String[] SUPPORTED_TLCP_CIPHERS = {
        "TLS_SM4_GCM_SM3",
        "TLS_SM4_CCM_SM3"
    };

    // 缓存的 SSLContext (双向认证场景)
    private volatile SSLContext httpSSLContext;
    /**
     * Volatile, so a context written during init is visible to threads that later create engines;
     * the server context handles accepted connections and the client context handles outbound
     * ones.
     */
    private volatile SSLContext transportServerSSLContext;
    private volatile SSLContext transportClientSSLContext;

    // 缓存的证书链
    private X509Certificate[] httpCerts;
    /**
     * Filled only from the transport server loader and read through getTransportCerts, which
     * returns a clone or an empty array.
     */
    private X509Certificate[] transportCerts;

    private final Settings settings;
    /**
     * Base directory for every relative keystore, truststore and PEM path, resolved in
     * CertificateLoader.resolveFilePath.
     */
    private final Path configPath;

    // HTTP 配置
    private final boolean httpSSLEnabled;
    private final String httpKeyStorePath;
    /**
     * These password arrays are handed by reference to every CertificateLoader, so when
     * clearPasswords overwrites them in place, every later load also sees the zeroed contents.
     */
    private final char[] httpKeyStorePassword;
    private final String httpKeyStoreType;
    private final String httpTrustStorePath;
    private final char[] httpTrustStorePassword;
    private final String httpSignAlias;
    private final String httpEncAlias;
    private final String httpProtocol;
    /**
     * Holds the validated suite names; configureSSLEngine applies them only when the protocol is
     * not TLSv1.3.
     */
    private final String[] httpCipherSuites;
    /**
     * Applies only to HTTP server engines; transport server engines always use REQUIRE.
     */
    private final ClientAuthMode httpClientAuthMode;
    // TLCP PEM certificate paths
    private final String httpSignCertificate;
    /**
     * PEM mode needs all four of sign certificate, sign key, enc certificate and enc key to be
     * non-null; the trusted CA path is separate and, when set, takes precedence over the
     * truststore.
     */
    private final String httpSignKey;
    private final String httpEncCertificate;
    private final String httpEncKey;
    private final String httpTrustedCACertificate;

    // Transport 配置
    private final boolean transportSSLEnabled;
    private final String transportKeyStorePath;
    private final char[] transportKeyStorePassword;
    private final String transportKeyStoreType;
    private final String transportTrustStorePath;
    private final char[] transportTrustStorePassword;
    private final String transportSignAlias;
    private final String transportEncAlias;
    private final String transportProtocol;
    private final String[] transportCipherSuites;
    // TLCP PEM certificate paths
    private final String transportSignCertificate;
    private final String transportSignKey;
    private final String transportEncCertificate;
    private final String transportEncKey;
    private final String transportTrustedCACertificate;

    /**
     * configureSSLEngine maps each value to SSLEngine flags: OPTIONAL sets want, REQUIRE sets
     * need, and NONE clears both.
     */
    private enum ClientAuthMode {
        NONE,
        OPTIONAL,
        REQUIRE
    }

    // 静态初始化块 - 注册 Tongsuo Security Provider
    static {
        // Runs once when the class loads; if a security manager is installed, the caller must hold
        // SpecialPermission before the privileged block adds providers.
        SecurityManager sm = System.getSecurityManager();
        if (sm != null) {
            sm.checkPermission(new SpecialPermission());
        }
        // Wrapped in doPrivileged so provider registration runs with this class's own permissions
        // rather than those of the code that triggered class loading.
        AccessController.doPrivileged((PrivilegedAction<Void>) () -> {
            // Checked by name, so a provider already registered under PROVIDER_NAME is reused.
            // Later lookups by that name fail with NoSuchProviderException if none is registered.
            if (Security.getProvider(PROVIDER_NAME) == null) {
                Security.addProvider(new TongsuoProvider());
                log.info("Tongsuo Security Provider registered successfully");
            }

            // BouncyCastle must be present because every keystore and truststore below is opened
            // with KeyStore.getInstance(type, "BC").
            if (Security.getProvider("BC") == null) {
                Security.addProvider(new BouncyCastleProvider());
                log.debug("BouncyCastle Provider registered");
            }
            return null;
        });
    }

    /**
     * Every field must be assigned before the two init calls at the end, because they read those
     * fields. An exception from either init leaves the constructor, so an enabled layer with
     * missing files makes construction fail.
     */
    public TongsuoSecurityKeyStore(final Settings settings, final Path configPath) {
        this.settings = settings;
        this.configPath = configPath;

        // 初始化 HTTP 配置
        this.httpSSLEnabled = settings.getAsBoolean("security.ssl.http.enabled", false);
        this.httpKeyStorePath = settings.get("security.ssl.http.keystore_filepath");
        // Passwords are stored as char[] so that clearPasswords can overwrite them in place.
        this.httpKeyStorePassword = getSecureSetting("security.ssl.http.keystore_password", "changeit");
        this.httpKeyStoreType = settings.get("security.ssl.http.keystore_type", "PKCS12");
        this.httpTrustStorePath = settings.get("security.ssl.http.truststore_filepath");
        this.httpTrustStorePassword = getSecureSetting("security.ssl.http.truststore_password", "changeit");
        this.httpSignAlias = settings.get("security.ssl.http.tlcp.sign_alias", "sign");
        this.httpEncAlias = settings.get("security.ssl.http.tlcp.enc_alias", "enc");
        // This string is used twice: as the SSLContext algorithm name in createTLCPContext and as
        // the only enabled protocol in configureSSLEngine.
        this.httpProtocol = settings.get("security.ssl.http.tlcp.protocol", "TLSv1.3");
        // validateCipherSuites only warns about unknown names; it keeps them in the result.
        this.httpCipherSuites = validateCipherSuites(
            settings.getAsList("security.ssl.http.tlcp.cipher_suites", Arrays.asList("TLS_SM4_GCM_SM3"))
        );
        // Unknown values fall back to OPTIONAL rather than failing construction.
        this.httpClientAuthMode = parseHttpClientAuthMode(settings.get("security.ssl.http.clientauth_mode", "OPTIONAL"));
        // HTTP TLCP PEM paths
        this.httpSignCertificate = settings.get("security.ssl.http.tlcp.sign_certificate");
        this.httpSignKey = settings.get("security.ssl.http.tlcp.sign_key");
        this.httpEncCertificate = settings.get("security.ssl.http.tlcp.enc_certificate");
        this.httpEncKey = settings.get("security.ssl.http.tlcp.enc_key");
        this.httpTrustedCACertificate = settings.get("security.ssl.http.tlcp.trusted_ca_certificate");

        // 初始化 Transport 配置
        this.transportSSLEnabled = settings.getAsBoolean("security.ssl.transport.enabled", true);
        this.transportKeyStorePath = settings.get("security.ssl.transport.keystore_filepath");
        this.transportKeyStorePassword = getSecureSetting("security.ssl.transport.keystore_password", "changeit");
        this.transportKeyStoreType = settings.get("security.ssl.transport.keystore_type", "PKCS12");
        this.transportTrustStorePath = settings.get("security.ssl.transport.truststore_filepath");
        this.transportTrustStorePassword = getSecureSetting("security.ssl.transport.truststore_password", "changeit");
        this.transportSignAlias = settings.get("security.ssl.transport.tlcp.sign_alias", "sign");
        this.transportEncAlias = settings.get("security.ssl.transport.tlcp.enc_alias", "enc");
        this.transportProtocol = settings.get("security.ssl.transport.tlcp.protocol", "TLSv1.3");
        this.transportCipherSuites = validateCipherSuites(
            settings.getAsList("security.ssl.transport.tlcp.cipher_suites", Arrays.asList("TLS_SM4_GCM_SM3"))
        );
        // Transport TLCP PEM paths
        this.transportSignCertificate = settings.get("security.ssl.transport.tlcp.sign_certificate");
        this.transportSignKey = settings.get("security.ssl.transport.tlcp.sign_key");
        this.transportEncCertificate = settings.get("security.ssl.transport.tlcp.enc_certificate");
        this.transportEncKey = settings.get("security.ssl.transport.tlcp.enc_key");
        this.transportTrustedCACertificate = settings.get("security.ssl.transport.tlcp.trusted_ca_certificate");

        // 初始化 SSL 配置
        initHttpSSLConfig();
        initTransportSSLConfig();
    }

    /**
     * 获取安全设置值，支持默认值
     */
    private char[] getSecureSetting(String key, String defaultValue) {
        // Returns null only when the looked-up value is null; otherwise it returns a fresh array
        // that the field keeps for the object's lifetime.
        String value = settings.get(key, defaultValue);
        return value != null ? value.toCharArray() : null;
    }

    /**
     * A null mode becomes OPTIONAL. For example, " require " is trimmed and upper-cased to
     * REQUIRE, while "yes" triggers a warning and yields OPTIONAL.
     */
    private ClientAuthMode parseHttpClientAuthMode(final String configuredMode) {
        if (configuredMode == null) {
            return ClientAuthMode.OPTIONAL;
        }
        try {
            // Locale.ROOT keeps the upper-casing independent of the JVM's default locale, so names
            // such as "optional" always map to the enum constants.
            return ClientAuthMode.valueOf(configuredMode.trim().toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException e) {
            log.warn("Invalid HTTP clientauth mode '{}', fallback to OPTIONAL", configuredMode);
            return ClientAuthMode.OPTIONAL;
        }
    }

    /**
     * 验证并返回支持的国密算法套件
     */
    private String[] validateCipherSuites(List<String> ciphers) {
        // A null or empty list falls back to the GCM suite alone.
        if (ciphers == null || ciphers.isEmpty()) {
            return new String[]{"TLS_SM4_GCM_SM3"};
        }

        // The match ignores case, so "tls_sm4_ccm_sm3" raises no warning but is still returned in
        // the case it was given.
        for (String cipher : ciphers) {
            boolean supported = Arrays.stream(SUPPORTED_TLCP_CIPHERS)
                .anyMatch(c -> c.equalsIgnoreCase(cipher));
            if (!supported) {
                log.warn("Cipher suite '{}' may not be supported by Tongsuo TLCP. Supported ciphers: {}",
                    cipher, Arrays.toString(SUPPORTED_TLCP_CIPHERS));
            }
        }

        // Returns every configured name unchanged, including ones that triggered a warning.
        return ciphers.toArray(new String[0]);
    }

    @Override
    public void initHttpSSLConfig() {
        // Returning early leaves httpSSLContext null, so createHTTPSSLEngine throws for this node.
        if (!httpSSLEnabled) {
            log.debug("HTTP SSL is disabled");
            return;
        }

        // Check if either keystore OR PEM files are configured
        boolean hasHttpKeystore = httpKeyStorePath != null;
        boolean hasHttpPem = httpSignCertificate != null && httpSignKey != null &&
                               httpEncCertificate != null && httpEncKey != null;

        if (!hasHttpKeystore && !hasHttpPem) {
            throw new EasysearchSecurityException(
                "HTTP SSL is enabled but no certificate configuration found. " +
                "Either configure keystore_filepath or configure all four PEM paths " +
                "(sign_certificate, sign_key, enc_certificate, enc_key)");
        }

        try {
            // A fresh loader per context means each context gets its own KeyStore and key manager
            // instances.
            CertificateLoader loader = new CertificateLoader(
                httpKeyStorePath, httpKeyStorePassword, httpKeyStoreType,
                httpTrustStorePath, httpTrustStorePassword,
                httpSignAlias, httpEncAlias, configPath,
                httpSignCertificate, httpSignKey, httpEncCertificate, httpEncKey,
                httpTrustedCACertificate);

            // 创建 HTTP SSL 上下文 (支持双向认证)
            this.httpSSLContext = createTLCPContext(loader, httpProtocol);

            // 缓存证书链
            this.httpCerts = loader.getCertificates();

            // The logged count includes suites that configureSSLEngine may never apply under
            // TLSv1.3.
            log.info("HTTP TLCP SSLContext initialized with protocol: {} and {} cipher suites",
                httpProtocol, httpCipherSuites.length);

        } catch (Exception e) {
            // Zeroes all four password arrays, transport ones included, before wrapping the cause.
            clearPasswords();
            throw new EasysearchSecurityException("Failed to initialize HTTP TLCP SSL", e);
        }
    }

    @Override
    public void initTransportSSLConfig() {
        if (!transportSSLEnabled) {
            log.debug("Transport SSL is disabled");
            return;
        }

        // Check if either keystore OR PEM files are configured
        boolean hasTransportKeystore = transportKeyStorePath != null;
        // The presence check is the same as for HTTP: a keystore path, or all four PEM paths.
        boolean hasTransportPem = transportSignCertificate != null && transportSignKey != null &&
                                   transportEncCertificate != null && transportEncKey != null;

        if (!hasTransportKeystore && !hasTransportPem) {
            throw new EasysearchSecurityException(
                "Transport SSL is enabled but no certificate configuration found. " +
                "Either configure keystore_filepath or configure all four PEM paths " +
                "(sign_certificate, sign_key, enc_certificate, enc_key)");
        }

        // Two loaders read the same files independently, so the server and client contexts share
        // no key manager or KeyStore object. Only the server loader's certificates are cached.
        try {
            // 服务器端上下文 (用于接收连接)
            CertificateLoader serverLoader = new CertificateLoader(
                transportKeyStorePath, transportKeyStorePassword, transportKeyStoreType,
                transportTrustStorePath, transportTrustStorePassword,
                transportSignAlias, transportEncAlias, configPath,
                transportSignCertificate, transportSignKey, transportEncCertificate, transportEncKey,
                transportTrustedCACertificate);

            this.transportServerSSLContext = createTLCPContext(serverLoader, transportProtocol);
            this.transportCerts = serverLoader.getCertificates();

            // 客户端上下文 (用于发起连接)
            CertificateLoader clientLoader = new CertificateLoader(
                transportKeyStorePath, transportKeyStorePassword, transportKeyStoreType,
                transportTrustStorePath, transportTrustStorePassword,
                transportSignAlias, transportEncAlias, configPath,
                transportSignCertificate, transportSignKey, transportEncCertificate, transportEncKey,
                transportTrustedCACertificate);

            // The client context is built after the server one, so a failure while loading for the
            // client still leaves transportServerSSLContext assigned.
            this.transportClientSSLContext = createTLCPContext(clientLoader, transportProtocol);

            log.info("Transport TLCP SSLContext initialized with protocol: {}", transportProtocol);

        } catch (Exception e) {
            clearPasswords();
            throw new EasysearchSecurityException("Failed to initialize Transport TLCP SSL", e);
        }
    }

    /**
     * 清除密码数组
     */
    private void clearPasswords() {
        // Overwrites each array with '0' characters instead of replacing it. The fields are final,
        // so the zeroed arrays are what any later loader receives.
        if (httpKeyStorePassword != null) {
            Arrays.fill(httpKeyStorePassword, '0');
        }
        if (httpTrustStorePassword != null) {
            Arrays.fill(httpTrustStorePassword, '0');
        }
        if (transportKeyStorePassword != null) {
            Arrays.fill(transportKeyStorePassword, '0');
        }
        if (transportTrustStorePassword != null) {
            Arrays.fill(transportTrustStorePassword, '0');
        }
    }

    /**
     * 创建 TLCP SSLContext
     * 使用自定义 KeyManager 和 TrustManager 以支持国密证书
     */
    private SSLContext createTLCPContext(CertificateLoader loader, String protocol) throws Exception {
        // Key managers are created first; this step loads the keystore or PEM files and caches
        // certificates, which callers read through loader.getCertificates after this method
        // returns. Trust managers are built independently of them.
        KeyManager[] keyManagers = loader.createKeyManagers();
        TrustManager[] trustManagers = loader.createTrustManagers();

        System.out.println("[TongsuoSecurityKeyStore] Creating SSLContext with protocol: " + protocol +
            ", provider: " + PROVIDER_NAME +
            ", keyManagers: " + keyManagers.length +
            ", trustManagers: " + trustManagers.length);
        for (KeyManager km : keyManagers) {
            System.out.println("[TongsuoSecurityKeyStore] KeyManager: " + km.getClass().getName());
        }

        // The protocol setting doubles as the SSLContext algorithm, for example "TLSv1.3", looked
        // up only in the provider named PROVIDER_NAME.
        SSLContext sslContext = SSLContext.getInstance(protocol, PROVIDER_NAME);
        // Each context gets its own fresh SecureRandom.
        sslContext.init(keyManagers, trustManagers, new SecureRandom());

        System.out.println("[TongsuoSecurityKeyStore] SSLContext created successfully: provider=" +
            sslContext.getProvider().getName() + ", protocol=" + sslContext.getProtocol());

        return sslContext;
    }

    @Override
    public SSLEngine createHTTPSSLEngine() throws javax.net.ssl.SSLException {
        // Null when the layer is disabled or its init threw, so callers get an SSLException
        // instead of a NullPointerException.
        if (httpSSLContext == null) {
            throw new javax.net.ssl.SSLException("HTTP SSLContext is not initialized");
        }
        // Creates the engine without peer host and port because it is used on the accepting side.
        SSLEngine engine = httpSSLContext.createSSLEngine();
        configureSSLEngine(engine, httpCipherSuites, httpProtocol, false, httpClientAuthMode);
        return engine;
    }

    @Override
    public SSLEngine createServerTransportSSLEngine() throws javax.net.ssl.SSLException {
        if (transportServerSSLContext == null) {
            throw new javax.net.ssl.SSLException("Transport Server SSLContext is not initialized");
        }
        SSLEngine engine = transportServerSSLContext.createSSLEngine();
        // Node-to-node connections always require client certificates, whatever the HTTP
        // clientauth_mode says.
        configureSSLEngine(engine, transportCipherSuites, transportProtocol, false, ClientAuthMode.REQUIRE);
        return engine;
    }

    @Override
    public SSLEngine createClientTransportSSLEngine(String peerHost, int peerPort) throws javax.net.ssl.SSLException {
        if (transportClientSSLContext == null) {
            throw new javax.net.ssl.SSLException("Transport Client SSLContext is not initialized");
        }
        // The peer host and port go to the engine as advisory peer information for the outbound
        // connection.
        SSLEngine engine = transportClientSSLContext.createSSLEngine(peerHost, peerPort);
        // Passing NONE has no effect here, because the client-auth switch runs only in server
        // mode.
        configureSSLEngine(engine, transportCipherSuites, transportProtocol, true, ClientAuthMode.NONE);
        return engine;
    }

    /**
     * 配置 SSL 引擎
     */
    private void configureSSLEngine(
        SSLEngine engine,
        String[] cipherSuites,
        String protocol,
        boolean clientMode,
        ClientAuthMode clientAuthMode) {

        System.out.println("[TongsuoSecurityKeyStore] Configuring SSLEngine: clientMode=" + clientMode +
            ", protocol=" + protocol + ", cipherSuites=" + (cipherSuites != null ? String.join(",", cipherSuites) : "null"));

        // Mode is set first, before any handshake can start on this engine.
        engine.setUseClientMode(clientMode);

        // Cipher suites are only set when the protocol is not TLSv1.3
        if (cipherSuites != null && cipherSuites.length > 0 && !protocol.equals("TLSv1.3")) {
            // With the default TLSv1.3 protocol this branch is skipped, so the configured suites
            // are only logged; any other protocol string applies them.
            engine.setEnabledCipherSuites(cipherSuites);
            System.out.println("[TongsuoSecurityKeyStore] Enabled cipher suites: " + String.join(",", cipherSuites));
        }

        // 设置协议版本
        SSLParameters params = engine.getSSLParameters();
        // Replaces the enabled protocol list with exactly one entry; for example, "TLSv1.3"
        // disables every other version. The parameters are read after the cipher suites are set,
        // so setSSLParameters carries those suites through instead of reverting them.
        params.setProtocols(new String[]{protocol});
        engine.setSSLParameters(params);

        // 服务端客户端证书校验策略:
        // - HTTP: 由 clientauth_mode 配置 (默认 OPTIONAL)
        // - TRANSPORT: REQUIRE (节点间强制双向认证)
        if (!clientMode) {
            // SSLEngine's setNeedClientAuth and setWantClientAuth each override the other, so only
            // the last call decides the final policy.
            switch (clientAuthMode) {
                case OPTIONAL -> engine.setWantClientAuth(true);
                case REQUIRE -> engine.setNeedClientAuth(true);
                // Clears both flags, so the server never asks the peer for a certificate.
                case NONE -> {
                    engine.setNeedClientAuth(false);
                    engine.setWantClientAuth(false);
                }
            }
            System.out.println("[TongsuoSecurityKeyStore] Server mode client auth: " + clientAuthMode);
        }

        System.out.println("[TongsuoSecurityKeyStore] SSLEngine configured: enabledProtocols=" +
            String.join(",", engine.getEnabledProtocols()) +
            ", supportedProtocols=" + String.join(",", engine.getSupportedProtocols()));
    }

    @Override
    public String getHTTPProviderName() {
        // All three layers report the same provider name.
        return PROVIDER_NAME;
    }

    @Override
    public String getTransportServerProviderName() {
        return PROVIDER_NAME;
    }

    @Override
    public String getTransportClientProviderName() {
        return PROVIDER_NAME;
    }

    @Override
    public X509Certificate[] getTransportCerts() {
        // Returns a clone so callers cannot modify the cached array. The array is empty when
        // transport is disabled or its init failed.
        return transportCerts != null ? transportCerts.clone() : new X509Certificate[0];
    }

    @Override
    public X509Certificate[] getHttpCerts() {
        return httpCerts != null ? httpCerts.clone() : new X509Certificate[0];
    }

    @Override
    public String getSubjectAlternativeNames(X509Certificate cert) {
        // Returns null for a null certificate, for one with no SAN extension, and for any
        // exception raised while reading the names.
        if (cert == null) {
            return null;
        }

        try {
            Collection<java.util.List<?>> altNames = cert.getSubjectAlternativeNames();
            if (altNames == null || altNames.isEmpty()) {
                return null;
            }

            StringBuilder sb = new StringBuilder();
            for (java.util.List<?> altName : altNames) {
                // Each entry is a list whose first element is the GeneralName tag as an Integer
                // and whose second element is its value.
                Integer type = (Integer) altName.get(0);
                Object value = altName.get(1);
                if (sb.length() > 0) {
                    sb.append(",");
                }
                // 格式: "type:value"
                sb.append(type).append(":").append(value);
            }
            return sb.toString();
        } catch (Exception e) {
            log.warn("Failed to get subject alternative names from certificate: {}",
                cert.getSubjectX500Principal(), e);
            return null;
        }
    }

    /**
     * 证书加载器内部类
     * 负责从密钥库加载证书并创建 KeyManager 和 TrustManager
     */
    private static class CertificateLoader {

        /**
         * Each instance serves one SSLContext. createKeyManagers must run before getCertificates
         * can return anything but an empty array.
         */
        private final String keyStorePath;
        private final char[] keyStorePassword;
        private final String keyStoreType;
        private final String trustStorePath;
        private final char[] trustStorePassword;
        private final String signAlias;
        private final String encAlias;
        private final Path configPath;
        // TLCP PEM certificate paths
        private final String signCertificatePath;
        private final String signKeyPath;
        private final String encCertificatePath;
        private final String encKeyPath;
        private final String trustedCACertificatePath;

        /**
         * Assigned by createKeyManagersFromStore or createKeyManagersFromPem and read by
         * cacheCertificates; it stays null until one of them runs.
         */
        private KeyStore keyStore;
        private X509Certificate[] certificates;

        CertificateLoader(
            String keyStorePath,
            char[] keyStorePassword,
            String keyStoreType,
            String trustStorePath,
            char[] trustStorePassword,
            String signAlias,
            String encAlias,
            Path configPath,
            String signCertificatePath,
            String signKeyPath,
            String encCertificatePath,
            String encKeyPath,
            String trustedCACertificatePath) {

            this.keyStorePath = keyStorePath;
            this.keyStorePassword = keyStorePassword;
            this.keyStoreType = keyStoreType;
            this.trustStorePath = trustStorePath;
            this.trustStorePassword = trustStorePassword;
            this.signAlias = signAlias;
            this.encAlias = encAlias;
            this.configPath = configPath;
            this.signCertificatePath = signCertificatePath;
            this.signKeyPath = signKeyPath;
            this.encCertificatePath = encCertificatePath;
            this.encKeyPath = encKeyPath;
            this.trustedCACertificatePath = trustedCACertificatePath;
        }

        /**
         * 解析文件路径：绝对路径直接使用，相对路径相对于 configPath
         */
        private File resolveFilePath(String path) {
            // Null passes through as null. An absolute path is used as given; a relative one is
            // joined to configPath, so "tls.p12" with configPath "conf" becomes "conf/tls.p12".
            if (path == null) return null;
            File file = new File(path);
            if (file.isAbsolute()) {
                return file;
            }
            // Resolve relative to config directory
            return new File(configPath.toFile(), path);
        }

        /**
         * 创建 KeyManager 数组
         * 优先使用 PEM 文件，回退到 keystore
         */
        KeyManager[] createKeyManagers() throws Exception {
            // Check if TLCP PEM files are explicitly configured
            boolean hasPemConfig = this.signCertificatePath != null &&
                                   this.signKeyPath != null &&
                                   this.encCertificatePath != null &&
                                   this.encKeyPath != null;

            // Check if keystore is configured
            boolean hasKeystore = this.keyStorePath != null;

            // PEM wins whenever all four paths are set, even if a keystore path is also
            // configured.
            if (hasPemConfig) {
                return createKeyManagersFromPem();
            }

            if (hasKeystore) {
                return createKeyManagersFromStore();
            }

            // Reached only with neither a keystore path nor all four PEM paths; the init methods
            // reject that case first, so this guards direct calls.
            throw new FileNotFoundException(
                "No certificate configuration found. " +
                "Either provide explicit PEM paths (sign_certificate, sign_key, enc_certificate, enc_key) " +
                "or provide a keystore path");
        }

        /**
         * 从密钥库创建 KeyManager
         */
        KeyManager[] createKeyManagersFromStore() throws Exception {
            // The type comes from keystore_type (PKCS12 by default) and is always loaded through
            // BouncyCastle.
            keyStore = KeyStore.getInstance(keyStoreType, "BC");
            File keyStoreFile = resolveFilePath(keyStorePath);
            if (!keyStoreFile.exists()) {
                throw new FileNotFoundException("Keystore file not found: " + keyStoreFile.getAbsolutePath());
            }
            try (FileInputStream fis = new FileInputStream(keyStoreFile)) {
                // A missing file is reported with its absolute path; a wrong password makes
                // KeyStore.load throw, and the init method then clears the passwords.
                keyStore.load(fis, keyStorePassword);
            }

            // 使用 TlcpKeyManagerImpl 处理 TLCP 双证书
            TlcpKeyManagerImpl tlcpKm = new TlcpKeyManagerImpl(keyStore, keyStorePassword);
            // The store is handed to TlcpKeyManagerImpl with the same password used to open it,
            // plus the configured sign and enc aliases ("sign" and "enc" by default).
            tlcpKm.setTlcpSignAlias(signAlias);
            tlcpKm.setTlcpEncAlias(encAlias);
            log.debug("Configured TLCP KeyManager with sign_alias={}, enc_alias={}", signAlias, encAlias);

            KeyManager[] keyManagers = {tlcpKm};

            // 缓存证书链
            cacheCertificates();

            // By this point cacheCertificates has copied every entry's certificate into this
            // loader, ready for getCertificates.
            return keyManagers;
        }

        /**
         * 从 PEM 文件创建 KeyManager
         * Requires all four TLCP PEM paths to be explicitly configured
         */
        KeyManager[] createKeyManagersFromPem() throws Exception {
            // All four paths must be configured
            if (signCertificatePath == null || signKeyPath == null ||
                encCertificatePath == null || encKeyPath == null) {
                // Repeats the completeness check from createKeyManagers so that a direct call with
                // missing paths fails with a message naming each of the four settings.
                throw new FileNotFoundException(
                    "TLCP PEM configuration incomplete. All four paths must be configured:\n" +
                    "  - sign_certificate: " + (signCertificatePath != null ? signCertificatePath : "NOT CONFIGURED") + "\n" +
                    "  - sign_key: " + (signKeyPath != null ? signKeyPath : "NOT CONFIGURED") + "\n" +
                    "  - enc_certificate: " + (encCertificatePath != null ? encCertificatePath : "NOT CONFIGURED") + "\n" +
                    "  - enc_key: " + (encKeyPath != null ? encKeyPath : "NOT CONFIGURED"));
            }

            // All four paths are resolved first and then checked in the order sign key, sign
            // certificate, enc key, enc certificate, so the first missing file in that order is
            // the one reported.
            File signKeyFile = resolveFilePath(signKeyPath);
            File signCertFile = resolveFilePath(signCertificatePath);
            File encKeyFile = resolveFilePath(encKeyPath);
            File encCertFile = resolveFilePath(encCertificatePath);

            // Validate all files exist before proceeding
            if (!signKeyFile.exists()) {
                throw new FileNotFoundException("Sign key file not found: " + signKeyFile.getAbsolutePath());
            }
            if (!signCertFile.exists()) {
                throw new FileNotFoundException("Sign certificate file not found: " + signCertFile.getAbsolutePath());
            }
            if (!encKeyFile.exists()) {
                throw new FileNotFoundException("Enc key file not found: " + encKeyFile.getAbsolutePath());
            }
            if (!encCertFile.exists()) {
                throw new FileNotFoundException("Enc certificate file not found: " + encCertFile.getAbsolutePath());
            }

            // load(null, null) initializes an empty in-memory PKCS12 store; nothing is read from
            // or written to disk.
            keyStore = KeyStore.getInstance("PKCS12", "BC");
            keyStore.load(null, null);

            // The same empty password protects both key entries and is given to the key manager,
            // so the entries can be read back with it.
            char[] emptyPassword = new char[0];

            // Load sign key and certificate
            PrivateKey signKey = readSM2PrivateKeyPemFile(signKeyFile);
            X509Certificate[] signCerts = loadCertificatesFromPem(signCertFile);
            // Stores the key with its one-certificate chain under signAlias. If signAlias equals
            // encAlias, the enc entry below replaces this one.
            keyStore.setKeyEntry(signAlias, signKey, emptyPassword, signCerts);
            // Index 0 always exists because loadCertificatesFromPem returns a one-element array.
            log.debug("Loaded signing certificate: alias={}, subject={}, keyType={}",
                signAlias, signCerts[0].getSubjectX500Principal(), signKey.getAlgorithm());

            // Load encryption key and certificate
            PrivateKey encKey = readSM2PrivateKeyPemFile(encKeyFile);
            X509Certificate[] encCerts = loadCertificatesFromPem(encCertFile);
            keyStore.setKeyEntry(encAlias, encKey, emptyPassword, encCerts);
            log.debug("Loaded encryption certificate: alias={}, subject={}, keyType={}",
                encAlias, encCerts[0].getSubjectX500Principal(), encKey.getAlgorithm());

            // 使用 TlcpKeyManagerImpl 处理 TLCP 双证书
            TlcpKeyManagerImpl tlcpKm = new TlcpKeyManagerImpl(keyStore, emptyPassword);
            // The in-memory store and its empty password go to TlcpKeyManagerImpl the same way the
            // file-based store does in createKeyManagersFromStore.
            tlcpKm.setTlcpSignAlias(signAlias);
            tlcpKm.setTlcpEncAlias(encAlias);
            log.debug("Created TlcpKeyManagerImpl with signAlias={}, encAlias={}", signAlias, encAlias);

            KeyManager[] keyManagers = {tlcpKm};

            // Cache certificates
            cacheCertificates();

            // Caching ran after both entries were added, so in PEM mode getCertificates returns
            // the sign and enc certificates.
            return keyManagers;
        }

        /**
         * 从 PEM 文件读取 SM2 私钥并返回 PrivateKey。
         *
         * 使用 BC 解析 PEM，再将 PKCS#8 编码包装为 PrivateKey。
         */
        private PrivateKey readSM2PrivateKeyPemFile(File file) throws Exception {
            // Reads the whole file as text with the platform default charset and joins the lines
            // with newlines before parsing.
            log.debug("Loading private key from: {}", file.getAbsolutePath());

            String pemContent;
            try (BufferedReader fileReader = new BufferedReader(new FileReader(file))) {
                pemContent = fileReader
                    .lines()
                    .collect(Collectors.joining("\n"));
            }

            Object parsed;
            try (java.io.Reader reader = new java.io.StringReader(pemContent);
                 PEMParser pemParser = new PEMParser(reader)) {
                // Only the first PEM object in the file is read; an empty file yields null, which
                // the type check below rejects.
                parsed = pemParser.readObject();
            }

            log.debug("Parsed PEM object type: {}", parsed != null ? parsed.getClass().getName() : "null");

            PrivateKeyInfo pki;
            // A traditional EC key block parses to a PEMKeyPair and a PKCS#8 block to
            // PrivateKeyInfo; any other object, such as an encrypted key, raises
            // InvalidKeyException.
            if (parsed instanceof PEMKeyPair) {
                pki = ((PEMKeyPair) parsed).getPrivateKeyInfo();
            } else if (parsed instanceof PrivateKeyInfo) {
                pki = (PrivateKeyInfo) parsed;
            } else {
                throw new InvalidKeyException("Unsupported PEM object type: " +
                    (parsed != null ? parsed.getClass().getName() : "null"));
            }

            // This is the DER encoding of the PKCS#8 structure, curve parameters included.
            byte[] encoded = pki.getEncoded();

            // Wrap PKCS8 DER in a PrivateKey implementation
            PrivateKey privateKey = new EncodedPkcs8PrivateKey("EC", encoded);
            // The algorithm is reported as "EC" for every key, whatever curve the encoded data
            // names.
            log.debug("Loaded private key: algorithm={}, class={}, encodedLen={}",
                privateKey.getAlgorithm(), privateKey.getClass().getName(), encoded.length);

            return privateKey;
        }

        /**
         * A minimal PrivateKey that only carries PKCS#8 bytes, without parsing or checking them.
         * Both the constructor and getEncoded copy the array, so neither the caller's input nor a
         * returned array can change the stored key.
         */
        private static final class EncodedPkcs8PrivateKey implements PrivateKey {
            private static final long serialVersionUID = 1L;

            private final String algorithm;
            private final byte[] encoded;

            private EncodedPkcs8PrivateKey(String algorithm, byte[] encoded) {
                this.algorithm = algorithm;
                this.encoded = encoded.clone();
            }

            @Override
            public String getAlgorithm() {
                return algorithm;
            }

            @Override
            public String getFormat() {
                // The format is fixed to match the PKCS#8 DER that readSM2PrivateKeyPemFile passes
                // in.
                return "PKCS#8";
            }

            @Override
            public byte[] getEncoded() {
                return encoded.clone();
            }
        }

        /**
         * Load X509Certificate from PEM file using the Tongsuo API
         */
        private X509Certificate[] loadCertificatesFromPem(File file) throws Exception {
            // Parses the file with TongsuoX509Certificate and returns a one-element array, so the
            // chain stored under each alias holds just this certificate.
            log.debug("Loading certificate from: {}", file.getAbsolutePath());

            try (FileInputStream fis = new FileInputStream(file)) {
                X509Certificate cert = TongsuoX509Certificate.fromX509PemInputStream(fis);
                log.debug("Loaded certificate: subject={}, issuer={}, sigAlg={}",
                    cert.getSubjectX500Principal(), cert.getIssuerX500Principal(), cert.getSigAlgName());
                return new X509Certificate[]{cert};
            }
        }

        /**
         * 缓存证书
         */
        private void cacheCertificates() throws Exception {
            // With no keystore loaded, certificates stays null and getCertificates returns an
            // empty array.
            if (keyStore == null) {
                return;
            }

            List<X509Certificate> certs = new ArrayList<>();
            // Walks the aliases in the keystore's own order. Certificate entries and key entries
            // both contribute one certificate each; for a key entry, KeyStore.getCertificate
            // returns the first certificate of its chain.
            for (java.util.Enumeration<String> aliases = keyStore.aliases(); aliases.hasMoreElements(); ) {
                String alias = aliases.nextElement();
                if (keyStore.isCertificateEntry(alias)) {
                    certs.add((X509Certificate) keyStore.getCertificate(alias));
                } else if (keyStore.isKeyEntry(alias)) {
                    certs.add((X509Certificate) keyStore.getCertificate(alias));
                }
            }
            // The result is one certificate per alias, not an ordered chain.
            certificates = certs.toArray(new X509Certificate[0]);
        }

        /**
         * 获取证书链
         */
        X509Certificate[] getCertificates() {
            // Returns a copy so that callers cannot change the loader's array.
            return certificates != null ? certificates.clone() : new X509Certificate[0];
        }

        /**
         * 创建 TrustManager 数组
         * 优先使用 PEM CA 证书文件，回退到 keystore truststore
         */
        TrustManager[] createTrustManagers() throws Exception {
            // If PEM CA certificate is explicitly configured, use it
            if (trustedCACertificatePath != null) {
                // When trusted_ca_certificate is set, the truststore settings are ignored. A
                // missing CA file throws instead of falling back to the truststore.
                File caCertFile = resolveFilePath(trustedCACertificatePath);
                if (caCertFile.exists()) {
                    log.debug("Loading truststore from PEM CA certificate: {}", caCertFile.getAbsolutePath());
                    return createTrustManagersFromPem(caCertFile);
                }
                throw new FileNotFoundException("PEM CA certificate file not found: " + caCertFile.getAbsolutePath());
            }

            // Fall back to keystore truststore
            if (trustStorePath != null) {
                // A missing truststore file fails fast with its absolute path.
                File trustStoreFile = resolveFilePath(trustStorePath);
                if (!trustStoreFile.exists()) {
                    throw new FileNotFoundException("Truststore file not found: " + trustStoreFile.getAbsolutePath());
                }
                // The truststore reuses the keystore type setting and is opened through
                // BouncyCastle, exactly like the keystore.
                KeyStore trustStore = KeyStore.getInstance(keyStoreType, "BC");
                try (FileInputStream fis = new FileInputStream(trustStoreFile)) {
                    trustStore.load(fis, trustStorePassword);
                }

                // The default TrustManagerFactory algorithm is requested from the Tongsuo provider
                // only; if that provider lacks it, getInstance throws and init fails.
                TrustManagerFactory tmf = TrustManagerFactory.getInstance(
                    TrustManagerFactory.getDefaultAlgorithm(),
                    PROVIDER_NAME);
                tmf.init(trustStore);
                return tmf.getTrustManagers();
            }

            // Neither PEM trustedCACertificate nor keystore truststore configured
            throw new IllegalStateException(
                "No truststore configured. For TLCP, either configure tlcp.trusted_ca_certificate (PEM) " +
                "or truststore_filepath (PKCS12)");
        }

        TrustManager[] createTrustManagersFromPem(File caCertFile) throws Exception {
            // The file must yield at least one certificate; an empty list throws instead of
            // producing a trust manager that has no anchors.
            List<X509Certificate> certs = loadAllTongsuoCertsFromPem(caCertFile);
            if (certs.isEmpty()) {
                throw new IllegalStateException("No certificates found in PEM file: " + caCertFile.getAbsolutePath());
            }
            // Sm2TrustManager verifies SM2 certificates against the loaded CA certificates
            return new TrustManager[]{ new Sm2TrustManager(certs) };
        }

        /**
         * DOTALL lets the lazy ".*?" span line breaks, so each BEGIN/END pair is matched
         * separately and group 1 holds just the base64 body.
         */
        private static final Pattern CERT_PATTERN = Pattern
            .compile("-----BEGIN CERTIFICATE-----\\s*(.*?)\\s*-----END CERTIFICATE-----", Pattern.DOTALL);

        private List<X509Certificate> loadAllTongsuoCertsFromPem(File file) throws Exception {
            // Reads the whole file as US-ASCII, the character set of PEM armor.
            String pem = Files.readString(file.toPath(), StandardCharsets.US_ASCII);
            Matcher m = CERT_PATTERN.matcher(pem);
            List<X509Certificate> certs = new ArrayList<>();
            while (m.find()) {
                // Rebuilds each block with standard delimiters and a trimmed body, so comments or
                // text between blocks never reach the parser. For example, a file with two
                // certificates and notes between them yields two blocks.
                String block = "-----BEGIN CERTIFICATE-----\n" +
                               m.group(1).trim() +
                               "\n-----END CERTIFICATE-----\n";
                try (InputStream in = new ByteArrayInputStream(block.getBytes(StandardCharsets.US_ASCII))) {
                    X509Certificate cert = TongsuoX509Certificate.fromX509PemInputStream(in);
                    // Null results from the parser are skipped, so only parsed certificates are
                    // returned.
                    if (cert != null) {
                        certs.add(cert);
                    }
                }
            }
            return certs;
        }

        private static final class InMemoryKeyStore extends KeyStore {
            InMemoryKeyStore(KeyStoreSpi spi) {
                // Wraps the given SPI in a KeyStore with no provider and the type name "InMemory".
                super(spi, null, "InMemory");
            }
        }

        private static final class InMemoryKeyStoreSpi extends KeyStoreSpi {
            private final Map<String, Certificate> certs;

            /**
             * Gives certificates the aliases "ca-0", "ca-1" and so on in list order; the
             * LinkedHashMap keeps that order for engineAliases.
             */
            InMemoryKeyStoreSpi(List<? extends Certificate> certList) {
                Map<String, Certificate> map = new LinkedHashMap<>();
                int idx = 0;
                for (Certificate cert : certList) {
                    map.put("ca-" + idx, cert);
                    idx++;
                }
                this.certs = map;
            }

            @Override
            public Enumeration<String> engineAliases() {
                return Collections.enumeration(certs.keySet());
            }

            @Override
            public boolean engineContainsAlias(String alias) {
                return certs.containsKey(alias);
            }

            @Override
            public Certificate engineGetCertificate(String alias) {
                return certs.get(alias);
            }

            @Override
            public String engineGetCertificateAlias(Certificate cert) {
                // A linear scan that returns the first alias whose certificate is equal to the
                // argument, or null if none matches.
                for (Map.Entry<String, Certificate> e : certs.entrySet()) {
                    if (e.getValue().equals(cert)) {
                        return e.getKey();
                    }
                }
                return null;
            }

            @Override
            public int engineSize() {
                return certs.size();
            }

            @Override
            public boolean engineIsCertificateEntry(String alias) {
                // Every alias is a certificate entry and none is a key entry, so the store holds
                // no private keys.
                return certs.containsKey(alias);
            }

            @Override
            public boolean engineIsKeyEntry(String alias) {
                return false;
            }

            @Override
            public java.security.cert.Certificate[] engineGetCertificateChain(String alias) {
                // No alias has a chain or a key, so both lookups always return null.
                return null;
            }

            @Override
            public java.security.Key engineGetKey(String alias, char[] password) {
                return null;
            }

            @Override
            public java.util.Date engineGetCreationDate(String alias) {
                // Every alias reports the same fixed creation time, the epoch.
                return new java.util.Date(0);
            }

            @Override
            public void engineSetKeyEntry(String alias, java.security.Key key, char[] password,
                                          java.security.cert.Certificate[] chain) {
                // All mutators throw, so the contents are fixed when the SPI is constructed.
                throw new UnsupportedOperationException();
            }

            @Override
            public void engineSetKeyEntry(String alias, byte[] key, java.security.cert.Certificate[] chain) {
                throw new UnsupportedOperationException();
            }

            @Override
            public void engineSetCertificateEntry(String alias, java.security.cert.Certificate cert) {
                throw new UnsupportedOperationException();
            }

            @Override
            public void engineDeleteEntry(String alias) {
                throw new UnsupportedOperationException();
            }

            /**
             * Loading ignores both the stream and the password, because the certificates are
             * supplied through the constructor.
             */
            @Override
            public void engineLoad(InputStream stream, char[] password) {
                // no-op
            }

            @Override
            public void engineStore(java.io.OutputStream stream, char[] password) {
                throw new UnsupportedOperationException();
            }
        }
    }
}
