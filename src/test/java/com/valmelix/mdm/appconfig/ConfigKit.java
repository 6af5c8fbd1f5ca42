package com.valmelix.mdm.appconfig;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ServiceInfo;
import android.content.pm.Signature;
import android.net.Uri;

import com.dd.plist.NSDictionary;
import com.elrero.MdmClient;
import com.valmelix.locksmith.AppDriver;
import com.valmelix.locksmith.PasswordKeyManager;
import com.valmelix.locksmith.login.password.PasswordSettings;

import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowPackageManager;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/** Shared steps of the app-config tests: the password, the MDM client's policy pushes, wrapped apps. */
final class ConfigKit {
    static final String MAIL = "valmelix.com.example.mail";
    static final String NOTES = "valmelix.com.example.notes";
    static final int TYPE = PasswordSettings.ComplexityRule.COMPLEX.getValue();

    private ConfigKit() {
    }

    static char[] password() {
        return "Secret#123".toCharArray();
    }

    /** Creates the password as the create-password screen does, which logs in and caches the key. */
    static void createPassword() throws Exception {
        AppDriver.run();
        PasswordKeyManager.createPassword(AppDriver.app(), password(), TYPE, false);
        AppDriver.run();
    }

    /** Logs in again as the unlock screen does. */
    static void logIn() throws Exception {
        PasswordKeyManager.completeLoginWithPassword(AppDriver.app(), password(), TYPE);
        AppDriver.run();
    }

    /** A policy as the MDM client sends it: the plist of the key/value pairs. */
    static ContentValues policy(String pkg, String uuid, AppConfig.PolicyType type, String... keyValues) {
        NSDictionary plist = new NSDictionary();
        for (int i = 0; i < keyValues.length; i += 2) {
            plist.put(keyValues[i], keyValues[i + 1]);
        }
        ContentValues cv = new ContentValues();
        cv.put("packageName", pkg);
        cv.put("uuid", uuid);
        cv.put("state", AppConfig.PendingAction.PENDING_ENABLE.name());
        cv.put("typeId", type.getCode());
        cv.put("config", plist.toXMLPropertyList().getBytes(StandardCharsets.UTF_8));
        return cv;
    }

    /** The MDM client's bulk insert on content://com.valmelix.mdm.appconfig; then the app runs. */
    static int push(ContentValues... policies) {
        Uri uri = Uri.parse("content://com.valmelix.mdm.appconfig");
        shadowOf(ShadowContentResolver.getProvider(uri)).setCallingPackage(MdmClient.PACKAGE);
        ShadowBinder.setCallingUid(MdmClient.UID);
        int result = AppDriver.app().getContentResolver().bulkInsert(uri, policies);
        ShadowBinder.reset();
        AppDriver.run();
        return result;
    }

    /** Installs a wrapped app signed like LockSmith (which gets a signing certificate), with a launcher activity. */
    static void installWrapped(String pkg, int uid) {
        ShadowPackageManager pm = shadowOf(AppDriver.app().getPackageManager());
        PackageInfo own = pm.getInternalMutablePackageInfo(AppDriver.app().getPackageName());
        if (own.signatures == null) {
            own.signatures = new Signature[] { new Signature("30820100") };
        }
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.signatures = own.signatures;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.uid = uid;
        pm.installPackage(info);
        ComponentName main = new ComponentName(pkg, pkg + ".Main");
        pm.addActivityIfNotPresent(main);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        pm.addIntentFilterForActivity(main, launcher);
    }

    /** A wrapped app's startService: Android resolves the intent by LockSmith's manifest filters. */
    static void startFromApp(Intent intent) {
        ServiceInfo service = AppDriver.app().getPackageManager().resolveService(intent, 0).serviceInfo;
        AppDriver.app().startService(new Intent(intent).setClassName(service.packageName, service.name));
        AppDriver.run();
    }

    /** The last HANDLE_CONFIG sent to the app, or null. */
    static Intent lastConfig(String pkg) {
        Intent last = null;
        for (Intent intent : AppDriver.otherAppStarts) {
            if ("valmelix.com.elrero.HANDLE_CONFIG".equals(intent.getAction()) && pkg.equals(intent.getPackage())) {
                last = intent;
            }
        }
        return last;
    }

    static List<Intent> broadcasts(String action) {
        List<Intent> found = new ArrayList<>();
        for (Intent intent : shadowOf(AppDriver.app()).getBroadcastIntents()) {
            if (action.equals(intent.getAction())) {
                found.add(intent);
            }
        }
        return found;
    }

    static AppConfig stored(String pkg, AppConfig.PolicyType type) {
        return DatabaseHelper.INSTANCE.load(AppDriver.app(), new NameCodePair(pkg, type.getCode()));
    }
}
