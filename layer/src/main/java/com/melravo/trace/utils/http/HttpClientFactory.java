/*
 * Creates HTTP clients backed by HttpURLConnection, each bound to one URL. When asked,
 * createHttpClient builds a TLS socket factory whose trust manager accepts every chain, and post
 * applies it, together with a host name verifier accepting every name, only when the opened
 * connection is HTTPS. Each post opens a new connection, sets the method and headers, writes the
 * body as UTF-8 and wraps the connection in a Response, which reads the status code at once; the
 * caller must close that Response.
 */
package com.melravo.trace.utils.http;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.cert.X509Certificate;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * Creates {@link HttpClient}s.
 */
public final class HttpClientFactory {

    private HttpClientFactory() {
    }

    /**
     * Creates a client for the given URL.
     *
     * @param url                  the URL to send requests to
     * @param trustAllCertificates whether an HTTPS server is trusted whatever its certificate and host name are
     * @return the client
     */
    public static HttpClient createHttpClient(String url, boolean trustAllCertificates) {
        // A new SSL context and socket factory are made for each client when the flag is set;
        // otherwise null tells post to keep the connection's default.
        return new UrlConnectionHttpClient(url, trustAllCertificates ? trustAllSocketFactory() : null);
    }

    private static SSLSocketFactory trustAllSocketFactory() {
        TrustManager trustAll = new X509TrustManager() {
            @Override
            public void checkClientTrusted(X509Certificate[] chain, String authType) {
            }

            @Override
            public void checkServerTrusted(X509Certificate[] chain, String authType) {
            }

            @Override
            public X509Certificate[] getAcceptedIssuers() {
                // An empty array means no issuer is advertised to the peer.
                return new X509Certificate[0];
            }
        };
        try {
            SSLContext sslContext = SSLContext.getInstance("TLS");
            sslContext.init(null, new TrustManager[] {trustAll}, null);
            return sslContext.getSocketFactory();
        } catch (GeneralSecurityException e) {
            // Failures building the TLS context are rethrown unchecked, so createHttpClient
            // declares no checked exception.
            throw new IllegalStateException("Unable to create SSL context trusting all certificates", e);
        }
    }

    private static class UrlConnectionHttpClient implements HttpClient {

        private final String url;
        private final SSLSocketFactory trustAllSocketFactory;

        private UrlConnectionHttpClient(String url, SSLSocketFactory trustAllSocketFactory) {
            this.url = url;
            this.trustAllSocketFactory = trustAllSocketFactory;
        }

        @Override
        public String url() {
            return url;
        }

        @Override
        public Response post(String body, Map<String, String> headers) throws IOException {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            // The instanceof check leaves plain HTTP URLs untouched even when the flag was set.
            if (trustAllSocketFactory != null && connection instanceof HttpsURLConnection) {
                ((HttpsURLConnection) connection).setSSLSocketFactory(trustAllSocketFactory);
                ((HttpsURLConnection) connection).setHostnameVerifier((hostname, session) -> true);
            }
            connection.setRequestMethod("POST");
            // Needed before getOutputStream, which otherwise throws for a connection not set up
            // for output.
            connection.setDoOutput(true);
            // Headers must be set before the body is written, since they cannot change once the
            // request is sent; a null headers map throws NullPointerException.
            for (Map.Entry<String, String> header : headers.entrySet()) {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
            try (OutputStream outputStream = connection.getOutputStream()) {
                // try-with-resources closes the stream, which completes the request body before
                // the response is read.
                outputStream.write(body.getBytes(StandardCharsets.UTF_8));
            }
            // The Response constructor calls getResponseCode, so an IOException from reading the
            // response surfaces from this call.
            return new Response(connection);
        }
    }
}
