/*
 * Reads, writes, deletes and checks named secret keys in a KeyStore of the type held in
 * TIMA_KEY_STORE_TYPE. Each method obtains and loads a fresh instance for one operation. Passwords
 * arrive as UTF-8 bytes and become char arrays for the KeyStore API. Checked keystore failures are
 * logged and rethrown as TimaKeyException; a wrong password on read instead yields null.
 * resetAndToast marks TIMA locked through MiClientConnector, retires LockSmithDMProvider and can
 * show a toast.
 */
package com.valmelix.locksmith.storage;

import android.content.Context;
import android.widget.Toast;

import com.valmelix.locksmith.MiClientConnector;
import com.valmelix.locksmith.LockSmithDMProvider;
import com.valmelix.logger.LogHelper;

import java.io.IOException;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public final class TimaKeyStoreUtils {

    /**
     * KeyStore.getInstance throws KeyStoreException when no provider offers this type, and that
     * surfaces as TimaKeyException.
     */
    private static final String TIMA_KEY_STORE_TYPE = "TIMAKeyStore";
    private static final String LOG_TAG = "TIMAKeyStoreUtils";

    /**
     * Tries to read a key (as a byte array) stored in the TIMA Android Keystore.  If it fails it
     * throws a TimaKeyException, if the password is incorrect or there is no such key it returns
     * null, otherwise it returns the key.
     */
    public static byte[] readKey(String keyName, byte[] password) throws TimaKeyException {
        try {
            // Get the reference to the KeyStore instance
            final KeyStore keyStore = KeyStore.getInstance(TIMA_KEY_STORE_TYPE);

            if (keyStore == null)
                throw new TimaKeyException();

            // Load it into memory
            keyStore.load(null);
            // Decoding by charset name can throw UnsupportedEncodingException, an IOException,
            // which the IOException handler below turns into TimaKeyException.
            final char[] androidPassword = new String(password, "UTF-8").toCharArray();
            // Returns null when no entry exists for the name.
            final Key key = keyStore.getKey(keyName, androidPassword);

            // A missing entry and a present one are told apart here: null versus the key's raw
            // encoded bytes.
            return key == null ? null : key.getEncoded();
        } catch (KeyStoreException e) {
            LogHelper.errorWithCause(LOG_TAG, "KeyStoreException in readTIMAKey", e);
            throw new TimaKeyException(e);
        } catch (NoSuchAlgorithmException e) {
            LogHelper.errorWithCause(LOG_TAG, "NoSuchAlgorithmException in readTIMAKey", e);
            throw new TimaKeyException(e);
        } catch (CertificateException e) {
            LogHelper.errorWithCause(LOG_TAG, "CertificateException in readTIMAKey", e);
            throw new TimaKeyException(e);
        } catch (IOException e) {
            LogHelper.errorWithCause(LOG_TAG, "IOException in readTIMAKey", e);
            throw new TimaKeyException(e);
        } catch (UnrecoverableKeyException uke) {
            // A wrong password returns null, the same result as a missing entry, so callers cannot
            // tell the two cases apart.
            LogHelper.error(LOG_TAG, "UnrecoverableKeyException in readTIMAKey: Incorrect password.");

            return null;
        }
    }

    /**
     * Tries to write the new TIMA key into the Android Keystore
     */
    public static void writeKey(String keyName, byte[] key, byte[] password) throws TimaKeyException {
        try {
            final KeyStore keyStore = KeyStore.getInstance(TIMA_KEY_STORE_TYPE);

            if (keyStore == null)
                throw new TimaKeyException();

            keyStore.load(null);

            // The raw bytes are labelled as an AES secret key for the keystore entry.
            final SecretKey secretKey = new SecretKeySpec(key, "AES");
            final String stringPassword = new String(password, "UTF-8");

            // Secret key entries take no certificate chain, hence null; an existing entry under
            // the same alias is overwritten.
            keyStore.setKeyEntry(keyName, secretKey, stringPassword.toCharArray(), null);
        } catch (KeyStoreException e) {
            LogHelper.errorWithCause(LOG_TAG, "KeyStoreException in writeTIMAKey", e);
            throw new TimaKeyException(e);
        } catch (NoSuchAlgorithmException e) {
            LogHelper.errorWithCause(LOG_TAG, "NoSuchAlgorithmException in writeTIMAKey", e);
            throw new TimaKeyException(e);
        } catch (CertificateException e) {
            LogHelper.errorWithCause(LOG_TAG, "CertificateException in writeTIMAKey", e);
            throw new TimaKeyException(e);
        } catch (IOException e) {
            LogHelper.errorWithCause(LOG_TAG, "IOException in writeTIMAKey", e);
            throw new TimaKeyException(e);
        }
    }

    /**
     * Tries to delete the TIMA key from the Android Keystore
     */
    public static void deleteKey(String keyName) throws TimaKeyException {
        try {
            final KeyStore keyStore = KeyStore.getInstance(TIMA_KEY_STORE_TYPE);

            if (keyStore == null)
                throw new TimaKeyException();

            keyStore.load(null);

            // Checking the alias first makes deleting a key that is not there a silent no-op.
            if (keyStore.containsAlias(keyName))
                keyStore.deleteEntry(keyName);
        } catch (KeyStoreException e) {
            // Unlike readKey and writeKey, these handlers log only the exception message, not the
            // full cause.
            LogHelper.error(LOG_TAG, "KeyStoreException in deleteTIMAKey " + e.getMessage());
            throw new TimaKeyException(e);
        } catch (NoSuchAlgorithmException e) {
            LogHelper.error(LOG_TAG, "NoSuchAlgorithmException in deleteTIMAKey " + e.getMessage());
            throw new TimaKeyException(e);
        } catch (CertificateException e) {
            LogHelper.error(LOG_TAG, "CertificateException in deleteTIMAKey " + e.getMessage());
            throw new TimaKeyException(e);
        } catch (IOException e) {
            LogHelper.error(LOG_TAG, "IOException in deleteTIMAKey " + e.getMessage());
            throw new TimaKeyException(e);
        }
    }

    /**
     * Returns true if the keystore contains the key with the specified alias
     */
    public static boolean hasKey(String keyName) throws TimaKeyException {
        try {
            KeyStore keyStore = KeyStore.getInstance(TIMA_KEY_STORE_TYPE);

            if (keyStore == null)
                throw new TimaKeyException();

            keyStore.load(null);

            // Only the alias is checked; the entry's password is not tested.
            return keyStore.containsAlias(keyName);
        } catch (KeyStoreException e) {
            LogHelper.error(LOG_TAG, "KeyStoreException in hasTIMAKey " + e.getMessage());
            throw new TimaKeyException(e);
        } catch (NoSuchAlgorithmException e) {
            LogHelper.error(LOG_TAG, "NoSuchAlgorithmException in hasTIMAKey " + e.getMessage());
            throw new TimaKeyException(e);
        } catch (CertificateException e) {
            LogHelper.error(LOG_TAG, "CertificateException in hasTIMAKey " + e.getMessage());
            throw new TimaKeyException(e);
        } catch (IOException e) {
            LogHelper.error(LOG_TAG, "IOException in hasTIMAKey " + e.getMessage());
            throw new TimaKeyException(e);
        }
    }

    /**
     * Marks TIMA as locked, retires the DM provider, and then displays a toast with the specified
     * id unless it is -1.
     */
    public static void resetAndToast(Context context, int toastId) {
        // Lock state is recorded before the provider is retired and before any toast is shown.
        MiClientConnector.setTimaLocked(context);

        LockSmithDMProvider.retire();

        // -1 means no toast; any other value is used as a string resource id by Toast.makeText.
        if (toastId != -1)
            Toast.makeText(context, toastId, Toast.LENGTH_LONG).show();
    }

}
