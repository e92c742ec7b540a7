/*
 * Builds a TLS socket factory that trusts one remote certificate. initRemoteCertificate fetches
 * the certificate text, loads it into an empty in-memory key store and derives an SSLContext from
 * it; getSslSocketFactory then hands the result to any thread through a volatile field, and
 * returns null until the first init succeeds.
 */
package com.ioik.network.https;

import android.text.TextUtils;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import unnamed.NetworkServiceLocator;

/**
 * HTTPS 证书管理：下载设置 https.certificate.url 的 PEM 证书，生成信任它的 SSLSocketFactory
 */
public class HttpsManager {

    private static final HttpsManager INSTANCE = new HttpsManager();

    private volatile SSLSocketFactory sslSocketFactory;

    public static HttpsManager getInstance() {
        return INSTANCE;
    }

    /**
     * 未设置地址、下载失败或证书无效时抛出异常
     */
    public void initRemoteCertificate() throws Exception {
        final String url = NetworkServiceLocator.getSetting("https.certificate.url");
        if (TextUtils.isEmpty(url)) {
            throw new IllegalStateException("https.certificate.url is not set");
        }
        final byte[] pem = NetworkServiceLocator.httpGet(url, null).getBytes(StandardCharsets.UTF_8);
        final Certificate certificate = CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(pem));
        final KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
        // Loading with a null stream creates an empty store; without this call setCertificateEntry
        // throws because the store is not initialized.
        keyStore.load(null, null);
        keyStore.setCertificateEntry("remote", certificate);
        final TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trustManagerFactory.init(keyStore);
        final SSLContext sslContext = SSLContext.getInstance("TLS");
        sslContext.init(null, trustManagerFactory.getTrustManagers(), null);
        // Assigned last, so a failure at any earlier step leaves the previous factory in place.
        sslSocketFactory = sslContext.getSocketFactory();
    }

    public SSLSocketFactory getSslSocketFactory() {
        return sslSocketFactory;
    }
}
