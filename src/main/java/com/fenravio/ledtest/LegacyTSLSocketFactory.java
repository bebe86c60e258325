/*
 * Wraps the socket factory of a TLS SSLContext and sends each socket from its five createSocket
 * overloads through enableTLS, which sets the socket's enabled protocols to TLSv1.1 and TLSv1.2.
 * The cipher-suite queries go straight to the wrapped factory. The context is built once in the
 * constructor, so every socket made here comes from that one context.
 */
package com.fenravio.ledtest;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * Socket factory for API 16-19, where TLS 1.1 and 1.2 are supported but off by default: every
 * socket it creates has both enabled.
 */
public class LegacyTSLSocketFactory extends SSLSocketFactory {

    /**
     * Delegate that makes the sockets; it is set once in the constructor and never replaced.
     */
    private final SSLSocketFactory factory;

    public LegacyTSLSocketFactory() throws KeyManagementException, NoSuchAlgorithmException {
        SSLContext context = SSLContext.getInstance("TLS");
        // Null key managers, trust managers and random source make JSSE use the platform defaults
        // for each.
        context.init(null, null, null);
        factory = context.getSocketFactory();
    }

    private Socket enableTLS(Socket socket) {
        // Plain sockets pass through untouched. setEnabledProtocols replaces the whole list, so
        // any older protocol enabled by default is switched off, and it throws
        // IllegalArgumentException if the platform supports neither name.
        if (socket instanceof SSLSocket) {
            ((SSLSocket) socket).setEnabledProtocols(new String[] {"TLSv1.1", "TLSv1.2"});
        }
        return socket;
    }

    @Override
    public String[] getDefaultCipherSuites() {
        return factory.getDefaultCipherSuites();
    }

    @Override
    public String[] getSupportedCipherSuites() {
        return factory.getSupportedCipherSuites();
    }

    @Override
    public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
        // Layers TLS over the already connected socket s; autoClose decides whether closing the
        // result also closes s.
        return enableTLS(factory.createSocket(s, host, port, autoClose));
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException {
        return enableTLS(factory.createSocket(host, port));
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
        return enableTLS(factory.createSocket(host, port, localHost, localPort));
    }

    @Override
    public Socket createSocket(InetAddress host, int port) throws IOException {
        return enableTLS(factory.createSocket(host, port));
    }

    @Override
    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
        return enableTLS(factory.createSocket(address, port, localAddress, localPort));
    }
}
