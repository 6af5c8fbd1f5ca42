package com.valmelix.locksmith;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.database.Cursor;
import android.net.Uri;

import com.valmelix.locksmith.login.password.PasswordSettings;
import com.valmelix.locksmith.storage.TimaKeyException;

import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowContentResolver;

/**
 * Calls LockSmithDMProvider as another app does: Binder reports the caller's uid and the provider the caller's
 * package, as Android sets them for a call that comes in through the provider's binder.
 */
final class MdmCall {

    static final String DM = "content://com.valmelix.locksmith.dmprovider/";
    private static final Signature[] LOCKSMITH_SIGNATURE = { new Signature("30820102") };

    private MdmCall() {
    }

    /** As on a device: LockSmith is signed, and its own calls to its key provider come from LockSmith. */
    static void device() {
        Application app = AppDriver.app();
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures = LOCKSMITH_SIGNATURE;
        shadowOf(ShadowContentResolver.getProvider(LockSmithKeyProvider.keyUri)).setCallingPackage(app.getPackageName());
    }

    /** The user creates a password, which unlocks the container. */
    static void createPassword() throws TimaKeyException {
        PasswordKeyManager.createPassword(AppDriver.app(), "1234".toCharArray(), PasswordSettings.ComplexityRule.SIMPLE.getValue(), false);
        AppDriver.run();
    }

    /** The app starts on the device and the user creates a password. */
    static void startUnlocked() throws TimaKeyException {
        AppDriver.run();
        device();
        createPassword();
    }

    /** Installs an app signed like LockSmith. */
    static void installSignedApp(String pkg, int uid) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.signatures = LOCKSMITH_SIGNATURE;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.uid = uid;
        shadowOf(AppDriver.app().getPackageManager()).installPackage(info);
    }

    /** The next calls to LockSmithDMProvider come from the app with this uid and package. */
    static void from(int uid, String pkg) {
        ShadowBinder.setCallingUid(uid);
        shadowOf(ShadowContentResolver.getProvider(Uri.parse(DM))).setCallingPackage(pkg);
    }

    static Cursor query(String path, String... args) {
        return AppDriver.app().getContentResolver().query(Uri.parse(DM + path), args, null, null, null);
    }

    /** The first value of the answer to the path, or null without an answer. */
    static String value(String path, String... args) {
        Cursor cursor = query(path, args);
        if (cursor == null || !cursor.moveToFirst()) {
            return null;
        }
        String value = cursor.getString(0);
        cursor.close();
        return value;
    }
}
