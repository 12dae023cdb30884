/*
 * Supplies the TLS socket factory and hostname verifier that HttpManager installs on its OkHttp
 * client, both backed by platform defaults. getSocketFactory builds an SSLContext from the default
 * trust managers and wraps any failure in a RuntimeException.
 */
package com.jalvovel.quickcheckcicada.handset.utils;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.SecureRandom;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

/**
 * HTTP SSL证书， 使用系统默认的证书和主机名校验
 */
public class SslUtils {
    public static SSLSocketFactory getSocketFactory() {
        SSLSocketFactory ssfFactory;

        try {
            SSLContext ssfContext = SSLContext.getInstance("SSL");
            // Null key managers mean no client certificate is presented; trust decisions come from
            // createDefaultTrustManagers.
            ssfContext.init(null,createDefaultTrustManagers(),new SecureRandom());
            ssfFactory = ssfContext.getSocketFactory();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }

        return ssfFactory;
    }

    public static HostnameVerifier getHostnameVerifier() {
        HostnameVerifier hostnameVerifier = HttpsURLConnection.getDefaultHostnameVerifier();

        return hostnameVerifier;
    }

    private static TrustManager[] createDefaultTrustManagers() throws GeneralSecurityException {
        TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // Passing a null KeyStore makes the factory use the system default trust store.
        factory.init((KeyStore) null);
        TrustManager[] tmArray = factory.getTrustManagers();

        return tmArray;
    }
}
