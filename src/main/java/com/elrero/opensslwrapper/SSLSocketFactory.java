/*
 * Holds one shared set of client TLS settings (PKCS#12 certificate bytes, its password, a TLS 1.2
 * flag, key and trust managers) and hands them to every SSLSocket it creates. The SSLSocket here
 * is this package's own class, not the javax one. The address-based createSocket overloads funnel
 * into one method that builds a socket and passes these settings to its init. The lazily unpacked
 * key store entry is cached until the certificate bytes change. Settings are read when each socket
 * is made, so they must be set beforehand.
 */
package com.elrero.opensslwrapper;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.security.KeyStore;
import java.util.Arrays;

import javax.net.ssl.X509KeyManager;
import javax.net.ssl.X509TrustManager;

public class SSLSocketFactory extends javax.net.ssl.SSLSocketFactory {
    /**
     * Created when the class loads, so getDefault returns this same object to every caller and
     * they all share its settings.
     */
    static SSLSocketFactory instance = new SSLSocketFactory();

    byte[] clientCertificate;
    String clientCertificatePassword;
    boolean forceTLSv12;
    KeyStore.PrivateKeyEntry keyStoreEntry;
    /**
     * True after an unpack attempt yielded null, which makes getKeyStoreEntry try again on its
     * next call.
     */
    boolean keyStoreError;
    X509KeyManager km;
    X509TrustManager tm;
    /**
     * Defaults to true; when false, getKeyStoreEntry returns null and no entry is built.
     */
    boolean unpackPKCS12 = true;

    public static synchronized SSLSocketFactory getDefault() {
        return instance;
    }

    public byte[] getClientCertificate() {
        return this.clientCertificate;
    }

    public String getClientCertificatePassword() {
        return this.clientCertificatePassword;
    }

    public boolean getForceTLSv12() {
        return this.forceTLSv12;
    }

    public X509KeyManager getKeyManager() {
        return this.km;
    }

    /**
     * Returns null when unpacking is off or no certificate is set; otherwise it builds the entry
     * on first use or after a failed attempt and reuses a successful one afterwards.
     */
    public KeyStore.PrivateKeyEntry getKeyStoreEntry() {
        if (!this.unpackPKCS12 || this.clientCertificate == null) {
            return null;
        }

        if (this.keyStoreEntry == null || this.keyStoreError) {
            this.keyStoreEntry = SSLSocket.createKeyStoreEntry(this.clientCertificate, this.clientCertificatePassword);
        }

        // A null result is recorded as an error, so the next call retries instead of returning the
        // failure from the cache.
        this.keyStoreError = this.keyStoreEntry == null;
        return this.keyStoreEntry;
    }

    public X509TrustManager getTrustManager() {
        return this.tm;
    }

    public boolean getUnpackPKCS12() {
        return this.unpackPKCS12;
    }

    public void setClientCertificate(byte[] clientCertificate) {
        // Arrays.equals compares contents and tolerates null, so setting identical bytes again
        // keeps the cached entry, while any other bytes clear the cache and its error flag.
        if (this.clientCertificate == null || !Arrays.equals(this.clientCertificate, clientCertificate)) {
            this.keyStoreEntry = null;
            this.keyStoreError = false;
            this.clientCertificate = clientCertificate;
        }
    }

    public void setClientCertificatePassword(String clientCertificatePassword) {
        this.clientCertificatePassword = clientCertificatePassword;
    }

    public void setForceTLSv12(boolean forceTLSv12) {
        this.forceTLSv12 = forceTLSv12;
    }

    public void setKeyManager(X509KeyManager km) {
        this.km = km;
    }

    public void setTrustManager(X509TrustManager tm) {
        this.tm = tm;
    }

    public void setUnpackPKCS12(boolean unpackPKCS12) {
        this.unpackPKCS12 = unpackPKCS12;
    }

    @Override
    public SSLSocket createSocket() {
        // Here the certificate settings go to the constructor and init is not called, so no
        // address, port or forceTLSv12 value is passed.
        SSLSocket socket = new SSLSocket(this.clientCertificate, this.clientCertificatePassword, this.unpackPKCS12, getKeyStoreEntry());
        socket.setTrustManager(this.tm);
        socket.setKeyManager(this.km);
        return socket;
    }

    @Override
    public SSLSocket createSocket(Socket sock, String host, int port, boolean autoClose) throws IOException {
        // A socket not of this package's type is closed and replaced by a new connection to host
        // and port; autoClose is not used on either path.
        if (!(sock instanceof SSLSocket)) {
            if (!sock.isClosed()) {
                sock.close();
            }
            return createSocket(host, port);
        }
        SSLSocket socket = (SSLSocket) sock;
        socket.init(InetAddress.getByName(host), port, null, 0, this.forceTLSv12, this.clientCertificate, this.clientCertificatePassword, this.unpackPKCS12, getKeyStoreEntry());
        return socket;
    }

    @Override
    public SSLSocket createSocket(String host, int port) throws IOException {
        // Host names are resolved with InetAddress.getByName, which throws UnknownHostException
        // when resolution fails; a null local address and port 0 are passed on.
        return createSocket(InetAddress.getByName(host), port, null, 0);
    }

    @Override
    public SSLSocket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
        return createSocket(InetAddress.getByName(host), port, localHost, localPort);
    }

    @Override
    public SSLSocket createSocket(InetAddress address, int port) throws IOException {
        return createSocket(address, port, null, 0);
    }

    @Override
    public SSLSocket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
        // The constructor gets no certificate data here; init receives it together with the
        // address and the TLS flag.
        SSLSocket socket = new SSLSocket(null, null, false, null);
        socket.init(address, port, localAddress, localPort, this.forceTLSv12, this.clientCertificate, this.clientCertificatePassword, this.unpackPKCS12, getKeyStoreEntry());
        socket.setTrustManager(this.tm);
        socket.setKeyManager(this.km);
        return socket;
    }

    @Override
    public String[] getDefaultCipherSuites() {
        // Both cipher suite lists are empty arrays.
        return new String[0];
    }

    @Override
    public String[] getSupportedCipherSuites() {
        return new String[0];
    }
}
