/*
 * Android helpers for native loading and trust-store export. loadLib maps os.arch to an asset
 * folder, copies the matching native library out of the app assets into the files directory and
 * loads it with System.load. createCertFile exports every CA accepted by the platform's default
 * trust managers into a PEM file in the cache directory and keeps that file in a static field that
 * certFileName reads. getListOfCAs and getNumberOfCAs query the same trust managers. charToBytes
 * encodes a char array as UTF-8 and wipes the encoder's buffer.
 */
package com.elrero.opensslwrapper;

import android.content.Context;
import android.util.Base64;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public final class Util {
    public static final String BEGIN_CERT = "-----BEGIN CERTIFICATE-----\n";
    public final static String CA_CERTS_FILE = "cacerts.pem";
    public final static String DEFAULT_ENCODING = "UTF-8";
    public static final String END_CERT = "-----END CERTIFICATE-----\n\n";
    /**
     * Assigned by createCertFile before any certificate is written, so certFileName stays null
     * until that method has run.
     */
    private static File cacertFile;

    private Util() {
    }

    public static String certFileName() {
        return cacertFile != null ? cacertFile.getAbsolutePath() : null;
    }

    public static byte[] charToBytes(char[] chars) {
        CharBuffer cb = CharBuffer.wrap(chars);
        ByteBuffer bb = Charset.forName(DEFAULT_ENCODING).encode(cb);
        // The encoder's backing array can be longer than its content, so only position to limit is
        // copied; for example "abc" gives 3 bytes and "é" gives 2.
        byte[] bytes = Arrays.copyOfRange(bb.array(), bb.position(), bb.limit());
        // Zeroes the encoder's buffer so only the returned copy holds the encoded text.
        Arrays.fill(bb.array(), (byte) 0);
        return bytes;
    }

    /**
     * Reads the asset from the arch subfolder and writes it to the files directory; returns null
     * on I/O errors, and other throwables are rethrown after closing the output stream.
     */
    public static File copyFileFromAssets(Context context, String arch, String assetName) {
        int read;
        File file = null;
        FileOutputStream fd = null;
        InputStream in = null;
        try {
            in = context.getAssets().open(arch + File.separator + assetName);
            // The local copy is named by assetName alone, so assets of the same name under
            // different arch folders map to the same file.
            file = new File(context.getFilesDir(), assetName);
            // An existing copy of the same size is reused as is
            if (file.exists() && file.length() == in.available()) {
                in.close();
                return file;
            }
            fd = new FileOutputStream(file);
            byte[] buf = new byte[8192];
            // Copies in 8 KB chunks until read returns -1; the last chunk may be shorter, so only
            // read bytes are written.
            while (true) {
                read = in.read(buf);
                if (read == -1) {
                    break;
                }
                fd.write(buf, 0, read);
            }
            in.close();
            if (fd != null) {
                try {
                    fd.close();
                } catch (IOException closeError) {
                    closeError.getMessage();
                }
            }
        } catch (FileNotFoundException e) {
            // A file-not-found error, whether opening the asset or creating the output, makes the
            // method return null.
            file = null;
            if (fd != null) {
                try {
                    fd.close();
                } catch (IOException closeError) {
                    closeError.getMessage();
                }
            }
        } catch (IOException e) {
            file = null;
            if (fd != null) {
                try {
                    fd.close();
                } catch (IOException closeError) {
                    closeError.getMessage();
                }
            }
        } catch (Throwable th) {
            if (fd != null) {
                try {
                    fd.close();
                } catch (IOException closeError) {
                    closeError.getMessage();
                }
            }
            // Both checked IOException types are caught above, so only unchecked exceptions and
            // errors reach this rethrow, which the method may therefore throw without declaring
            // them.
            throw th;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException closeError) {
                    closeError.getMessage();
                }
            }
        }
        return file;
    }

    /**
     * Writes the platform's default trust anchors as one PEM file and returns its absolute path,
     * or null when a checked exception occurs.
     */
    public static String createCertFile(Context context) {
        String certFileName = null;
        FileOutputStream fos = null;
        try {
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // A null KeyStore makes the factory use the platform's default trust store.
            tmf.init((KeyStore) null);
            TrustManager[] trustManagers = tmf.getTrustManagers();
            File cacheDir = context.getCacheDir();
            if (cacheDir == null) {
                Log.w("openssl", "createCertFile: getCacheDir returned null, using application cache directory");
                cacheDir = context.getCacheDir();
            }
            cacertFile = new File(cacheDir, CA_CERTS_FILE);
            fos = new FileOutputStream(cacertFile);
            for (TrustManager trustManager : trustManagers) {
                if (trustManager instanceof X509TrustManager) {
                    X509Certificate[] acceptedIssuers = null;
                    try {
                        // A failure on one trust manager is logged and that manager is skipped, so
                        // the remaining ones are still written.
                        acceptedIssuers = ((X509TrustManager) trustManager).getAcceptedIssuers();
                    } catch (Exception e) {
                        Log.e("openssl", "createCertFile: getAcceptedIssuers failed: " + e);
                    }
                    if (acceptedIssuers != null) {
                        for (int i = 0; i < acceptedIssuers.length; i++) {
                            X509Certificate cert = acceptedIssuers[i];
                            fos.write(BEGIN_CERT.getBytes("UTF-8"));
                            // Base64.DEFAULT wraps lines and ends with a newline, so the END
                            // marker starts on its own line; END_CERT also adds a blank line
                            // between entries.
                            fos.write(encodeToBase64String(cert.getEncoded()));
                            fos.write(END_CERT.getBytes("UTF-8"));
                        }
                    }
                }
            }
            certFileName = cacertFile.getAbsolutePath();
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException closeError) {
                    closeError.printStackTrace();
                }
            }
            return certFileName;
        } catch (KeyStoreException e) {
            e.printStackTrace();
            if (fos != null) {
                try {
                    fos.close();
                    return null;
                } catch (IOException closeError) {
                    closeError.printStackTrace();
                    return null;
                }
            } else {
                return null;
            }
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            if (fos != null) {
                try {
                    fos.close();
                    return null;
                } catch (IOException closeError) {
                    closeError.printStackTrace();
                    return null;
                }
            } else {
                return null;
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            if (fos != null) {
                try {
                    fos.close();
                    return null;
                } catch (IOException closeError) {
                    closeError.printStackTrace();
                    return null;
                }
            } else {
                return null;
            }
        } catch (IOException e) {
            e.printStackTrace();
            if (fos != null) {
                try {
                    fos.close();
                    return null;
                } catch (IOException closeError) {
                    closeError.printStackTrace();
                    return null;
                }
            } else {
                return null;
            }
        } catch (CertificateEncodingException e) {
            e.printStackTrace();
            if (fos != null) {
                try {
                    fos.close();
                    return null;
                } catch (IOException closeError) {
                    closeError.printStackTrace();
                    return null;
                }
            } else {
                return null;
            }
        } catch (Throwable th) {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException closeError) {
                    closeError.printStackTrace();
                }
            }
            // Checked exceptions are all caught above, so this rethrow passes on only unchecked
            // exceptions and errors.
            throw th;
        }
    }

    public static byte[] encodeToBase64String(byte[] cert) {
        return Base64.encode(cert, Base64.DEFAULT);
    }

    /**
     * Returns an empty set, or whatever was gathered before the failure, if the trust store cannot
     * be read.
     */
    public static Set<String> getListOfCAs() {
        int i = 0;
        Set<String> certs = new HashSet<>();
        try {
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init((KeyStore) null);
            TrustManager[] trustManagers = tmf.getTrustManagers();
            while (i < trustManagers.length) {
                TrustManager trustManager = trustManagers[i];
                if (trustManager instanceof X509TrustManager) {
                    for (X509Certificate acceptedIssuer : ((X509TrustManager) trustManager).getAcceptedIssuers()) {
                        // Each key is the issuer DN name joined directly to the serial number, for
                        // example "CN=Root" and 5 give "CN=Root5"; the set drops duplicates across
                        // trust managers.
                        certs.add(acceptedIssuer.getIssuerDN().getName() + acceptedIssuer.getSerialNumber().toString());
                    }
                }
                i++;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return certs;
    }

    /**
     * Returns 0 if the trust store cannot be read, or the count reached before the failure.
     */
    public static int getNumberOfCAs() {
        int i = 0;
        int numberOfCerts = 0;
        try {
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init((KeyStore) null);
            TrustManager[] trustManagers = tmf.getTrustManagers();
            int length = trustManagers.length;
            while (i < length) {
                TrustManager trustManager = trustManagers[i];
                if (trustManager instanceof X509TrustManager) {
                    // Counts are summed without removing duplicates, so this can exceed the size
                    // of the set from getListOfCAs.
                    numberOfCerts += ((X509TrustManager) trustManager).getAcceptedIssuers().length;
                }
                i++;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return numberOfCerts;
    }

    public static void loadLib(Context context, String assetName) {
        String property = System.getProperty("os.arch");
        String arch;
        // The "86" test comes first and also matches "x86_64", which maps to x86; values such as
        // "armv7l" fall through to arm.
        if (property.contains("86")) {
            arch = "x86";
        } else if (property.contains("aarch64")) {
            arch = "arm64-v8a";
        } else {
            arch = "arm";
        }
        Log.d("OpenSSLWrapper:Util.loadLib", "assetName: " + assetName + ", arch property: " + property + ", arch: " + arch);
        File f = copyFileFromAssets(context, arch, assetName);
        if (f != null) {
            // Makes the copy readable by all users before System.load is called on its path.
            f.setReadable(true, false);
            System.load(f.getAbsolutePath());
        } else {
            // A failed copy is only logged: no library is loaded and no exception is thrown.
            Log.e("OpenSSLWrapper:Util", "Could not find asset : " + arch + File.separator + assetName);
        }
    }
}
