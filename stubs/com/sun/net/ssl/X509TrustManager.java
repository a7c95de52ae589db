/*
 * Stand-in for the trust manager interface of the old JSSE, which left the
 * JDK long ago and which no package serves. It declares the methods that
 * CertificateTrustManager has, and bridges them to javax.net.ssl, so that
 * today's JSSE asks isClientTrusted / isServerTrusted for its decision.
 */
package com.sun.net.ssl;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

public interface X509TrustManager extends javax.net.ssl.X509TrustManager {
    boolean isClientTrusted(X509Certificate[] chain);

    boolean isServerTrusted(X509Certificate[] chain);

    X509Certificate[] getAcceptedIssuers();

    default void checkClientTrusted(X509Certificate[] chain, String authType)
            throws CertificateException {
        if (!isClientTrusted(chain)) {
            throw new CertificateException("Client certificate is not trusted");
        }
    }

    default void checkServerTrusted(X509Certificate[] chain, String authType)
            throws CertificateException {
        if (!isServerTrusted(chain)) {
            throw new CertificateException("Server certificate is not trusted");
        }
    }
}
