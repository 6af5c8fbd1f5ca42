/*
 * Wraps a native TLS connection in the javax.net.ssl.SSLSocket API, with the native side holding
 * the connection state behind the ssl handle. Constructors or init store the peer, the local
 * binding and the client credentials. Every public connect variant, and getInputStream,
 * getOutputStream, getSession and getServerCertChain when not yet connected, funnels into
 * commonConnect. commonConnect picks the client credentials: an entry unpacked from PKCS12 in
 * Java, a key-manager alias, or the raw PKCS12 bytes for the native side to unpack. It then calls
 * nativeConnect and, unless errors are suppressed, checks the server chain against the set trust
 * manager or the system defaults. Timeouts set before connecting are kept in a field and handed to
 * nativeConnect; after connecting they go straight to the native side.
 */
package com.elrero.opensslwrapper;

import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.Principal;
import java.security.UnrecoverableEntryException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Enumeration;

import javax.net.ssl.HandshakeCompletedListener;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSessionContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509KeyManager;
import javax.net.ssl.X509TrustManager;

public class SSLSocket extends javax.net.ssl.SSLSocket {

    /**
     * Native handle; finalize treats a nonzero value as native state that still has to be closed.
     */
    protected long ssl;
    public static final String LOG_TAG = "SSLSocket";
    public static final int VERSION = 1;
    /**
     * Shared by every instance and built once in the static block from the system default
     * keystore; validateCert falls back to it only when no trust manager was set.
     */
    private static TrustManagerFactory tmFactory;
    /**
     * connected becomes true only after nativeConnect returns 1 and is cleared by close; closed is
     * one-way once set. tls goes to nativeConnect and picks getProtocol's answer.
     * shouldUnpackPKCS12 chooses between the Java-side and native-side PKCS12 paths.
     */
    boolean closed, connected, debug, hasValidCert, shouldUnpackPKCS12, tls;
    X509KeyManager km;
    X509TrustManager tm;
    InetAddress address;
    byte[] clientCert;
    /**
     * soTimeout is the source of truth only while unconnected; once connected, get and set go to
     * the native side and this field is no longer updated.
     */
    int localPort, port, soTimeout;
    String clientCertPassword;
    /**
     * Passed to nativeConnect as the local host and resolved by getLocalAddress; init replaces it
     * only when a non-null local address is given.
     */
    String localAddr = "localhost";

    KeyStore.PrivateKeyEntry keyStoreEntry;
    InputStream inputStream;
    SSLSocketOutputStream outputStream;
    long sessionCreateTime;

    static {
        // Any failure here escapes the static initializer, so the class fails to initialize and no
        // socket can be created.
        try {
            tmFactory =
                    TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // use system default keystore to validate certificate chains
            tmFactory.init((KeyStore) null);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Leaves address and port unset, so connect(SocketAddress) must be used before any other
     * connect or stream call, since commonConnect reads address.getHostName().
     */
    public SSLSocket(byte[] clientCert, String clientCertPassword, boolean shouldUnpackPKCS12,
            KeyStore.PrivateKeyEntry keystoreEntry) {
        this.clientCert = clientCert;
        this.clientCertPassword = clientCertPassword;
        this.shouldUnpackPKCS12 = shouldUnpackPKCS12;
        this.keyStoreEntry = keystoreEntry;
        closed = false;
    }

    /**
     * nativeConnect returns 1 on success. With dontThrowOnError true, both the connect failure
     * exception and certificate validation are skipped and the result is only reported through the
     * return value. savedSession is passed through untouched.
     */
    private boolean commonConnect(boolean dontThrowOnError, byte[] savedSession) throws IOException {
        if (debug) {
            Log.d(LOG_TAG, "SSLSocket connect called: " + address);
        }

        int connectResult = 0;

        // Java-side path: the PKCS12 bytes are unpacked once and the resulting entry is cached in
        // keyStoreEntry for later connects.
        if (shouldUnpackPKCS12 && clientCert != null) {
            // software keystore built from the PKCS12 client cert
            if (keyStoreEntry == null) {
                keyStoreEntry = createKeyStoreEntry(clientCert, clientCertPassword);
            }
            if (keyStoreEntry != null) {
                try {
                    // The already-extracted certificate and key are sent in encoded form, so
                    // retrieveCertAndKey is false and the native side does not parse PKCS12
                    // itself.
                    final byte[] certBuffer = keyStoreEntry.getCertificate().getEncoded();
                    final byte[] keyBuffer = keyStoreEntry.getPrivateKey().getEncoded();
                    // Uses the host name when it is non-empty, otherwise the IP literal;
                    // InetAddress.getHostName may do a reverse lookup when the address was built
                    // from an IP.
                    connectResult = nativeConnect(this.tls,
                            TextUtils.isEmpty(address.getHostName()) ? address.getHostAddress() :
                                    address.getHostName(),
                            port,
                            localAddr,
                            localPort,
                            false,
                            certBuffer,
                            keyBuffer, soTimeout, dontThrowOnError, savedSession);
                } catch (CertificateEncodingException e) {
                    // Clearing both keyStoreEntry and km makes the check below run the native-side
                    // fallback; for example, with shouldUnpackPKCS12 true, a non-null clientCert
                    // and a null entry, the first clause is true and km is null.
                    keyStoreEntry = null;
                    km = null; // keychain didn't like us, it should be set to null;
                }
            }
        } else {
            // Key-manager path, reached only when shouldUnpackPKCS12 is false or there is no
            // client cert.
            if (km != null) {

                // Asks for an RSA key with no issuer filter, passing this socket as the connection
                // context.
                String alias = km.chooseClientAlias(new String[]{"RSA"}, null, this);
                try {
                    // no RSA client alias: handled as a keychain failure, so the fallback below connects
                    if (alias == null) throw new CertificateEncodingException("no RSA client alias");
                    // Index 0 is the leaf certificate of the chain the key manager returns for the
                    // alias.
                    final byte[] certBuffer = km.getCertificateChain(alias)[0].getEncoded();
                    final byte[] keyBuffer = km.getPrivateKey(alias).getEncoded();
                    connectResult = nativeConnect(tls,
                            TextUtils.isEmpty(address.getHostName()) ? address.getHostAddress() :
                                    address.getHostName(),
                            port,
                            localAddr,
                            localPort,
                            false,
                            certBuffer,
                            keyBuffer, soTimeout, dontThrowOnError, savedSession);
                } catch (CertificateEncodingException e) {
                    // Clearing km lets the fallback below connect without the key manager, and km
                    // stays cleared for later connects until setKeyManager is called again.
                    km = null; // keychain didn't like us, it should be set to null;
                }

            }
        }

        // The fallback runs only when km is null and the Java-side entry was not usable. After a
        // successful Java-side connect the first clause is false, and after a successful
        // key-manager connect km is non-null, so nativeConnect is never called twice. If Java-side
        // unpacking failed while a key manager is set, nothing connects here and connectResult
        // stays 0.
        if ((!shouldUnpackPKCS12 || clientCert == null || keyStoreEntry == null) && km == null) {
            // fall back for keychain failure OR software keystore was not initialized
            final byte[] clientPasswordBytes =
                    clientCertPassword != null ? clientCertPassword.getBytes("UTF-8") : null;
            connectResult = nativeConnect(tls,
                    TextUtils.isEmpty(address.getHostName()) ? address.getHostAddress() :
                            address.getHostName(),
                    port,
                    localAddr,
                    localPort,
                    true,
                    clientCert,
                    clientPasswordBytes, soTimeout, dontThrowOnError, savedSession);
        }

        if (connectResult == 1) {
            // Must be set before validateCert, because validateCert calls getServerCertChain,
            // which would call connect() again if connected were still false.
            connected = true;
            sessionCreateTime = System.currentTimeMillis();
            // With dontThrowOnError the certificate is not checked here; callers can use
            // isServerCertTrusted or getSavedCertError afterwards.
            if (!dontThrowOnError) {
                try {
                    validateCert();
                } catch (Exception e) {
                    Log.w(LOG_TAG, "SSL certificate rejected");
                    e.printStackTrace();
                    // Closing makes the rejection final: closed stays true and the native
                    // connection is released before the handshake exception is thrown.
                    close();
                    throw new SSLHandshakeException(e.toString());
                }
            }
        } else if (!dontThrowOnError) {
            if (debug) {
                Log.d(LOG_TAG,
                        "SSLSocket connect failed, throwing exception; connectResult: "
                                + connectResult);
            }

            throw new IOException("Unable to connect");
        }
        if (debug) {
            Log.e(LOG_TAG, "SSLSocket connect complete: " + address + " connected = " + connected);
        }
        return this.connected;
    }

    /**
     * Loads the bytes as a PKCS12 store and returns the first alias holding a private key entry
     * with both a certificate and a key. It returns null if no such alias exists or if loading
     * throws one of the caught exceptions. A null password throws NullPointerException, which is
     * not among the caught types.
     */
    public static KeyStore.PrivateKeyEntry createKeyStoreEntry(byte[] clientCert,
            String clientCertPassword) {
        KeyStore.PrivateKeyEntry entry = null;
        Exception ex = null;
        try {
            final KeyStore p12 = KeyStore.getInstance("pkcs12");
            p12.load(new ByteArrayInputStream(clientCert),
                    clientCertPassword.toCharArray());
            final Enumeration<String> aliases = p12.aliases();
            while (aliases.hasMoreElements()) {
                final KeyStore.Entry keyEntry = p12.getEntry(aliases.nextElement(),
                        new KeyStore.PasswordProtection(clientCertPassword.toCharArray()));
                if (keyEntry instanceof KeyStore.PrivateKeyEntry) {
                    entry = (KeyStore.PrivateKeyEntry) keyEntry;
                    break;
                }
            }
            if (entry != null) {
                if (entry.getCertificate() != null && entry.getPrivateKey() != null) {
                    return entry;
                } else {
                    // An entry missing its certificate or key is discarded, so callers only ever
                    // see complete entries or null.
                    entry = null;
                }
            }
        } catch (IOException | KeyStoreException | NoSuchAlgorithmException |
                CertificateEncodingException e) {
            ex = e;
        } catch (CertificateException | UnrecoverableEntryException | ClassCastException e) {
            ex = e;
        }
        // Caught failures are only printed; the caller sees them as a null return.
        if (ex != null) {
            ex.printStackTrace();
        }
        return entry;
    }

    /**
     * Idempotent: a second call skips nativeClose. connect does not check closed.
     */
    public synchronized void close() {
        if (!closed) {
            nativeClose();
            connected = false;
            closed = true;
        }
    }

    /**
     * Returns 1 on success, as commonConnect checks. When retrieveCertAndKey is true, cert holds
     * the raw PKCS12 bytes and key holds the password bytes.
     */
    private native synchronized int nativeConnect(boolean tls, String host, int port,
            String local_host, int local_port, boolean retrieveCertAndKey,
            byte[] cert, byte[] key, int timeout, boolean dontThrowException, byte[] savedSession);

    public synchronized void connect(SocketAddress remoteAddr) throws IOException {

        // Rejects null, non-InetSocketAddress values, and addresses that carry neither a resolved
        // address nor a host name.
        if (null == remoteAddr || !(remoteAddr instanceof InetSocketAddress) ||
                (null == ((InetSocketAddress) remoteAddr).getAddress() && null == (
                        (InetSocketAddress) remoteAddr).getHostName())) {
            throw new IOException("Invalid socket address: " + remoteAddr);
        }
        InetSocketAddress realRemote = (InetSocketAddress) remoteAddr;

        // An unresolved address is resolved here, so a DNS failure surfaces as
        // UnknownHostException before any native call.
        address = null != realRemote.getAddress() ? realRemote.getAddress(
                ) :
                InetAddress.getByName(realRemote.getHostName());
        port = realRemote.getPort();

        connect();
    }

    /**
     * Closes only when a native handle exists and close was not already called. Exceptions from
     * that close are swallowed so nativeDeallocate still runs every time.
     */
    protected void finalize() {
        if (ssl != 0 && !closed) {
            try {
                nativeClose();
                connected = false;
                closed = true;
            } catch (Exception e) {
                String m = e.getMessage();
            }
        }
        nativeDeallocate();
    }

    private native synchronized void nativeDeallocate();

    private native synchronized void nativeClose();

    /**
     * Returns a fresh fixed array on each call; setEnabledCipherSuites ignores its argument, so
     * this never changes.
     */
    public String[] getEnabledCipherSuites() {
        return new String[]{"TLS_ECDHE_ECDSA_WITH_AES_128_GCM_SHA256", "AES256-GCM-SHA384",
                "AES256-SHA256", "AES256-SHA"};
    }

    public String[] getEnabledProtocols() {

        return new String[]{"TLSv1"};
    }

    public InetAddress getInetAddress() {
        return address;
    }

    /**
     * Connects on first use. The one-byte BufferedInputStream limits read-ahead to a single byte,
     * because reads of a length at least the buffer size bypass the buffer. The same stream is
     * returned on later calls.
     */
    public synchronized InputStream getInputStream() throws IOException {
        if (!connected) {
            connect();
        }
        if (null == inputStream) {
            inputStream = new BufferedInputStream(new SSLSocketInputStream(this), 1);
        }
        return inputStream;
    }

    /**
     * Resolves localAddr on every call and returns null when it cannot be resolved.
     */
    public InetAddress getLocalAddress() {
        InetAddress localhost = null;
        try {
            localhost = InetAddress.getByName(this.localAddr);
        } catch (UnknownHostException e) {

            Log.w("openssl", "Unknown Host Exception: " + e);
        }
        return localhost;
    }

    public int getLocalPort() {
        return localPort;
    }

    public synchronized OutputStream getOutputStream() throws IOException {
        if (!connected) {
            connect();
        }
        if (outputStream == null) {
            outputStream = new SSLSocketOutputStream(this);
        }
        return outputStream;
    }

    public int getPort() {
        return port;
    }

    public SocketAddress getRemoteSocketAddress() {
        return new InetSocketAddress(this.address, this.port);
    }

    public int getSavedCertError() {
        return nativeGetSavedCertError();
    }

    private native synchronized int nativeGetSavedCertError();

    /**
     * Returns null both when the native side has no saved certificate and when the bytes fail to
     * parse as X.509.
     */
    public X509Certificate getSavedServerCert() {

        byte[] cert = nativeGetSavedServerCert();
        if (cert == null) {
            return null;
        }
        CertificateFactory cf = null;
        InputStream in = null;
        X509Certificate serverCert = null;

        /* read the certificate in X509 standard format */
        try {
            cf = CertificateFactory.getInstance("X.509");
            in = new ByteArrayInputStream(cert);
            serverCert = (X509Certificate) cf.generateCertificate(in);
        } catch (CertificateException e) {
            e.printStackTrace();
            return null;
        }

        return serverCert;
    }

    private native synchronized byte[] nativeGetSavedServerCert();

    private native synchronized byte[] nativeGetSavedServerCertThumbprintAsBytes();

    private native synchronized String nativeGetSavedServerCertThumbprintAsString();

    public byte[] getSavedServerCertThumbprintAsBytes() {
        return nativeGetSavedServerCertThumbprintAsBytes();
    }

    public String getSavedServerCertThumbprintAsString() {
        return nativeGetSavedServerCertThumbprintAsString();
    }

    /**
     * Fetches the certificate chain presented by the server, connecting first if needed.
     *
     * @return X509Certificate[] containing the server's certificate chain.  null is returned if
     * a certificate can't be parsed.
     * @throws IOException if connecting to the server fails.
     */
    public X509Certificate[] getServerCertChain() throws IOException {
        // Only the connect check holds the lock in this method; nativeGetServerCertChain takes the
        // lock again on its own.
        synchronized (this) {
            if (!connected) {
                connect();
            }
        }

        byte[][] certChain = nativeGetServerCertChain();
        int certNum = certChain.length;
        X509Certificate[] serverCertChain = new X509Certificate[certNum];

        CertificateFactory cf = null;
        InputStream in = null;

        // read each x509 certificate in standard DER format
        try {
            cf = CertificateFactory.getInstance("X.509");
            for (int i = 0; i < certNum; i++) {
                in = new ByteArrayInputStream(certChain[i]);
                X509Certificate cert = (X509Certificate) cf.generateCertificate(in);
                serverCertChain[i] = cert;
            }
        } catch (CertificateException e) {
            e.printStackTrace();
            // One unparsable certificate nulls the whole chain rather than leaving a gap in the
            // array.
            serverCertChain = null;
        }

        return serverCertChain;
    }

    private native synchronized byte[][] nativeGetServerCertChain();

    private native synchronized String nativeGetServerCertThumbprint();

    /**
     * Unlike getServerCertChain, this does not connect on demand and throws when not yet
     * connected.
     */
    public String getServerCertThumbprint() throws IOException {
        synchronized (this) {
            if (!connected) {
                throw new IOException(
                        "Socket.connect() should be called before getServerCertThumbprint()");
            }
        }
        return nativeGetServerCertThumbprint();
    }

    /**
     * Connects if needed and returns null if that fails. Each call builds a new session object.
     * Its peer-certificate methods fetch the chain again on every call.
     */
    public SSLSession getSession() {
        synchronized (this) {
            if (!connected) {
                try {
                    connect();
                } catch (Exception e) {
                    return null;
                }
            }
        }

        SSLSession session = new SSLSession() {

            public int getApplicationBufferSize() {
                // dummy value
                return 0;
            }

            public String getCipherSuite() {
                // fixed value
                return "AES256-SHA256";
            }

            @SuppressWarnings("unused")
            public long getCreationTime() {
                // Time of the last successful connect; getLastAccessedTime returns the same value.
                return sessionCreateTime;
            }

            public byte[] getId() {
                // dummy value
                return null;
            }

            public long getLastAccessedTime() {
                return SSLSocket.this.sessionCreateTime;
            }

            public Certificate[] getLocalCertificates() {
                // dummy value
                return new Certificate[0];
            }

            public Principal getLocalPrincipal() {
                // dummy value
                return null;
            }

            public int getPacketBufferSize() {
                // dummy value
                return 0;
            }

            // Converts each certificate to the legacy javax.security.cert type through its encoded
            // bytes; any failure, including a null chain, yields null.
            public javax.security.cert.X509Certificate[] getPeerCertificateChain() {

                try {
                    java.security.cert.X509Certificate[] certChain = getServerCertChain();
                    javax.security.cert.X509Certificate[] result =
                            new javax.security.cert.X509Certificate[certChain.length];
                    for (int i = 0; i < certChain.length; i++) {
                        result[i] = javax.security.cert.X509Certificate
                                .getInstance(certChain[i].getEncoded());
                    }
                    return result;
                } catch (Exception e) {
                    return null;
                }
            }

            public Certificate[] getPeerCertificates() {
                try {
                    return getServerCertChain();
                } catch (IOException e) {
                    return null;
                }
            }

            public String getPeerHost() {
                if (null != SSLSocket.this.address) {
                    // InetAddress.toString gives the "hostname/address" form, not a bare host
                    // name.
                    return SSLSocket.this.address.toString();
                }
                return null;
            }

            public int getPeerPort() {
                return port;
            }

            @SuppressWarnings("unused")
            public Principal getPeerPrincipal() {
                // dummy value
                return null;
            }

            public String getProtocol() {
                // Chosen only from the tls flag passed to init, not read back from the native
                // connection.
                return tls ? "TLSv1" : "TLSv1.2";
            }

            public SSLSessionContext getSessionContext() {
                return null;
            }

            public Object getValue(String s) {
                // dummy value
                return null;
            }

            public String[] getValueNames() {
                // dummy value
                return new String[0];
            }

            @SuppressWarnings("unused")
            public void invalidate() {
                // dummy value
            }

            @SuppressWarnings("unused")
            public boolean isValid() {
                // dummy value
                return false;
            }

            @SuppressWarnings("unused")
            public void putValue(String s, Object o) {
                throw new UnsupportedOperationException();

            }

            @SuppressWarnings("unused")
            public void removeValue(String s) {
                // dummy value
            }
        };
        return session;
    }

    @SuppressWarnings("unused")
    public int getSoLinger() throws SocketException {
        // Needs an established connection; native IOExceptions are rethrown as SocketException to
        // fit the Socket signature.
        synchronized (this) {
            if (!connected) {
                throw new SocketException(
                        "Socket.connect() should be called before getSoLinger()");
            }
        }
        try {
            return nativeGetSoLinger();
        } catch (IOException e) {
            throw new SocketException(e.getMessage());
        }
    }

    private native synchronized int nativeGetSoLinger() throws IOException;

    /**
     * Before connecting, returns the stored value that nativeConnect will receive; afterwards it
     * asks the native side.
     */
    public synchronized int getSoTimeout() throws SocketException {
        if (!connected) {
            return soTimeout;
        }
        try {
            return nativeGetSoTimeout();
        } catch (IOException e) {
            if (debug) {
                e.printStackTrace();
            }
            throw new SocketException(e.getMessage());
        }
    }

    private native synchronized int nativeGetSoTimeout() throws IOException;

    public String[] getSupportedCipherSuites() {
        return new String[]{"TLS_ECDHE_ECDSA_WITH_AES_128_GCM_SHA256", "AES256-GCM-SHA384",
                "AES256-SHA256", "AES256-SHA"};
    }

    public String[] getSupportedProtocols() {
        return new String[]{"TLSv1"};
    }

    @SuppressWarnings("unused")
    public boolean getTcpNoDelay() {
        // UNSUPPORTED
        return false;
    }

    /**
     * Fields are assigned before the password check, so when it throws, this object already holds
     * the new values.
     */
    @SuppressWarnings("unused")
    void init(final InetAddress hostToConnectTo, final int portToConnectTo,
            final InetAddress localAddress, final int localPort,
            final boolean tlsV1, final byte[] clientCert, final String clientCertPassword,
            final boolean shouldUnpackPKCS12,
            final KeyStore.PrivateKeyEntry keyStoreEntry)
            throws IOException {
        this.address = hostToConnectTo;
        // A null local address keeps the existing localAddr, which defaults to "localhost".
        if (null != localAddress) {
            this.localAddr = localAddress.getHostAddress();
        }
        this.port = portToConnectTo;
        this.localPort = localPort;
        this.tls = tlsV1;
        this.clientCert = clientCert;
        this.clientCertPassword = clientCertPassword;
        this.shouldUnpackPKCS12 = shouldUnpackPKCS12;
        this.keyStoreEntry = keyStoreEntry;
        if (this.clientCert != null && clientCertPassword == null) {
            throw new IOException("Client cert specified with no password");
        }
        this.closed = false;
    }

    /**
     * Reports the connected flag, so a socket reads as bound only while connected.
     */
    public boolean isBound() {
        return connected;
    }

    public boolean isClosed() {
        if (debug) {
            Log.d(LOG_TAG,
                    "SSLSocket isClose called, closed = " + closed + "; connected = " + connected);
        }
        return closed;
    }

    public boolean isConnected() {
        if (debug) {
            Log.d(LOG_TAG, "SSLSocket isConnected called, closed = " + closed + "; connected = " +
                    connected);
        }
        return connected;
    }

    /**
     * There is no half-close; both shutdown queries just report the closed flag.
     */
    public boolean isInputShutdown() {
        if (debug) {
            Log.d(LOG_TAG,
                    "SSLSocket isInputShutdown called, closed = " + closed + "; connected = "
                            + connected);
        }
        return closed;
    }

    public boolean isOutputShutdown() {
        if (debug) {
            Log.d(LOG_TAG,
                    "SSLSocket isOutputShutdown called, closed = " + closed + "; connected = "
                            + connected);
        }
        return closed;
    }

    /**
     * May connect as a side effect through getServerCertChain; any failure, including a connect
     * error, reads as untrusted.
     */
    public boolean isServerCertTrusted() {
        try {
            validateCert();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public void setDebug(boolean enabled) {
        Log.d(LOG_TAG, "SSLSocket setDebug: " + enabled);
        this.debug = enabled;
    }

    /**
     * Only true is accepted, because session creation cannot be turned off.
     */
    @SuppressWarnings("unused")
    public void setEnableSessionCreation(boolean flag) {
        // By default SessionCreation is enabled
        // UNSUPPORTED
        if (!flag) {
            throw new UnsupportedOperationException();
        }
    }

    @SuppressWarnings("unused")
    public void setEnabledCipherSuites(String[] suites) {
        // UNSUPPORTED
    }

    @SuppressWarnings("unused")
    public void setEnabledProtocols(String[] protocols) {
        // UNSUPPORTED
    }

    /**
     * Consulted only when shouldUnpackPKCS12 is false or there is no client cert, and it must be
     * set before connecting.
     */
    public void setKeyManager(X509KeyManager keyManager) {
        this.km = keyManager;
    }

    @SuppressWarnings("unused")
    public void setNeedClientAuth(boolean need) {
        // UNSUPPORTED
    }

    @SuppressWarnings("unused")
    public void setSoLinger(boolean on, int timeout) throws SocketException {
        if (debug) {
            Log.d(LOG_TAG, "SSLSocket setSoLinger called, on = " + on + "; val = " + timeout);
        }
        synchronized (this) {
            if (!connected) {
                throw new SocketException("Socket.connect() should be called before setSoLinger()");
            }
        }
        try {
            nativeSetSoLinger(on, timeout);
        } catch (IOException e) {
            if (debug) {
                e.printStackTrace();
            }
            throw new SocketException(e.getMessage());
        }
    }

    private native synchronized void nativeSetSoLinger(boolean on, int timeout) throws IOException;

    @SuppressWarnings("unused")
    public synchronized void setSoTimeout(int timeout) throws SocketException {
        if (debug) {
            Log.d(LOG_TAG, "SSLSocket setSoTimeout called, timeout = " + timeout);
        }
        try {
            if (connected) {
                nativeSetSoTimeout(timeout);
            } else {
                soTimeout = timeout;
                return;
            }
        } catch (IOException e) {
            if (debug) {
                e.printStackTrace();
            }
            throw new SocketException(e.getMessage());
        }
    }

    private native synchronized void nativeSetSoTimeout(int timeout) throws IOException;

    /**
     * When set, this replaces the system default trust managers completely in validateCert instead
     * of adding to them.
     */
    public void setTrustManager(X509TrustManager trustManager) {
        this.tm = trustManager;
    }

    @SuppressWarnings("unused")
    public void setTcpNoDelay(boolean on) {
        // UNSUPPORTED
    }

    @SuppressWarnings("unused")
    public void setUseClientMode(boolean mode) {
        // UNSUPPORTED
    }

    @SuppressWarnings("unused")
    public void setWantClientAuth(boolean want) {
        // UNSUPPORTED
    }

    /**
     * Same as connect(): a failed connect throws, and a rejected certificate closes the socket and
     * throws SSLHandshakeException.
     */
    public void startHandshake() throws IOException {
        connect();
    }

    @Override
    public String toString() {
        return super.toString();
    }

    /**
     * The leaf's signature algorithm name, such as SHA256withRSA, is passed as authType. A null
     * chain from a parse failure, or an empty chain, makes the index throw. commonConnect and
     * isServerCertTrusted both treat that as rejection because they catch Exception.
     */
    public void validateCert() throws IOException, CertificateException {
        X509Certificate[] certChain = getServerCertChain();
        // default authType
        String authType = certChain[0].getSigAlgName();
        if (tm != null) {
            // A custom trust manager's verdict is final: its exception propagates and the defaults
            // are not tried.
            tm.checkServerTrusted(certChain, authType);
            return;
        }

        // try each of the system's default trust managers
        for (TrustManager tmanager : tmFactory.getTrustManagers()) {
            if (tmanager instanceof X509TrustManager) {
                try {
                    ((X509TrustManager) tmanager).checkServerTrusted(certChain, authType);
                    return;
                } catch (Exception e) {
                    // ignore exception if can't verify
                }
            }
        }
        // Reached only when no default trust manager accepted the chain.
        throw new CertificateException();
    }

    @SuppressWarnings("unused")
    public boolean getEnableSessionCreation() {
        // UNSUPPORTED
        return true;
    }

    @SuppressWarnings("unused")
    public boolean getNeedClientAuth() {
        // UNSUPPORTED
        return false;
    }

    @SuppressWarnings("unused")
    public boolean getReuseAddress() {
        // UNSUPPORTED
        return false;
    }

    @SuppressWarnings("unused")
    public boolean getUseClientMode() {
        // UNSUPPORTED
        return false;
    }

    @SuppressWarnings("unused")
    public boolean getWantClientAuth() {
        // UNSUPPORTED
        return false;
    }

    /**
     * Protected natives, so they can be called from this package and from subclasses.
     */
    native protected int nativeReadArray(byte[] b, int off, int len)
            throws IOException;

    native protected int nativeWrite(int b)
            throws IOException;

    native protected int nativeWriteArray(byte[] b, int off, int len)
            throws IOException;

    @SuppressWarnings("unused")
    public void removeHandshakeCompletedListener(HandshakeCompletedListener l) {
        // UNSUPPORTED
    }

    @SuppressWarnings("unused")
    public void addHandshakeCompletedListener(HandshakeCompletedListener l) {
        // UNSUPPORTED
    }

    /**
     * Validates the certificate, but reports a rejection as false instead of throwing. A plain
     * connect failure still throws IOException.
     */
    public synchronized boolean connect(int sockettimeout) throws IOException {
        setSoTimeout(sockettimeout);
        try {
            return commonConnect(false, null);
        } catch (SSLHandshakeException e) {
            return false;
        }
    }

    /**
     * No exceptions for a failed connect and no certificate check; the caller reads the outcome
     * from the return value.
     */
    public synchronized boolean connect(int sockettimeout, byte[] savedSession) throws IOException {
        setSoTimeout(sockettimeout);
        return commonConnect(true, savedSession);
    }

    /**
     * Strict connect: a failed connect and a rejected certificate both throw.
     */
    public synchronized boolean connect() throws IOException {
        return commonConnect(false, null);
    }

    /**
     *
     * @param host Server hostname to connect to
     * @param port Port number to connect to
     * @param pkcs12Path PKCS12 client certificate chain file path
     * @param clientCertPassword Password for the client private key
     */
    public SSLSocket(String host, int port, String pkcs12Path, String clientCertPassword)
            throws IOException {
        // Reads the whole PKCS12 file into memory using the length reported by File.
        if (port < 0 || port > 65535) {
            throw new IllegalArgumentException("port out of range:" + port);
        }

        File f = new File(pkcs12Path);
        int size = (int) f.length();
        byte[] buffer = new byte[size];
        FileInputStream client_cert_stream = new FileInputStream(f);
        int totalCount = 0;
        try {
            while (totalCount < size) {
                int count = client_cert_stream.read(buffer, totalCount,
                        size - totalCount);

                if (count == 0) {
                    // file is smaller than expected
                    throw new IOException("Failed to read client cert");
                }

                if (totalCount > Integer.MAX_VALUE - count) {
                    throw new IOException("Too big cert file");
                }

                totalCount += count;
            }
        } catch (Throwable t) {
            client_cert_stream.close();
            throw t;
        }
        client_cert_stream.close();

        // The host is resolved at construction, so an unknown host fails here rather than at
        // connect.
        this.address = InetAddress.getByName(host);
        this.port = port;
        this.clientCert = buffer;
        this.clientCertPassword = clientCertPassword;
        // Defaults to unpacking the PKCS12 in Java. tls stays false and the local binding keeps
        // its defaults.
        this.shouldUnpackPKCS12 = true;
    }

    /**
     *
     * @param host Server hostname to connect to
     * @param port Port number to connect to
     * @param pkcs12Path PKCS12 client certificate chain file path
     * @param clientCertPassword Password for the client private key
     * @param shouldUnpackPKCS12 Whether the PKCS12 client cert is unpacked into a key store entry
     */
    public SSLSocket(String host,
            int port,
            String pkcs12Path,
            String clientCertPassword,
            boolean shouldUnpackPKCS12) throws IOException {
        this(host, port, pkcs12Path, clientCertPassword);
        // Runs after the delegated constructor has set unpacking to true, so the caller's choice
        // wins.
        this.shouldUnpackPKCS12 = shouldUnpackPKCS12;
    }

    public synchronized void connect(SocketAddress socketAddress, int timeout)
            throws IOException {
        // The timeout applies only to this connect. For example, with old=0 and timeout=5000, 5000
        // is stored and passed to nativeConnect. Then setSoTimeout(0) runs while connected and
        // goes to the native side.
        final int oldTimeout = getSoTimeout();
        setSoTimeout(timeout);
        connect(socketAddress);
        // set back the original timeout
        setSoTimeout(oldTimeout);
    }

    @SuppressWarnings("unused")
    protected SSLSocket(InetAddress address, int port, InetAddress localAddr, int localPort,
            boolean tlsV1, byte[] clientCert, String clientCertPassword,
            boolean shouldUnpackPKCS12) throws IOException {
        // A null entry means the PKCS12 bytes are unpacked lazily on the first connect. This
        // constructor does not range-check the port.
        init(address, port, localAddr, localPort, tlsV1, clientCert, clientCertPassword,
                shouldUnpackPKCS12, null);
    }

    @SuppressWarnings("unused")
    protected SSLSocket(InetAddress address, int port, InetAddress localAddr, int localPort,
            boolean tlsV1, byte[] clientCert, String clientCertPassword)
            throws IOException {
        if (port < 0 || port > 65535) {
            throw new IllegalArgumentException("port out of range:" + port);
        }

        // Always unpacks the PKCS12 in Java, with no precomputed entry.
        init(address, port, localAddr, localPort, tlsV1, clientCert, clientCertPassword, true,
                null);
    }
}
