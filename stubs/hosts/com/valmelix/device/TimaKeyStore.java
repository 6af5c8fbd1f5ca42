package com.valmelix.device;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.Security;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for the device keystore "TIMAKeyStore" that some devices' firmware registers as a java.security
 * provider (TIMA: the vendor's hardware-backed key store). LockSmith reaches it only by name through
 * KeyStore.getInstance("TIMAKeyStore") (storage.TimaKeyStoreUtils). Entries live in the device, not in a file the
 * app loads, so load(null) sees what earlier instances stored; each entry is a secret key guarded by its password.
 * While {@link #locked} is set the store fails to load, as the device's does once TIMA is locked.
 * TestLockSmithApplication installs it with the MDM client.
 */
public final class TimaKeyStore extends KeyStoreSpi {

    public static final String TYPE = "TIMAKeyStore";
    private static final String PROVIDER = "TIMA";

    /** The device's state: alias to {key bytes, password}. */
    public static final Map<String, Object[]> entries = new HashMap<String, Object[]>();
    public static boolean locked;

    /** Registers the provider with an empty, unlocked store. */
    public static void install() {
        entries.clear();
        locked = false;
        Security.removeProvider(PROVIDER);
        Provider provider = new Provider(PROVIDER, "1.0", "TIMA key store stand-in") {
        };
        provider.put("KeyStore." + TYPE, TimaKeyStore.class.getName());
        Security.addProvider(provider);
    }

    @Override
    public void engineLoad(InputStream stream, char[] password) throws IOException {
        if (locked) {
            throw new IOException("TIMA is locked");
        }
    }

    @Override
    public Key engineGetKey(String alias, char[] password) throws UnrecoverableKeyException {
        Object[] entry = entries.get(alias);
        if (entry == null) {
            return null;
        }
        if (!Arrays.equals((char[]) entry[1], password)) {
            throw new UnrecoverableKeyException("wrong password for " + alias);
        }
        return new SecretKeySpec((byte[]) entry[0], "AES");
    }

    @Override
    public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) {
        entries.put(alias, new Object[] { key.getEncoded(), password.clone() });
    }

    @Override
    public void engineDeleteEntry(String alias) {
        entries.remove(alias);
    }

    @Override
    public boolean engineContainsAlias(String alias) {
        return entries.containsKey(alias);
    }

    @Override
    public boolean engineIsKeyEntry(String alias) {
        return entries.containsKey(alias);
    }

    @Override
    public Enumeration<String> engineAliases() {
        return Collections.enumeration(entries.keySet());
    }

    @Override
    public int engineSize() {
        return entries.size();
    }

    @Override
    public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void engineSetCertificateEntry(String alias, Certificate cert) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Certificate[] engineGetCertificateChain(String alias) {
        return null;
    }

    @Override
    public Certificate engineGetCertificate(String alias) {
        return null;
    }

    @Override
    public Date engineGetCreationDate(String alias) {
        return null;
    }

    @Override
    public boolean engineIsCertificateEntry(String alias) {
        return false;
    }

    @Override
    public String engineGetCertificateAlias(Certificate cert) {
        return null;
    }

    @Override
    public void engineStore(OutputStream stream, char[] password) {
    }
}
