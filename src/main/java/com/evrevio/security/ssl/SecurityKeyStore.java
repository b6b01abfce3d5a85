/*
 * The TLS side of the plugin as the rest of it sees it: engines for the HTTP and transport layers,
 * the provider names behind them and the certificates they serve. TongsuoSecurityKeyStore is the
 * implementation the plugin creates.
 */
package com.evrevio.security.ssl;

import java.security.cert.X509Certificate;

import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLException;

public interface SecurityKeyStore {

    void initHttpSSLConfig();

    void initTransportSSLConfig();

    SSLEngine createHTTPSSLEngine() throws SSLException;

    SSLEngine createServerTransportSSLEngine() throws SSLException;

    SSLEngine createClientTransportSSLEngine(String peerHost, int peerPort) throws SSLException;

    String getHTTPProviderName();

    String getTransportServerProviderName();

    String getTransportClientProviderName();

    X509Certificate[] getTransportCerts();

    X509Certificate[] getHttpCerts();

    String getSubjectAlternativeNames(X509Certificate cert);
}
