/*
 * Validates TLS peer certificate chains against a fixed set of trusted certificates, using
 * Conscrypt's native certificate and key objects so that SM2 signatures can be checked. The
 * constructor turns each trusted certificate into an Anchor holding a native public key and
 * indexes the anchors by subject name. Every check method funnels into verifyChain, which walks
 * upward from the leaf. At each step it first looks for an anchor whose key verifies the current
 * signature, and otherwise takes an unused CA certificate from the supplied chain that does. Once
 * an anchor is reached, the validity dates of every certificate on the path and of the anchor are
 * checked.
 */
package org.conscrypt;

import java.net.Socket;
import java.security.PublicKey;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.SSLEngine;
import javax.net.ssl.X509ExtendedTrustManager;
import javax.security.auth.x500.X500Principal;

/**
 * X509TrustManager that only trusts explicitly provided SM2 certificates.
 * This class validates chains using Conscrypt's native X509 primitives.
 */
public final class Sm2TrustManager extends X509ExtendedTrustManager {
  /**
   * A list is kept per subject because several trusted certificates may share a subject name with
   * different keys. Lookups then try each of them in turn.
   */
  private final Map<X500Principal, List<Anchor>> anchorsBySubject;
  /**
   * Built once in the constructor. getAcceptedIssuers hands out a copy, so callers cannot change
   * this array.
   */
  private final X509Certificate[] acceptedIssuers;

  public Sm2TrustManager(List<X509Certificate> trustedCertificates) throws CertificateException {
    if (trustedCertificates == null || trustedCertificates.isEmpty()) {
      throw new CertificateException("No trusted certificates provided");
    }
    List<Anchor> anchors = new ArrayList<>(trustedCertificates.size());
    for (X509Certificate certificate : trustedCertificates) {
      OpenSSLX509Certificate openSslCert = toOpenSSL(certificate);
      PublicKey nativeKey = toOpenSSLPublicKey(openSslCert);
      // A null result means no native key could be extracted. In that case the certificate's
      // standard public key is used, so every trusted anchor carries some key.
      if (nativeKey == null) {
        nativeKey = openSslCert.getPublicKey();
      }
      anchors.add(new Anchor(openSslCert, nativeKey));
    }
    anchorsBySubject = indexAnchors(anchors);
    this.acceptedIssuers = anchors.stream().map(anchor -> anchor.cert).toArray(X509Certificate[]::new);
  }

  /**
   * All six check variants ignore the socket, the engine and the client or server role, and apply
   * the same verification.
   */
  @Override
  public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
    verifyChain(chain, authType);
  }

  @Override
  public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
    verifyChain(chain, authType);
  }

  @Override
  public void checkClientTrusted(X509Certificate[] chain, String authType, Socket socket) throws CertificateException {
    verifyChain(chain, authType);
  }

  @Override
  public void checkServerTrusted(X509Certificate[] chain, String authType, Socket socket) throws CertificateException {
    verifyChain(chain, authType);
  }

  @Override
  public void checkClientTrusted(X509Certificate[] chain, String authType, SSLEngine engine) throws CertificateException {
    verifyChain(chain, authType);
  }

  @Override
  public void checkServerTrusted(X509Certificate[] chain, String authType, SSLEngine engine) throws CertificateException {
    verifyChain(chain, authType);
  }

  @Override
  public X509Certificate[] getAcceptedIssuers() {
    return acceptedIssuers.clone();
  }

  /**
   * Returns normally only when the leaf chains up to an anchor and every certificate on that path
   * is currently valid; otherwise it throws. authType must be non-empty but is not otherwise used.
   */
  private void verifyChain(X509Certificate[] chain, String authType) throws CertificateException {
    if (chain == null || chain.length == 0) {
      throw new CertificateException("empty certificate chain");
    }
    if (authType == null || authType.isEmpty()) {
      throw new CertificateException("empty authType");
    }

    // Every supplied certificate is converted up front. A conversion failure therefore rejects the
    // whole chain, even for a certificate that would never be on the path.
    List<OpenSSLX509Certificate> provided = new ArrayList<>(chain.length);
    for (X509Certificate cert : chain) {
      provided.add(toOpenSSL(cert));
    }
    // The first element is taken as the leaf. The order of the remaining elements does not matter,
    // because issuers are searched by name and signature.
    OpenSSLX509Certificate target = provided.get(0);

    List<OpenSSLX509Certificate> untrustedChain = new ArrayList<>();
    // Marks certificates already on the path so that findIssuerInProvided never reuses one. This
    // stops cycles, such as two certificates naming each other as issuer, and limits the walk to
    // the chain length.
    Set<OpenSSLX509Certificate> untrustedLookup = new HashSet<>();
    untrustedChain.add(target);
    untrustedLookup.add(target);

    Anchor anchor = null;
    // Anchors are tried before chain certificates at each step, so the path ends at the first
    // certificate signed by a trusted one. For a chain of leaf, then intermediate, then anchor,
    // the loop stops on its second pass.
    for (OpenSSLX509Certificate current = target;;) {
      anchor = findAnchorByIssuerAndSignature(current);
      if (anchor != null) {
        break;
      }
      OpenSSLX509Certificate issuer = findIssuerInProvided(current, provided, untrustedLookup);
      if (issuer == null) {
        throw new CertificateException("Trust anchor for certification path not found.");
      }
      // getBasicConstraints returns -1 for a certificate that is not a CA, so only CA certificates
      // may act as intermediates. Anchors themselves are not held to this check.
      if (issuer.getBasicConstraints() < 0) {
        throw new CertificateException("Issuer is not a CA: " + issuer.getSubjectX500Principal());
      }
      untrustedChain.add(issuer);
      untrustedLookup.add(issuer);
      current = issuer;
    }

    // Validate chain time.
    for (OpenSSLX509Certificate cert : untrustedChain) {
      cert.checkValidity();
    }
    anchor.cert.checkValidity();
  }

  /**
   * Returns the first anchor whose subject equals the certificate's issuer and whose key verifies
   * its signature, or null if there is none. A matching name alone is not enough.
   */
  private Anchor findAnchorByIssuerAndSignature(OpenSSLX509Certificate cert) {
    X500Principal issuer = cert.getIssuerX500Principal();
    List<Anchor> candidates = anchorsBySubject.get(issuer);
    if (candidates == null) {
      return null;
    }
    for (Anchor anchor : candidates) {
      if (verifyIssuedBy(cert, anchor)) {
        return anchor;
      }
    }
    return null;
  }

  private OpenSSLX509Certificate findIssuerInProvided(OpenSSLX509Certificate cert,
                                                      List<OpenSSLX509Certificate> chain,
                                                      Set<OpenSSLX509Certificate> used) {
    X500Principal issuer = cert.getIssuerX500Principal();
    for (OpenSSLX509Certificate candidate : chain) {
      if (used.contains(candidate)) {
        continue;
      }
      if (!issuer.equals(candidate.getSubjectX500Principal())) {
        continue;
      }
      try {
        // toOpenSSLPublicKey may return null or throw. A null key makes verifyIssuedBy fall back
        // to the candidate's own key, and a throw just skips the candidate.
        Anchor candidateAnchor = new Anchor(candidate, toOpenSSLPublicKey(candidate));
        if (verifyIssuedBy(cert, candidateAnchor)) {
          return candidate;
        }
      } catch (CertificateException ignored) {
        // Candidate cannot be used as an issuer.
      }
    }
    return null;
  }

  /**
   * Tries the native key first. If that key is absent or verification throws, it retries with the
   * certificate's standard public key. It returns true only when one of the two verifies, and
   * never throws.
   */
  private boolean verifyIssuedBy(OpenSSLX509Certificate cert, Anchor issuer) {
    if (issuer == null || issuer.cert == null) {
      return false;
    }
    try {
      if (issuer.publicKey != null) {
        cert.verify(issuer.publicKey);
        return true;
      }
    } catch (Exception e) {
      // Fall back to the certificate's own public key below.
    }
    try {
      cert.verify(issuer.cert.getPublicKey());
      return true;
    } catch (Exception ignored) {
      return false;
    }
  }

  private static Map<X500Principal, List<Anchor>> indexAnchors(List<Anchor> anchors) {
    Map<X500Principal, List<Anchor>> map = new HashMap<>();
    for (Anchor anchor : anchors) {
      map.computeIfAbsent(anchor.cert.getSubjectX500Principal(), key -> new ArrayList<>())
         .add(anchor);
    }
    return map;
  }

  /**
   * Certificates already in Conscrypt's native form are reused as they are; any other certificate
   * is rebuilt from its DER encoding.
   */
  private static OpenSSLX509Certificate toOpenSSL(X509Certificate cert) throws CertificateException {
    if (cert instanceof OpenSSLX509Certificate) {
      return (OpenSSLX509Certificate) cert;
    }
    try {
      return OpenSSLX509Certificate.fromX509Der(cert.getEncoded());
    } catch (CertificateEncodingException e) {
      throw new CertificateException("Unable to encode certificate", e);
    }
  }

  private static PublicKey toOpenSSLPublicKey(OpenSSLX509Certificate cert) throws CertificateException {
    try {
      // A zero native handle means no key could be extracted. This is reported as null so that
      // callers can fall back to the standard key.
      long pkeyCtx = NativeCrypto.X509_get_pubkey(cert.getContext(), cert);
      if (pkeyCtx == 0) {
        return null;
      }
      OpenSSLKey key = new OpenSSLKey(pkeyCtx);
      PublicKey fallback = cert.getPublicKey();
      byte[] encoded = fallback != null ? fallback.getEncoded() : null;
      // The wrapper carries the native key handle while reporting the algorithm and encoding of
      // the standard key. When that key is null, the algorithm defaults to SM2 and the encoding is
      // null.
      return new OpenSSLKeyWrapperPublicKey(key, fallback != null ? fallback.getAlgorithm() : "SM2", encoded);
    } catch (Exception e) {
      throw new CertificateException("Unable to load public key", e);
    }
  }

  /**
   * Pairs a certificate with the key used to check signatures it made. The key may be null for
   * chain candidates, and then verifyIssuedBy uses the certificate's own key.
   */
  private static final class Anchor {
    final OpenSSLX509Certificate cert;
    final PublicKey publicKey;

    Anchor(OpenSSLX509Certificate cert, PublicKey publicKey) {
      this.cert = cert;
      this.publicKey = publicKey;
    }
  }

  /**
   * Exposes a native key handle through the PublicKey interface. The format is always reported as
   * X.509, and getEncoded returns the stored array itself, which may be null.
   */
  private static final class OpenSSLKeyWrapperPublicKey implements PublicKey, OpenSSLKeyHolder {
    private static final long serialVersionUID = 1L;
    private final OpenSSLKey key;
    private final String algorithm;
    private final byte[] encoded;

    OpenSSLKeyWrapperPublicKey(OpenSSLKey key, String algorithm, byte[] encoded) {
      this.key = key;
      this.algorithm = algorithm;
      this.encoded = encoded;
    }

    @Override
    public OpenSSLKey getOpenSSLKey() {
      return key;
    }

    @Override
    public String getAlgorithm() {
      return algorithm;
    }

    @Override
    public String getFormat() {
      return "X.509";
    }

    @Override
    public byte[] getEncoded() {
      return encoded;
    }
  }
}
