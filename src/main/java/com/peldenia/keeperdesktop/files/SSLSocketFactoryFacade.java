/*
 * Wraps another SSLSocketFactory and passes each method it overrides straight to that factory with
 * the same arguments. It returns that factory's result and lets its IOException through, so the
 * cipher suites and sockets come from the wrapped factory.
 */
package com.peldenia.keeperdesktop.files;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

import javax.net.ssl.SSLSocketFactory;

/**
 * An SSLSocketFactory that hands every call to the factory it wraps.
 */
public class SSLSocketFactoryFacade extends SSLSocketFactory {

    /**
     * Set once by the constructor and used by every override; the class keeps no other state.
     */
    private final SSLSocketFactory delegate;

    public SSLSocketFactoryFacade(SSLSocketFactory delegate) {
        this.delegate = delegate;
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
    public Socket createSocket() throws IOException {
        return delegate.createSocket();
    }

    @Override
    public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
        // Layers TLS over a socket that is already connected; under the standard SSLSocketFactory
        // contract, autoClose decides whether closing the returned socket also closes the given
        // one.
        return delegate.createSocket(socket, host, port, autoClose);
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException {
        return delegate.createSocket(host, port);
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
        return delegate.createSocket(host, port, localHost, localPort);
    }

    @Override
    public Socket createSocket(InetAddress host, int port) throws IOException {
        return delegate.createSocket(host, port);
    }

    @Override
    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
        return delegate.createSocket(address, port, localAddress, localPort);
    }
}
