package com.valmelix.locksmith;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.widget.TextView;

import org.robolectric.shadows.ShadowContentResolver;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;

/**
 * What the screens of issue 8 need around them: platform and wrapped apps installed with intent filters, the
 * policy as the app stores it, a password (so the key is cached) and files encrypted with the app's own FileUtils.
 */
final class Issue8Kit {

    private Issue8Kit() {
    }

    /** Installs package pkg with activity pkg.A and the filters; "valmelix." packages are signed like LockSmith. */
    static ComponentName install(String pkg, IntentFilter... filters) {
        return install(AppDriver.app(), pkg, filters);
    }

    static ComponentName install(Context context, String pkg, IntentFilter... filters) {
        PackageManager pm = context.getPackageManager();
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        if (pkg.startsWith("valmelix.")) {
            info.signatures = sign(context);
        }
        shadowOf(pm).installPackage(info);
        ComponentName name = new ComponentName(pkg, pkg + ".A");
        ActivityInfo activity = new ActivityInfo();
        activity.packageName = pkg;
        activity.name = name.getClassName();
        activity.exported = true;
        activity.applicationInfo = info.applicationInfo;
        shadowOf(pm).addOrUpdateActivity(activity);
        for (IntentFilter filter : filters) {
            filter.addCategory("android.intent.category.DEFAULT");
            shadowOf(pm).addIntentFilterForActivity(name, filter);
        }
        return name;
    }

    /** LockSmith's signatures; signs it first when the host left it unsigned (a device install is signed). */
    static Signature[] sign(Context context) {
        PackageInfo own = shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName());
        if (own.signatures == null) {
            own.signatures = new Signature[] { new Signature("30820100") };
        }
        return own.signatures;
    }

    static IntentFilter filter(String action, String type, String scheme) {
        IntentFilter filter = new IntentFilter(action);
        try {
            if (type != null) {
                filter.addDataType(type);
            }
        } catch (IntentFilter.MalformedMimeTypeException e) {
            throw new IllegalArgumentException(e);
        }
        if (scheme != null) {
            filter.addDataScheme(scheme);
        }
        return filter;
    }

    /** The lockdown policy the DM provider stores, with the AppConnect parameters given as name, value pairs. */
    static void policy(String... parms) {
        StringBuilder xml = new StringBuilder("<wap-provisioningdoc><characteristic type=\"AppConnectPolicy\">");
        for (int i = 0; i < parms.length; i += 2) {
            xml.append("<parm name=\"").append(parms[i]).append("\" value=\"").append(parms[i + 1]).append("\"/>");
        }
        LocksmithPreferences.setLockdownPolicy(AppDriver.app(), xml.append("</characteristic></wap-provisioningdoc>").toString());
    }

    /** Boots the app and creates a password as the create-password screen does, so the container key is cached. */
    static void unlock() throws Exception {
        sign(AppDriver.app());
        // LockSmith's own screens ask its key provider, as a device would name the caller.
        shadowOf(ShadowContentResolver.getProvider(LockSmithKeyProvider.keyUri)).setCallingPackage(AppDriver.app().getPackageName());
        AppDriver.run();
        PasswordKeyManager.createPassword(AppDriver.app(), "Unl0ck-Me!".toCharArray(), 0, false);
        AppDriver.run();
    }

    /** Writes the bytes encrypted, bound to name (null: the file's path), as the app does. */
    static File encrypt(File file, String name, byte[] bytes) throws Exception {
        file.getParentFile().mkdirs();
        FileUtils.writeStream(new ByteArrayInputStream(bytes), file, name);
        return file;
    }

    static byte[] decrypt(Uri uri) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        FileUtils.readUri(AppDriver.app(), uri, out);
        return out.toByteArray();
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
