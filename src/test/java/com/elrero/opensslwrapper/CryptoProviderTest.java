/*
 * Tests native CryptoProvider calls in plain JUnit by comparing their output with independent
 * implementations: the openssl command line and JDK crypto classes. The native library is loaded
 * once before any test runs. Each test gets a fresh temporary folder, which run() uses as the
 * working directory. That lets the relative file names that openssl writes, such as cert.pem and
 * key.pem, be read back by decrypt() and by the Java code.
 */
package com.elrero.opensslwrapper;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;
import java.util.Random;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * CryptoProvider's calls that the app does not use yet, checked with the openssl command and the JDK. They need no
 * Context: plain JUnit, with the library loaded as SSLProvider.init loads it.
 */
public class CryptoProviderTest {

    @BeforeClass
    public static void loadLibrary() {
        // System.loadLibrary searches java.library.path; if the library is not found there, every
        // native call in these tests fails with UnsatisfiedLinkError.
        System.loadLibrary("opensslwrapper");
    }

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** Runs a command in the temporary folder and returns its output; fails on a non-zero exit. */
    private byte[] run(String... command) throws Exception {
        Process p = new ProcessBuilder(command).directory(tmp.getRoot()).redirectErrorStream(true).start();
        // Merging stderr into stdout and reading everything before waitFor() keeps the process
        // from blocking on a full pipe, and puts openssl's errors into the failure message.
        byte[] out = p.getInputStream().readAllBytes();
        assertEquals(String.join(" ", command) + ": " + new String(out, UTF_8), 0, p.waitFor());
        return out;
    }

    private byte[] decrypt(String envelope) throws Exception {
        // Depends on the cert.pem and key.pem that the envelope test writes into the same folder,
        // so it works only after that setup; the envelope is read as DER.
        return run("openssl", "cms", "-decrypt", "-inform", "DER", "-in", envelope,
                "-recip", "cert.pem", "-inkey", "key.pem");
    }

    @Test
    public void envelopesBytesAndFilesForTheRecipient() throws Exception {
        // -nodes leaves the key unencrypted, so decrypt() can use it without a passphrase.
        run("openssl", "req", "-x509", "-newkey", "rsa:2048", "-nodes", "-keyout", "key.pem", "-out", "cert.pem",
                "-subj", "/CN=recipient", "-days", "1");
        X509Certificate cert;
        try (InputStream in = new FileInputStream(new File(tmp.getRoot(), "cert.pem"))) {
            cert = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in);
        }
        byte[] secret = "the container key".getBytes(UTF_8);
        // The byte form returns the DER envelope; it is written to a file only so that the command
        // can read it.
        Files.write(tmp.getRoot().toPath().resolve("bytes.p7"), CryptoProvider.encryptPKCS7(cert, secret));
        assertArrayEquals(secret, decrypt("bytes.p7"));

        byte[] data = new byte[100000];
        // The fixed seed makes the 100000 bytes the same on every run.
        new Random(1).nextBytes(data);
        File src = tmp.newFile("data.bin");
        Files.write(src.toPath(), data);
        // A missing parent directory makes the file form return false rather than throw.
        assertFalse(CryptoProvider.encryptPKCS7(cert, src, new File(tmp.getRoot(), "no/such/dir.p7")));
        assertTrue(CryptoProvider.encryptPKCS7(cert, src, new File(tmp.getRoot(), "data.p7")));
        assertArrayEquals(data, decrypt("data.p7"));
    }

    @Test
    public void generatesAKeyAndARequestForTheSubject() throws Exception {
        // The result is read through CryptoProvider's index constants; the key-type slot must come
        // back as the "true" passed second.
        String[] res = CryptoProvider.generatePrivateKeyAndCsr(2048, "true", "/CN=Alice/O=Valmelix", "", "seed", 4);
        assertEquals("true", res[CryptoProvider.PRIVATE_KEY_TYPE_IDX]);
        // The JDK must parse the Base64 key as PKCS#8, and the cast to a CRT key exposes the
        // modulus for the check below.
        RSAPrivateCrtKey key = (RSAPrivateCrtKey) KeyFactory.getInstance("RSA").generatePrivate(
                new PKCS8EncodedKeySpec(Base64.getDecoder().decode(res[CryptoProvider.PRIVATE_KEY_IDX])));
        Files.write(tmp.getRoot().toPath().resolve("req.der"),
                Base64.getDecoder().decode(res[CryptoProvider.CSR_IDX]));
        // -verify checks the request's own signature, -subject prints the name in openssl's "CN =
        // Alice, O = Valmelix" form, and -modulus prints the public modulus in uppercase hex.
        String req = new String(run("openssl", "req", "-inform", "DER", "-in", "req.der", "-noout", "-verify",
                "-subject", "-modulus"), UTF_8);
        assertTrue(req, req.contains("verify OK"));
        assertTrue(req, req.contains("subject=CN = Alice, O = Valmelix"));
        // The request carries the public half of the returned private key.
        assertTrue(req, req.contains("Modulus=" + key.getModulus().toString(16).toUpperCase()));
    }

    @Test
    public void encryptsCbcIntoABufferWithRoomForThePadding() throws Exception {
        // 32 input bytes are exactly two AES blocks, so PKCS#5 padding adds a full 16-byte block:
        // 32 + 16 = 48 bytes, which the output must hold.
        byte[] key = new byte[16], iv = new byte[16], input = new byte[32], output = new byte[48];
        new Random(2).nextBytes(input);
        assertTrue(CryptoProvider.encryptCBC(key, iv, input, output));
        Cipher jdk = Cipher.getInstance("AES/CBC/PKCS5Padding");
        jdk.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
        // A match with the JDK's AES/CBC/PKCS5Padding result shows the native call uses the same
        // mode and padding and fills all 48 bytes.
        assertArrayEquals(jdk.doFinal(input), output);
    }

    @Test
    public void hashesWithSha1BetweenInitAndClean() throws Exception {
        // initCipher must report 1 before the first digest is taken.
        assertEquals(1, CryptoProvider.initCipher());
        byte[] data = "abc".getBytes(UTF_8);
        assertArrayEquals(MessageDigest.getInstance("SHA-1").digest(data), CryptoProvider.doSHA1(data));
        // doSHA1 must still work after cleanCipher; the digest of empty input is checked against
        // the JDK's.
        CryptoProvider.cleanCipher();
        assertArrayEquals(MessageDigest.getInstance("SHA-1").digest(new byte[0]), CryptoProvider.doSHA1(new byte[0]));
    }
}
