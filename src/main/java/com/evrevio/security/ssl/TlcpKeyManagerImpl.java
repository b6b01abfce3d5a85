/*
 * Key manager over a key store that holds the two TLCP entries, sign and enc. TLS 1.3 authenticates
 * each side with one certificate, so every choose* method answers the sign alias, whatever key type
 * or issuers the provider asks for; the enc entry is only listed among the aliases.
 */
package com.evrevio.security.ssl;

import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyStore;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Arrays;

import javax.net.ssl.SSLEngine;
import javax.net.ssl.X509ExtendedKeyManager;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class TlcpKeyManagerImpl extends X509ExtendedKeyManager {

    private static final Logger log = LogManager.getLogger(TlcpKeyManagerImpl.class);

    private final KeyStore keyStore;
    private final char[] password;
    private String signAlias;
    private String encAlias;

    public TlcpKeyManagerImpl(final KeyStore keyStore, final char[] password) {
        this.keyStore = keyStore;
        this.password = password;
    }

    public void setTlcpSignAlias(final String signAlias) {
        this.signAlias = signAlias;
    }

    public void setTlcpEncAlias(final String encAlias) {
        this.encAlias = encAlias;
    }

    @Override
    public String chooseClientAlias(final String[] keyTypes, final Principal[] issuers, final Socket socket) {
        return signAliasIfKey();
    }

    @Override
    public String chooseServerAlias(final String keyType, final Principal[] issuers, final Socket socket) {
        return signAliasIfKey();
    }

    @Override
    public String chooseEngineClientAlias(final String[] keyTypes, final Principal[] issuers, final SSLEngine engine) {
        return signAliasIfKey();
    }

    @Override
    public String chooseEngineServerAlias(final String keyType, final Principal[] issuers, final SSLEngine engine) {
        return signAliasIfKey();
    }

    @Override
    public String[] getClientAliases(final String keyType, final Principal[] issuers) {
        return keyAliases();
    }

    @Override
    public String[] getServerAliases(final String keyType, final Principal[] issuers) {
        return keyAliases();
    }

    @Override
    public X509Certificate[] getCertificateChain(final String alias) {
        try {
            final Certificate[] chain = keyStore.getCertificateChain(alias);
            return chain == null ? null : Arrays.copyOf(chain, chain.length, X509Certificate[].class);
        } catch (GeneralSecurityException e) {
            log.error("Cannot read the certificate chain of alias {}", alias, e);
            return null;
        }
    }

    @Override
    public PrivateKey getPrivateKey(final String alias) {
        try {
            final Key key = keyStore.getKey(alias, password);
            return key instanceof PrivateKey ? (PrivateKey) key : null;
        } catch (GeneralSecurityException e) {
            log.error("Cannot read the private key of alias {}", alias, e);
            return null;
        }
    }

    // null tells the provider that this side has no certificate to offer
    private String signAliasIfKey() {
        return isKeyEntry(signAlias) ? signAlias : null;
    }

    private String[] keyAliases() {
        final String[] aliases = Arrays.stream(new String[] { signAlias, encAlias })
            .filter(this::isKeyEntry)
            .distinct()
            .toArray(String[]::new);
        return aliases.length == 0 ? null : aliases;
    }

    private boolean isKeyEntry(final String alias) {
        try {
            return alias != null && keyStore.isKeyEntry(alias);
        } catch (GeneralSecurityException e) {
            log.error("Cannot read key store entry {}", alias, e);
            return false;
        }
    }
}
