package com.valmelix.locksmith;

import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Process;

import com.dd.plist.NSDictionary;
import com.elrero.MdmClient;
import com.valmelix.mdm.appconfig.AppConfig;

import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowContentResolver;

import java.nio.charset.StandardCharsets;

/**
 * Wrapped apps (valmelix.* packages signed like LockSmith) as callers of LockSmith's providers, and the MDM client
 * sending their policies.
 */
final class WrappedApp {

    static final String MAIL = "valmelix.com.example.mail";
    private static final Signature SIGNATURE = new Signature("3082010a0282010100c0ffee");
    private static int nextUid = 10200;

    private WrappedApp() {
    }

    /** Signs LockSmith and installs the package with the same signature and the ACCESS_KEY permission; its uid. */
    static int install(String packageName) {
        PackageManager pm = AppDriver.app().getPackageManager();
        shadowOf(pm).getInternalMutablePackageInfo(AppDriver.app().getPackageName()).signatures = new Signature[] { SIGNATURE };
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.versionName = "1.0";
        info.versionCode = 1;
        info.signatures = new Signature[] { SIGNATURE };
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.uid = nextUid++;
        shadowOf(pm).installPackage(info);
        shadowOf(AppDriver.app()).grantPermissions(Process.myPid(), info.applicationInfo.uid, "com.valmelix.locksmith.permission.ACCESS_KEY");
        return info.applicationInfo.uid;
    }

    /** The resolver, with the binder reporting the package (uid, and calling package to the uri's provider) as caller. */
    static ContentResolver as(String packageName, Uri uri) {
        try {
            ShadowBinder.setCallingUid(AppDriver.app().getPackageManager().getApplicationInfo(packageName, 0).uid);
        } catch (PackageManager.NameNotFoundException e) {
            ShadowBinder.setCallingUid(Process.myUid() + 1);
        }
        shadowOf(ShadowContentResolver.getProvider(uri)).setCallingPackage(packageName);
        return AppDriver.app().getContentResolver();
    }

    /** A policy as the MDM client sends it: type and plist of the key/value pairs. */
    static ContentValues policy(String packageName, AppConfig.PolicyType type, Object... pairs) {
        NSDictionary plist = new NSDictionary();
        for (int i = 0; i < pairs.length; i += 2) {
            plist.put((String) pairs[i], pairs[i + 1]);
        }
        ContentValues values = new ContentValues();
        values.put("packageName", packageName);
        values.put("uuid", packageName + type);
        values.put("state", "PENDING_ENABLE");
        values.put("typeId", type.getCode());
        values.put("config", plist.toXMLPropertyList().getBytes(StandardCharsets.UTF_8));
        return values;
    }

    /** The MDM client sends the policies (bulk insert on com.valmelix.mdm.appconfig) and LockSmith stores them. */
    static void sendPolicies(ContentValues... policies) {
        Uri uri = Uri.parse("content://com.valmelix.mdm.appconfig");
        ShadowBinder.setCallingUid(MdmClient.UID);
        shadowOf(ShadowContentResolver.getProvider(uri)).setCallingPackage(MdmClient.PACKAGE);
        AppDriver.app().getContentResolver().bulkInsert(uri, policies);
        ShadowBinder.reset();
        AppDriver.run();
    }
}
