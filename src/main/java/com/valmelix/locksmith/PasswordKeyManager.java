/*
 * Protects a random master key with a set of stores and uses it for login, password changes,
 * logout and shutdown, all through static state. A verify store holds a fixed marker encrypted
 * under the master key. The password store holds the master key encrypted under a key derived from
 * the user's password and salt. The VSP store holds the master key encrypted under an in-memory
 * session key. checkMasterKey accepts a candidate master key only when it decrypts the verify
 * store back to the marker, and initStores must run before any method that touches the stores.
 */
package com.valmelix.locksmith;

import android.app.ActivityManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.Base64;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.valmelix.locksmith.storage.CryptoOps;
import com.valmelix.locksmith.storage.DefaultCryptoOps;
import com.valmelix.locksmith.storage.SecureStore;
import com.valmelix.locksmith.storage.StorageException;
import com.valmelix.locksmith.storage.StoreFactory;
import com.valmelix.locksmith.storage.TimaKeyException;
import com.valmelix.locksmith.storage.TimaKeyStoreUtils;
import com.valmelix.locksmith.login.password.PasswordHistory;
import com.valmelix.locksmith.login.password.PasswordHistoryStore;
import com.valmelix.locksmith.login.password.PasswordPolicyDigest;
import com.valmelix.locksmith.login.password.PasswordPrefs;
import com.valmelix.locksmith.login.password.PasswordSettings;
import com.valmelix.locksmith.secure.HexUtils;
import com.valmelix.locksmith.setup.DevicePolicy;
import com.valmelix.locksmith.util.Util;
import com.valmelix.logger.LogHelper;
import com.valmelix.mdm.appconfig.DatabaseHelper;

import java.io.File;
import java.nio.charset.Charset;
import java.util.Arrays;

public final class PasswordKeyManager {
    private static final Charset UTF_8;
    /**
     * Supplies the cipher, hash, key derivation and random source for every crypto step; the
     * static block installs DefaultCryptoOps and setCrypto can replace it.
     */
    private static CryptoOps crypto;
    /**
     * Externally supplied session key, kept only after loadExtVspKey shows that it decrypts
     * from_vspkey to a valid master key; clearExtVspKey zero-fills it and sets it to null.
     */
    private static byte[] extVspKey;
    private static SecureStore forgotPasscodeInProgress;
    private static SecureStore passwordKey;
    private static StoreFactory store;
    /**
     * Random key made by generateSessionKey; the master key encrypted under it goes to
     * from_vspkey, and its Base64 form is the session token.
     */
    private static byte[] sessionKey;
    private static SessionListener listener;
    private static SecureStore salt;
    private static SecureStore vspKey;
    private static SecureStore verifyKey;
    /**
     * Set to true only while shutdownApp's own body runs.
     */
    private static boolean shuttingDown = false;
    /**
     * Holds one byte with the password complexity type.
     */
    private static SecureStore passwordType;
    /**
     * Holds the 32 random bytes used as the salt for the Android-ID-derived password.
     */
    private static SecureStore passwordRandom;
    private static SecureStore androidIdKey;
    /**
     * Receives each newly set password after create, change or enable-access succeeds.
     */
    private static PasswordHistoryStore loginState = PasswordHistory.INSTANCE;
    /**
     * Loaded lazily by getSetupHelper; clearSetupHelper drops it so the next call loads it again.
     */
    private static DevicePolicy setupHelper;

    static {
        UTF_8 = Charset.forName("UTF-8");
        // Installed at class load, so randomBytes and key derivation work even if setCrypto is
        // never called.
        setCrypto(new DefaultCryptoOps());
    }

    /**
     * Builds a password from the device's Android ID. 32 fresh random bytes become the salt, and
     * both the salt and the ID are stored so getAndroidIdPassword can rebuild the same value. The
     * ID is stretched with 5000 iterations and Base64-encoded.
     */
    public static char[] createAndroidIdPassword() {
        byte[] random = randomBytes(32);
        String androidId = Settings.Secure.getString(LockSmithWrapper.appContext.getContentResolver(), "android_id");
        try {
            passwordRandom.write(random);
            androidIdKey.write(androidId.getBytes(UTF_8));
        } catch (StorageException e) {
            throw new RuntimeException(e);
        }
        final char[] passwordChars = androidId.toCharArray();
        // Base64.DEFAULT wraps lines and ends with a newline; getAndroidIdPassword uses the same
        // flag, so both methods produce identical characters.
        String encoded = Base64.encodeToString(PasswordKeyManager.deriveKey(passwordChars, random, true), Base64.DEFAULT);
        return encoded.toCharArray();
    }

    /**
     * Opens eight named stores from the factory; every method that reads or writes a store depends
     * on this having run first.
     */
    public static void initStores(StoreFactory factory) {
        store = factory;
        passwordKey = factory.openStore("from_password");
        vspKey = store.openStore("from_vspkey");
        salt = store.openStore("salt");
        verifyKey = store.openStore("verify");
        passwordType = store.openStore("pwd_type");
        passwordRandom = store.openStore("password_random");
        forgotPasscodeInProgress = store.openStore("forgot_passcode_in_progress");
        androidIdKey = store.openStore("android_id");
    }

    public static DevicePolicy getSetupHelper(Context context) {
        if (setupHelper == null) {
            setupHelper = LocksmithPreferences.getSetupPolicy(context);
        }
        return setupHelper;
    }

    private static ContentResolver getResolver() {
        return LockSmithWrapper.appContext.getContentResolver();
    }

    /**
     * Returns the first stored byte, which Java sign-extends, so stored values above 127 come back
     * negative; a read failure yields the UNKNOWN rule's value.
     */
    public static int getPasswordType() {
        int passwordType;
        try {
            byte[] bytes = PasswordKeyManager.passwordType.read();
            passwordType = bytes[0];
        } catch (StorageException e) {
            passwordType = PasswordSettings.ComplexityRule.UNKNOWN.getValue();
        }
        return passwordType;
    }

    /**
     * Recomputes the value that createAndroidIdPassword returned, from the stored salt; returns
     * null when no random salt was stored.
     */
    public static char[] getAndroidIdPassword() throws StorageException {
        String encoded;
        if (hasPasswordRandom()) {
            char[] passwordChars = null;
            String androidId = Settings.Secure.getString(LockSmithWrapper.appContext.getContentResolver(), "android_id");
            // The stored ID takes precedence over the current system ID, so the derived password
            // stays the same even if the system value changes; a mismatch is only logged.
            if (androidIdKey.exists()) {
                String storeId = new String(androidIdKey.read(), UTF_8);
                passwordChars = storeId.toCharArray();
                if (!Arrays.equals(androidIdKey.read(), androidId.getBytes(UTF_8))) {
                    LogHelper.error("LockSmith", "AndroidId stored in the file does not match with current system generated AndroidId.");
                }
            }
            if (passwordChars == null) {
                passwordChars = androidId.toCharArray();
            }
            byte[] random = passwordRandom.read();
            encoded = Base64.encodeToString(deriveKey(passwordChars, random, true), Base64.DEFAULT);
            return encoded.toCharArray();
        } else {
            return null;
        }
    }

    /**
     * Derives a key from the password and the stored salt, and decrypts from_password with it.
     * Under TIMA, that first key is passed to TimaKeyStoreUtils.readKey, whose result serves as a
     * second salt for deriving the real wrapping key; a null result returns null. The output is
     * not checked here, and callers pass it to checkMasterKey.
     */
    public static byte[] unwrapKeyFromPassword(char[] password) throws TimaKeyException {
        try {
            byte[] key;
            if (!PasswordPrefs.isUseTima()) {
                key = derivePasswordKey(password, salt.read());
            } else {
                byte[] timaSalt = TimaKeyStoreUtils.readKey("tima_key_alias", derivePasswordKey(password, salt.read()));
                if (timaSalt == null) {
                    return null;
                }
                key = derivePasswordKey(password, timaSalt);
            }
            return decryptKey(key, passwordKey.read());
        } catch (StorageException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Decrypts from_vspkey with the loaded external key, which gives the master key when that key
     * is the matching session key; returns null if no external key is loaded.
     */
    public static byte[] unwrapVspKey() {
        try {
            if (extVspKey != null) {
                return decryptKey(PasswordKeyManager.extVspKey, vspKey.read());
            }
            return null;
        } catch (StorageException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * from_vspkey holds a 16-byte IV followed by ciphertext the same length as the session key, so
     * a 48-byte store gives 32. Without that store, or if reading it fails, the length is 32.
     * Derived keys, new master keys and session keys all take this length.
     */
    public static int getKeyLength() {
        int length = 32;
        if (hasVspKey()) {
            try {
                length = vspKey.read().length - 16;
            } catch (StorageException e) {
                // no-op
            }
        }
        return length;
    }

    public static SessionListener getListener() {
        return listener;
    }

    /**
     * The token is the session key in unpadded, unwrapped Base64; a 32-byte key gives 43
     * characters.
     */
    public static String getSessionToken() {
        if (!hasSessionKey()) {
            return null;
        }
        return Base64.encodeToString(sessionKey, Base64.NO_PADDING | Base64.NO_WRAP);
    }

    /**
     * Returns 16 ASCII bytes, so writeVerifyFile stores 16 bytes of IV plus 16 bytes of
     * ciphertext, 32 in total.
     */
    private static byte[] getVerifyMarker() {
        return "VerifiedCorrect!".getBytes(UTF_8);
    }

    public static void handleLogout() {
        LogHelper.discard("LockSmith", "handleLogout");
        LockSmithWrapper.forgetKeyAndBroadcast();
        CoreService.sendLogOut();
    }

    public static byte[] derivePasswordKey(char[] password, byte[] salt) {
        return deriveKey(password, salt, false);
    }

    /**
     * Stretches the password into a key of getKeyLength bytes, using 15000 iterations, or 5000 for
     * Android-ID input. A zero return code from the crypto layer counts as failure and throws.
     */
    public static byte[] deriveKey(char[] password, byte[] salt, boolean fromAndroidId) {
        byte[] key = new byte[getKeyLength()];
        int androidIdIterations = 5000;
        int passwordIterations = 15000;
        int iterations = passwordIterations;
        if (fromAndroidId) {
            iterations = androidIdIterations;
        }
        int rc = crypto.deriveKey(password, salt, iterations, key.length, key);
        if (rc == 0) {
            throw new RuntimeException("hashPassword failed");
        }
        return key;
    }

    /**
     * Publishes the key as unwrapped Base64 by inserting it at the LockSmithKeyProvider key URI.
     */
    public static void storeKeyInProvider(byte[] key) {
        ContentValues values = new ContentValues();
        values.put("key", Base64.encodeToString(key, Base64.NO_WRAP));
        ContentResolver resolver = getResolver();
        resolver.insert(LockSmithKeyProvider.keyUri, values);
    }

    /**
     * True when the verify store remains but the password store is gone, as after deletePassword
     * and before a new password wraps the master key again.
     */
    public static boolean isPartiallyConfigured() {
        return (!hasPasswordKey() && hasVerifyFile());
    }

    public static boolean hasPasswordRandom() {
        boolean ret = false;
        try {
            ret = passwordRandom.exists();
        } catch (StorageException e) {
            // no-op
        }
        return ret;
    }

    public static boolean isShuttingDown() {
        return shuttingDown;
    }

    /**
     * Any TimaKeyException counts as having no key.
     */
    public static boolean hasTimaKey() {
        boolean hasKey = true;
        try {
            hasKey = TimaKeyStoreUtils.hasKey("tima_key_alias");
        } catch (TimaKeyException e) {
            hasKey = false;
        }
        return hasKey;
    }

    public static boolean hasPasswordKey() {
        boolean ret = false;
        try {
            ret = passwordKey.exists();
        } catch (StorageException e) {
            // no-op
        }
        return ret;
    }

    /**
     * cached chooses between the provider's cached-key URI and its main key URI.
     */
    public static void deleteKeyProvider(boolean cached) {
        ContentResolver resolver = getResolver();
        Uri u;
        if (cached) {
            u = LockSmithKeyProvider.cachedKeyUri;
        } else {
            u = LockSmithKeyProvider.keyUri;
        }
        resolver.delete(u, null, null);
    }

    /**
     * Accepts a Base64 external VSP key only if it decrypts from_vspkey to a master key that
     * passes checkMasterKey. The bytes are copied into a new array that clearExtVspKey can later
     * zero. Null or empty input, a failed check or a storage failure all return false and leave
     * any key already loaded in place.
     */
    public static boolean loadExtVspKey(String encextvsp) {
        boolean ok = false;
        try {
            if (encextvsp != null && encextvsp.length() != 0) {
                byte[] input = Base64.decode(encextvsp, Base64.NO_PADDING | Base64.NO_WRAP);
                if (verifyExtVspKey(input)) {
                    extVspKey = new byte[input.length];
                    System.arraycopy(input, 0, extVspKey, 0, input.length);
                    ok = true;
                }
            }
        } catch (StorageException e) {
            e.printStackTrace();
            ok = false;
        }
        return ok;
    }

    public static void setCrypto(CryptoOps crypto) {
        PasswordKeyManager.crypto = crypto;
    }

    /**
     * Only the presence of this store matters to isForgotPasscodeInProgress; storePassword erases
     * it, so setting a password clears the flag.
     */
    public static void setForgotPasscodeInProgress(boolean inprogress) {
        try {
            if (inprogress) {
                forgotPasscodeInProgress.write("RP incomplete".getBytes(UTF_8));
            } else {
                forgotPasscodeInProgress.erase();
            }
        } catch (StorageException e) {
            // no-op
        }
    }

    public static void setListener(SessionListener l) {
        listener = l;
    }

    /**
     * Logs in with a master key supplied directly. The key must match the verify store; then a
     * session key is made if no checksum is saved, the key is published to the provider, services
     * are notified and failed attempts are reset.
     */
    public static boolean completeLoginWithKey(Context ctx, byte[] masterKey, int passwordTypeLoc) {
        try {
            if (!hasPasswordKey()) {
                return false;
            }
            if (!checkMasterKey(masterKey)) {
                return false;
            }
            // When a checksum is already saved, no session key is generated, so the existing
            // from_vspkey and checksum stay as they are.
            if (LocksmithPreferences.getAppconnectChecksum(ctx) == null) {
                generateSessionKey(ctx, masterKey);
            }
            storeKeyInProvider(masterKey);
            LogHelper.discard("LockSmith", "Trying to find existing Divide configuration");
            CoreService.sendDivideConfigCheck();
            CoreService.sendMiClientCheck();
            CoreService.sendLogOut();
            PasswordPrefs.clearFailedAttempts();
            // pwd_type should not be overrode here;
            if (!passwordType.exists()) {
                byte[] val = new byte[1];
                val[0] = (byte) passwordTypeLoc;
                passwordType.write(val);
            }
            return true;
        } catch (StorageException e) {
            throw new RuntimeException(e);
        }
    }

    public static void goToHomeScreen() {
        Context ctx = LockSmithWrapper.appContext;
        Intent intent = new Intent("android.intent.action.MAIN");
        intent.addCategory("android.intent.category.HOME");
        // FLAG_ACTIVITY_NEW_TASK is needed to start an activity from the application context.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ctx.startActivity(intent);
    }

    /**
     * Follows the same login sequence as completeLoginWithKey, but gets the master key by
     * unwrapping the password store; an empty password returns false before any key derivation.
     * Afterwards it moves a non-TIMA setup over to TIMA when TIMA is reported in use.
     */
    public static boolean completeLoginWithPassword(Context ctx, char[] password, int passwordTypeParam) throws TimaKeyException {
        if (password.length == 0) {
            return false;
        }
        try {
            if (!hasPasswordKey()) {
                return false;
            }
            byte[] masterKey = unwrapKeyFromPassword(password);
            if (!checkMasterKey(masterKey)) {
                return false;
            }
            if (LocksmithPreferences.getAppconnectChecksum(ctx) == null) {
                generateSessionKey(ctx, masterKey);
            }
            storeKeyInProvider(masterKey);
            LogHelper.discard("LockSmith", "Trying to find existing Divide configuration");
            CoreService.sendDivideConfigCheck();
            CoreService.sendMiClientCheck();
            CoreService.sendLogOut();
            PasswordPrefs.clearFailedAttempts();
            // pwd_type should not be overrode here;
            if (!passwordType.exists()) {
                byte[] val = new byte[1];
                val[0] = (byte) passwordTypeParam;
                passwordType.write(val);
            }
            if (!PasswordPrefs.isUseTima()) {
                boolean useTima = MiClientConnector.isTimaInUse(LockSmithWrapper.appContext);
                PasswordPrefs.setUseTima(useTima);
                if (useTima) {
                    LogHelper.discard("LockSmith", "migrate to useTIMA.");
                    // The migration keeps the existing salt store. The key derived from that salt
                    // is given to TIMA together with a fresh 16-byte salt, and the master key is
                    // re-wrapped under the key derived from the fresh salt, which is the layout
                    // unwrapKeyFromPassword reads once useTima is set.
                    byte[] saltRandom = randomBytes(16);
                    TimaKeyStoreUtils.writeKey("tima_key_alias", saltRandom,
                            derivePasswordKey(password, salt.read()));
                    byte[] passwordDerivedKey = derivePasswordKey(password, saltRandom);
                    byte[] encPasswordKey = encryptKey(passwordDerivedKey, masterKey);
                    passwordKey.write(encPasswordKey);
                }
            }
            return true;
        } catch (StorageException e) {
            throw new RuntimeException(e);
        }
    }

    private static void showToast(int message) {
        Toast.makeText(LockSmithWrapper.appContext, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * True when an external VSP key is loaded but no password store exists, so unlocking can go
     * through the external key instead of a password.
     */
    public static boolean isReadyForVspUnlock() {
        return (!hasPasswordKey() && hasExtVspKey());
    }

    /**
     * Kills the background processes of every other running package whose checkSignatures result
     * against this package is non-negative; in PackageManager that covers matching signatures and
     * the case where neither package is signed.
     */
    private static void killOtherApps() {
        Context ctx = LockSmithWrapper.appContext;
        PackageManager pm = ctx.getPackageManager();
        ActivityManager activityManager = (ActivityManager) ctx
                .getSystemService(Context.ACTIVITY_SERVICE);
        String ownPackage = ctx.getPackageName();
        if (activityManager != null) {
            if (activityManager.getRunningAppProcesses() != null) {
                for (ActivityManager.RunningAppProcessInfo procInfo : activityManager
                        .getRunningAppProcesses()) {
                    for (String pkg : procInfo.pkgList) {
                        if (!pkg.equals(ownPackage)) {
                            if (pm.checkSignatures(ownPackage, pkg) >= 0) {
                                LogHelper.discard("LockSmith", "Stopping app " + pkg);
                                activityManager.killBackgroundProcesses(pkg);
                            }
                        }
                    }

                }
            }
        }
    }

    /**
     * Re-wraps the master key held by LockSmithWrapper under the new password and a new salt; the
     * verify store must already exist, and the master key itself is not replaced.
     */
    public static void changePassword(Context ctx, char[] newPassword, int passwordTypeLoc, boolean setupModeParam, int msgcode) throws TimaKeyException {
        if (!hasVerifyFile()) {
            throw new RuntimeException("Cannot change password without verify file!");
        }
        byte[] existingKey = LockSmithWrapper.getKey();
        try {
            storePassword(existingKey, newPassword, passwordTypeLoc);
            // In setup mode the inputs of the Android-ID password are erased, so
            // getAndroidIdPassword returns null afterwards.
            if (setupModeParam) {
                deleteRandomAndroidId();
            }
            // The current policy is recorded and the password added to history only after the
            // store step succeeded.
            new PasswordPolicyDigest(PasswordPolicyDigest.Source.CURRENT).save();
            loginState.addToHistory(ctx, newPassword);
            // Zero means no toast; any other value is used as a string resource id.
            if (msgcode != 0) {
                showToast(msgcode);
            }
        } catch (StorageException e) {
            throw new RuntimeException(e);
        }
    }

    public static boolean hasVerifyFile() {
        boolean ret = false;
        try {
            ret = verifyKey.exists();
        } catch (StorageException e) {
            // no-op
        }
        return ret;
    }

    /**
     * Accepts the token only if it equals the saved checksum, which generateSessionKey sets to the
     * uppercase hex SHA-256 of the session key. On success the in-memory session key is zeroed. On
     * failure with no session key in memory, the saved checksum is removed, so the next login
     * generates a new session key.
     */
    public static boolean verifyStoredPassword(Context ctx, String sessiontoken) {
        boolean ok = false;
        if (sessiontoken != null && sessiontoken.length() != 0) {
            String cksum = LocksmithPreferences.getAppconnectChecksum(ctx);
            if (sessiontoken.equals(cksum)) {
                ok = true;
            }
        }
        if (!ok) {
            if (!hasSessionKey()) {
                LocksmithPreferences.removeAppconnectChecksum(ctx);
            }
        } else if (hasSessionKey()) {
            clearSessionKey();
        }
        return ok;
    }

    /**
     * Decrypts the verify store with the candidate and compares the result to the marker. If
     * decryptCbc itself reports failure, decryptKey throws instead of this method returning false.
     */
    private static boolean checkMasterKey(byte[] masterKey) throws StorageException {
        if (masterKey == null) {
            return false;
        }
        byte[] decrypted = decryptKey(masterKey, verifyKey.read());
        return Arrays.equals(decrypted, getVerifyMarker());
    }

    public static void clearSetupHelper() {
        setupHelper = null;
    }

    /**
     * Returns false for null or when no password store exists, before the verify store is read.
     */
    public static boolean verifyKeyBytes(@NonNull byte[] keyBytes) {

        if (keyBytes == null) {
            return false;
        }
        if (!hasPasswordKey()) {
            return false;
        }
        try {
            return checkMasterKey(keyBytes);
        } catch (StorageException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Starts over with a fresh master key. It clears the old password stores and the external key,
     * stops related apps, discards the data directory and resets the database. The verify store
     * must not exist yet.
     */
    public static void createPassword(Context ctx, char[] newKey, int passwordTypeLoc, boolean setupModeParam) throws TimaKeyException {
        if (hasVerifyFile()) {
            throw new RuntimeException("Cannot create password when verify file exists!");
        }
        deletePassword();
        clearExtVspKey();
        killOtherApps();
        // Renaming into the trash directory is quick and lets the deletion finish asynchronously.
        // If the trash directory can't be made or the rename fails, the container is deleted in
        // place, which blocks.
        if (!Util.trashDir.exists() && !Util.trashDir.mkdir()) {
            LogHelper.error("LockSmith", "Failed to create temp directory for container deletion, falling back to blocking delete");
            Util.deleteRecursively(Util.appConnectDir);
        } else {
            String fn = Base64.encodeToString(randomBytes(8), Base64.URL_SAFE);
            if (!Util.appConnectDir.renameTo(new File(Util.trashDir, fn))) {
                LogHelper.error("LockSmith", "Failed to rename container to temp directory, falling back to blocking delete");
                Util.deleteRecursively(Util.appConnectDir);
            } else {
                Util.deleteTrashAsync();
            }
        }
        DatabaseHelper dbHelper = DatabaseHelper.INSTANCE;
        dbHelper.resetDatabase(LockSmithWrapper.appContext);
        try {
            if (setupModeParam) {
                deleteRandomAndroidId();
            }
            // The order matters. The verify store must exist before completeLoginWithPassword runs
            // checkMasterKey, and the password store must exist before that login unwraps it. The
            // master key length follows getKeyLength, so a leftover from_vspkey store sets it;
            // otherwise it is 32.
            byte[] generatedMasterKey = randomBytes(getKeyLength());
            writeVerifyFile(generatedMasterKey);
            storePassword(generatedMasterKey, newKey, passwordTypeLoc);
            // Generating the session key here saves a checksum, so the login below keeps this
            // session key instead of making another, unless hashing returned null.
            generateSessionKey(ctx, generatedMasterKey);
            completeLoginWithPassword(ctx, newKey, passwordTypeLoc);
            new PasswordPolicyDigest(PasswordPolicyDigest.Source.CURRENT).save();
            loginState.addToHistory(ctx, newKey);
        } catch (StorageException e) {
            throw new RuntimeException(e);
        }
    }


    /**
     * Checks a password without logging in: no session key, no provider write and no
     * notifications.
     */
    public static boolean checkPassword(char[] password) throws TimaKeyException {
        if (password.length == 0) {
            return false;
        }
        try {
            if (!hasPasswordKey()) {
                return false;
            }
            return checkMasterKey(unwrapKeyFromPassword(password));
        } catch (StorageException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Writes a fresh 16-byte salt, then the master key encrypted under the password-derived key,
     * then the type byte, and clears the forgot-passcode marker. Under TIMA, a second random salt
     * is stored through TIMA and used for the derivation, as unwrapKeyFromPassword expects.
     */
    private static void storePassword(byte[] masterKey, char[] newPassword, int passwordTypeLoc) throws StorageException, TimaKeyException {
        byte[] pwdSalt = randomBytes(16);
        salt.write(pwdSalt);
        byte[] passwordDerivedKey;
        if (!PasswordPrefs.isUseTima()) {
            passwordDerivedKey = derivePasswordKey(newPassword, pwdSalt);
        } else {
            byte[] saltRandom = randomBytes(16);
            TimaKeyStoreUtils.writeKey("tima_key_alias", saltRandom,
                    derivePasswordKey(newPassword, pwdSalt));
            passwordDerivedKey = derivePasswordKey(newPassword, saltRandom);
        }
        byte[] encPasswordKey = encryptKey(passwordDerivedKey, masterKey);
        passwordKey.write(encPasswordKey);
        byte[] val = new byte[1];
        val[0] = (byte) passwordTypeLoc;
        passwordType.write(val);
        forgotPasscodeInProgress.erase();
    }

    /**
     * Decrypts from_vspkey with the candidate session key and checks the result against the verify
     * store.
     */
    static boolean verifyExtVspKey(byte[] encvsp) throws StorageException {
        byte[] key = decryptKey(encvsp, vspKey.read());
        return checkMasterKey(key);
    }

    private static void writeVerifyFile(byte[] masterKey) throws StorageException {
        byte[] encVerifyKey = encryptKey(masterKey, getVerifyMarker());
        verifyKey.write(encVerifyKey);
    }

    private static boolean hasSessionKey() {
        return sessionKey != null;
    }

    /**
     * Makes a random session key of getKeyLength bytes and saves its uppercase hex SHA-256 as the
     * checksum, removing the checksum if hashing returns null. It then writes the master key
     * encrypted under the session key to from_vspkey, replacing any previous value.
     */
    private static void generateSessionKey(Context ctx, byte[] masterKey) throws StorageException {
        byte[] keymaterial = randomBytes(getKeyLength());
        sessionKey = new byte[keymaterial.length];
        System.arraycopy(keymaterial, 0, sessionKey, 0, keymaterial.length);
        byte[] cksum = crypto.sha256(sessionKey);
        String hexCksum = null;
        if (cksum != null) {
            hexCksum = HexUtils.toHexUpper(cksum);
        }
        if (hexCksum != null) {
            LocksmithPreferences.setAppconnectChecksum(ctx, hexCksum);
        } else {
            LogHelper.error("LockSmith", "Unable to generate checksum");
            LocksmithPreferences.removeAppconnectChecksum(ctx);
        }
        byte[] newVspkey = encryptKey(sessionKey, masterKey);
        vspKey.write(newVspkey);
    }

    /**
     * Splits data into the leading 16-byte IV and the ciphertext. The plaintext buffer is the same
     * length as the ciphertext, so no padding is removed; a 48-byte store yields 32 bytes.
     */
    private static byte[] decryptKey(byte[] key, byte[] data) {
        byte[] plainText;
        byte[] iv = new byte[16];
        byte[] inputBytes = new byte[(data.length - iv.length)];
        plainText = new byte[inputBytes.length];
        System.arraycopy(data, 0, iv, 0, iv.length);
        System.arraycopy(data, iv.length, inputBytes, 0, inputBytes.length);
        boolean result = crypto.decryptCbc(key, iv, inputBytes, plainText);
        if (!result) {
            throw new RuntimeException("decryptCBC failed");
        }
        return plainText;
    }

    /**
     * Erases the key stores, the external key, the global key and the preferences. A failure on
     * one store is logged and the rest are still erased. The locksmith version is written back
     * after the preferences are cleared.
     */
    public static void deleteAll() {
        SecureStore[] stores = {passwordKey, vspKey, salt, verifyKey, passwordType,
                passwordRandom, androidIdKey};
        for (SecureStore s : stores) {
            try {
                s.erase();
            } catch (StorageException e) {
                LogHelper.errorWithCause("LockSmith", "SecureKeyException in deleteAll", e);
            }
        }
        deletePassword();
        clearExtVspKey();
        GlobalKeyHolder.INSTANCE.clearKey();
        LocksmithPreferences.clear(LockSmithWrapper.appContext);
        LocksmithPreferences.storeLocksmithVersion(LockSmithWrapper.appContext);
        PasswordPrefs.clearFailedAttempts();
    }

    public static void clearExtVspKey() {
        if (hasExtVspKey()) {
            Arrays.fill(extVspKey, (byte) 0);
            extVspKey = null;
        }
    }

    private static void deleteRandomAndroidId() throws StorageException {
        passwordRandom.erase();
        androidIdKey.erase();
    }

    /**
     * Erases the password store and its salt, plus the TIMA entry when TIMA is in use. The verify
     * and VSP stores remain, which leaves the state that isPartiallyConfigured detects.
     */
    public static void deletePassword() {
        SecureStore[] stores = {passwordKey, salt};
        for (SecureStore s : stores) {
            try {
                s.erase();
            } catch (StorageException e) {
                LogHelper.errorWithCause("LockSmith", "SecureKeyException in deletePassword", e);
            }
        }
        if (PasswordPrefs.isUseTima()) {
            try {
                TimaKeyStoreUtils.deleteKey("tima_key_alias");
            } catch (TimaKeyException e) {
                LogHelper.error("LockSmith", "TIMAKeyException in deletePassword");
            }
        }
        CoreService.sendLogOut();
    }

    /**
     * Zero-fills the array before dropping the reference.
     */
    public static void clearSessionKey() {
        if (hasSessionKey()) {
            Arrays.fill(sessionKey, (byte) 0);
            sessionKey = null;
        }
    }

    public static void logout(boolean silent) {
        doLogout(silent, false);
    }

    /**
     * Acts only when a global key is held. In darkmode it deletes the cached provider entry and
     * calls forgetKeyAndKill; otherwise it deletes the main entry and calls handleLogout. A
     * non-silent logout also goes to the home screen and shows a toast.
     */
    public static void doLogout(boolean silent, boolean darkmode) {
        if (GlobalKeyHolder.INSTANCE.hasKey()) {
            LogHelper.discard("LockSmith", "doLogout()");
            deleteKeyProvider(darkmode);
            if (darkmode) {
                LockSmithWrapper.forgetKeyAndKill();
            } else {
                handleLogout();
            }
            if (!silent) {
                goToHomeScreen();
                showToast(R.string.logout_toast);
            }
        } else {
            LogHelper.discard("LockSmith", "not logged in, ignoring doLogout");
        }
    }

    public static void shutdown() {
        shutdownApp(true);
    }

    /**
     * Forgets the key, optionally goes home, and stops related apps only below KitKat. The cached
     * provider entry is deleted on a background thread about a second later, and shuttingDown is
     * reset before that thread runs.
     */
    public static void shutdownApp(boolean goHome) {
        shuttingDown = true;
        LogHelper.discard("LockSmith", "doShutdown");
        LockSmithWrapper.forgetKeyAndKill();
        if (goHome) {
            goToHomeScreen();
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            killOtherApps();
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    LogHelper.discard("LockSmith", "InterruptedException in doShutdown");
                }
                PasswordKeyManager.deleteKeyProvider(true);
            }
        }).start();
        shuttingDown = false;
    }

    /**
     * Sets a password using the external VSP key: it decrypts from_vspkey to the master key,
     * checks it, wraps it under the new password, then logs in. It throws unless both the external
     * key and from_vspkey exist.
     */
    public static void enableAccess(Context ctx, char[] newPassword, int passwordTypeLoc, boolean setupModeParam) throws TimaKeyException {
        if (!hasExtVspKey()) {
            throw new RuntimeException(
                    "Cannot enable access when ext VSP key doesn't exist!");
        }
        if (!hasVspKey()) {
            throw new RuntimeException(
                    "Cannot enable access when from_vspkey doesn't exist!");
        }
        try {
            if (setupModeParam) {
                deleteRandomAndroidId();
            }
            byte[] masterKey = decryptKey(extVspKey, vspKey.read());
            if (!checkMasterKey(masterKey)) {
                throw new RuntimeException("Invalid master key from extVspkey!");
            }
            storePassword(masterKey, newPassword, passwordTypeLoc);
            // The external key is zeroed as soon as the password store holds the master key,
            // before the login step.
            clearExtVspKey();
            completeLoginWithPassword(ctx, newPassword, passwordTypeLoc);
            new PasswordPolicyDigest(PasswordPolicyDigest.Source.CURRENT).save();
            loginState.addToHistory(ctx, newPassword);
        } catch (StorageException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Encrypts data under key with a fresh random 16-byte IV and returns the IV followed by
     * ciphertext of the same length as data, so a 16-byte input gives 32 bytes; decryptKey reads
     * back this layout.
     */
    private static byte[] encryptKey(byte[] key, byte[] data) {
        byte[] iv = randomBytes(16);
        byte[] inputBytes;
        byte[] encBytes;
        inputBytes = data;
        encBytes = new byte[data.length];
        boolean encryptCBC = crypto.encryptCbc(key, iv, inputBytes, encBytes);
        if (!encryptCBC) {
            throw new RuntimeException("encryptCBC failed");
        }
        byte[] output = new byte[iv.length + data.length];
        System.arraycopy(iv, 0, output, 0, iv.length);
        System.arraycopy(encBytes, 0, output, iv.length, encBytes.length);
        return output;
    }

    public static boolean hasExtVspKey() {
        return extVspKey != null;
    }

    public static boolean isForgotPasscodeInProgress() {
        boolean ret = false;
        try {
            ret = forgotPasscodeInProgress.exists();
        } catch (StorageException e) {
            // no-op
        }
        return ret;
    }

    public static boolean hasVspKey() {
        boolean ret = false;
        try {
            ret = (vspKey.exists());
        } catch (StorageException e) {
            // no-op
        }
        return ret;
    }

    /**
     * Fills the array from the crypto layer's random source.
     */
    public static byte[] randomBytes(int len) {
        byte[] rv = new byte[len];
        crypto.fillRandom(rv);
        return rv;
    }
}
