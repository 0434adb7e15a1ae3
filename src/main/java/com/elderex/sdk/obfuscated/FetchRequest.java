/*
 * Holds what one rules fetch needs (the area manager whose rules are fetched, the listener for the
 * answer and its own ApiClient) and leaves sending to subclasses through fetchRules. The nested
 * socket factory wraps the platform's default TLS factory. It passes cipher-suite queries straight
 * through, and every socket it creates goes through one step that narrows the enabled protocols.
 */
package com.elderex.sdk.obfuscated;

import android.content.Context;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * A request fetching an area manager's rules from the SDK's server. Subclasses send it in
 * {@link #fetchRules()}; the answer goes to {@link #listener}.
 */
public abstract class FetchRequest {

    protected final AreaManager rulesManager;
    protected final ServerResponseListener listener;
    protected final ApiClient apiClient;

    public FetchRequest(Context context, AreaManager rulesManager, ServerResponseListener listener) {
        this.rulesManager = rulesManager;
        this.listener = listener;
        // Each request builds its own ApiClient from the context it is given, so requests share no
        // client.
        this.apiClient = new ApiClient(context);
    }

    public abstract void fetchRules();

    /**
     * TLS socket factory for the SDK's HTTPS requests: the platform's own, with TLS 1.2 and later
     * switched on where the device supports them (older Android versions leave them off by
     * default).
     */
    public static class SecureSocketFactory extends SSLSocketFactory {

        private final SSLSocketFactory delegate;

        public SecureSocketFactory() {
            // The default factory is read once, when this object is built, so a default installed
            // later is not picked up.
            delegate = HttpsURLConnection.getDefaultSSLSocketFactory();
        }

        @Override
        public String[] getDefaultCipherSuites() {
            return delegate.getDefaultCipherSuites();
        }

        @Override
        public String[] getSupportedCipherSuites() {
            return delegate.getSupportedCipherSuites();
        }

        @Override
        public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
            // This overload layers TLS over an already connected socket; autoClose decides whether
            // closing the TLS socket also closes the one underneath.
            return enableModernProtocols(delegate.createSocket(socket, host, port, autoClose));
        }

        @Override
        public Socket createSocket(String host, int port) throws IOException {
            return enableModernProtocols(delegate.createSocket(host, port));
        }

        @Override
        public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
            return enableModernProtocols(delegate.createSocket(host, port, localHost, localPort));
        }

        @Override
        public Socket createSocket(InetAddress host, int port) throws IOException {
            return enableModernProtocols(delegate.createSocket(host, port));
        }

        @Override
        public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
            return enableModernProtocols(delegate.createSocket(address, port, localAddress, localPort));
        }

        /**
         * A socket that is not an SSLSocket is returned unchanged. Otherwise the enabled list is
         * replaced by the supported entries named TLSv1.2 or TLSv1.3, so any older protocol is
         * switched off too. For example, supported [TLSv1, TLSv1.1, TLSv1.2] leaves only [TLSv1.2]
         * enabled.
         */
        private static Socket enableModernProtocols(Socket socket) {
            if (socket instanceof SSLSocket) {
                SSLSocket sslSocket = (SSLSocket) socket;
                List<String> protocols = new ArrayList<String>();
                for (String protocol : sslSocket.getSupportedProtocols()) {
                    // Protocol names must match exactly, so a name spelled any other way is not
                    // kept.
                    if (protocol.equals("TLSv1.2") || protocol.equals("TLSv1.3")) protocols.add(protocol);
                }
                // Left as it is when the device supports neither.
                if (!protocols.isEmpty()) sslSocket.setEnabledProtocols(protocols.toArray(new String[0]));
            }
            return socket;
        }
    }
}
