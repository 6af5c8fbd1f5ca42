package com.valmelix.locksmith;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.os.Process;
import android.provider.MediaStore;

import com.dd.plist.NSDictionary;
import com.elrero.MdmClient;
import com.valmelix.locksmith.login.password.PasswordSettings;
import com.valmelix.locksmith.storage.TimaKeyException;
import com.valmelix.mdm.appconfig.AppConfig;
import com.valmelix.transformer.wrapper.FPFile;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Drives the app as Android would: runs the services it starts (one instance each) and the loopers' queued work;
 * installs other apps, makes calls come from them (the MDM client's among them), creates the user's password and
 * writes and reads the container's encrypted files.
 */
public final class AppDriver {

    /**
     * One controller per component, kept across run() calls, so a service is created once and
     * every later start reaches the same instance.
     */
    private static final Map<ComponentName, ServiceController<? extends Service>> services = new HashMap<>();

    /** A wrapped app. */
    public static final String MAIL = "valmelix.com.example.mail";
    /** The password and its type that createPassword() creates. */
    public static final String PASSWORD = "Secret12";
    private static final int TYPE = PasswordSettings.ComplexityRule.ALPHANUMERIC.getValue();
    /** LockSmithDMProvider, the MDM client's way into LockSmith. */
    public static final String DM = "content://com.valmelix.locksmith.dmprovider/";

    /**
     * Each install takes the next uid, so two installed packages never share one.
     */
    private static int nextUid = 10200;

    /** Service intents that run() passed to other apps by package (e.g. configs to wrapped apps), in order. */
    public static final List<Intent> otherAppStarts = new ArrayList<>();

    private AppDriver() {
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Runs every started service and queued task until nothing is left; delayed tasks wait. */
    @SuppressWarnings("unchecked")
    public static void run() {
        // A cap of 50 starts per call stops a service that keeps starting itself from looping
        // forever. Starts left over wait for the next run().
        for (int round = 0; round < 50; round++) {
            // Queued work runs before the next start is taken, so starts it posts are seen in this
            // round.
            idleLoopers();
            Intent intent = shadowOf(app()).getNextStartedService();
            if (intent == null) {
                idleLoopers();
                return;
            }
            ComponentName name = intent.getComponent();
            // A start without a component names only a package. It goes to another app and is
            // recorded, not run.
            if (name == null) {
                otherAppStarts.add(intent);
                continue;
            }
            ServiceController<? extends Service> controller = services.get(name);
            if (controller == null) {
                try {
                    // Built and created only on first start; the controller is stored below for
                    // reuse.
                    controller = Robolectric.buildService((Class<? extends Service>) Class.forName(name.getClassName()), intent).create();
                } catch (ClassNotFoundException e) {
                    continue; // another app's service
                }
                services.put(name, controller);
            }
            // Every start is passed flags 0 and start id 1.
            controller.withIntent(intent).startCommand(0, 1);
        }
    }

    private static void idleLoopers() {
        // Three passes, because idling one looper can post work to another that was already idled.
        for (int i = 0; i < 3; i++) {
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                shadowOf(looper).idle();
            }
        }
    }

    /** The service instance that run() created for the class, or null. */
    public static <T extends Service> T service(Class<T> cls) {
        // Keyed by this app's package, so only this app's own services are found.
        ServiceController<? extends Service> controller = services.get(new ComponentName(app(), cls));
        return controller == null ? null : cls.cast(controller.get());
    }

    /** The text of the notification posted under the id, or null. */
    public static String notificationText(int id) {
        NotificationManager manager = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(manager).getNotification(id);
        // String.valueOf turns a missing text into the string "null", not null. Only a missing
        // notification gives null.
        return notification == null ? null : String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    /**
     * Installs the app pkg (with the next free uid) and its exported activity pkg.A with the intent filters (the DEFAULT
     * category added); a wrapped app (a "valmelix." package) is signed like LockSmith, with the signatures the package
     * manager reports for LockSmith, and so holds LockSmith's signature permission ACCESS_KEY.
     */
    public static ComponentName install(String pkg, IntentFilter... filters) {
        return install(app(), pkg, filters);
    }

    /** install(pkg, filters) with the context's package manager, for an application that sets up its device. */
    public static ComponentName install(Context context, String pkg, IntentFilter... filters) {
        ShadowPackageManager pm = shadowOf(context.getPackageManager());
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.versionName = "1.0";
        info.versionCode = 1;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.uid = nextUid++;
        if (pkg.startsWith("valmelix.")) {
            // This is the same array object as LockSmith's. Replace it rather than change its
            // elements, or LockSmith's signatures change too.
            info.signatures = pm.getInternalMutablePackageInfo(context.getPackageName()).signatures;
            // The grant is for this process and the new uid, matching how calls from that app are
            // made to appear.
            shadowOf(app()).grantPermissions(Process.myPid(), info.applicationInfo.uid, "com.valmelix.locksmith.permission.ACCESS_KEY");
        }
        pm.installPackage(info);
        ComponentName name = new ComponentName(pkg, pkg + ".A");
        ActivityInfo activity = new ActivityInfo();
        activity.packageName = pkg;
        activity.name = name.getClassName();
        activity.exported = true;
        activity.applicationInfo = info.applicationInfo;
        pm.addOrUpdateActivity(activity);
        for (IntentFilter filter : filters) {
            // The caller's filter object itself gains the category.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            pm.addIntentFilterForActivity(name, filter);
        }
        return name;
    }

    /** An intent filter of another app for the action, with the data type and scheme when given. */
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

    /** The uid of the installed package; for a package that is not installed, a uid no app has. */
    public static int uid(String pkg) {
        try {
            return app().getPackageManager().getApplicationInfo(pkg, 0).uid;
        } catch (PackageManager.NameNotFoundException e) {
            return Process.myUid() + 1;
        }
    }

    /**
     * The resolver, with the next calls to the uri's provider coming from the app (uid, package) until changed: Binder
     * reports the uid and the provider the package, as Android sets them for a call through the provider's binder.
     */
    public static ContentResolver as(int uid, String pkg, Uri uri) {
        // The calling uid stays set for every later Binder call until asLockSmith() resets it.
        ShadowBinder.setCallingUid(uid);
        shadowOf(ShadowContentResolver.getProvider(uri)).setCallingPackage(pkg);
        return app().getContentResolver();
    }

    /** as(uid, pkg, uri) for the installed package pkg. */
    public static ContentResolver as(String pkg, Uri uri) {
        return as(uid(pkg), pkg, uri);
    }

    /** The calls to the uri's provider come from LockSmith's own process again (no calling package, as Robolectric starts). */
    private static void asLockSmith(Uri uri) {
        ShadowBinder.reset();
        shadowOf(ShadowContentResolver.getProvider(uri)).setCallingPackage(null);
    }

    /**
     * LockSmith's own calls to its key provider (AppKeyHolder, LockSmithWrapper.getKey), which on a device name LockSmith
     * as the caller; Robolectric names none.
     */
    public static void ownKeyProviderCalls() {
        shadowOf(ShadowContentResolver.getProvider(LockSmithKeyProvider.keyUri)).setCallingPackage(app().getPackageName());
    }

    /** The app has started and the user creates the password PASSWORD (TYPE), which logs in and caches the key. */
    public static void createPassword() throws TimaKeyException {
        ownKeyProviderCalls();
        run();
        PasswordKeyManager.createPassword(app(), PASSWORD.toCharArray(), TYPE, false);
        run();
    }

    /** The user logs in again with the password, as the unlock screen does; whether it was taken. */
    public static boolean logIn() throws TimaKeyException {
        boolean taken = PasswordKeyManager.completeLoginWithPassword(app(), PASSWORD.toCharArray(), TYPE);
        run();
        return taken;
    }

    /** LockSmithDMProvider's answer to the path with the args for the caller set by as(). */
    public static Cursor query(String path, String... args) {
        return app().getContentResolver().query(Uri.parse(DM + path), args, null, null, null);
    }

    /** The first value of query(path, args), or null without an answer. */
    public static String value(String path, String... args) {
        Cursor cursor = query(path, args);
        // Both a null cursor and an empty one give null.
        if (cursor == null || !cursor.moveToFirst()) {
            return null;
        }
        String value = cursor.getString(0);
        cursor.close();
        return value;
    }

    /** One query of LockSmithDMProvider's path by the MDM client (its package and uid as the caller). */
    public static Cursor fromMdmClient(String path, String... args) {
        Uri uri = Uri.parse(DM + path);
        as(MdmClient.PACKAGE, uri);
        try {
            return query(path, args);
        } finally {
            asLockSmith(uri);
        }
    }

    /** The AppConnect policy document with the parms (name, value, name, value...), as the MDM client writes it. */
    public static String policy(Object... parms) {
        StringBuilder xml = new StringBuilder("<wap-provisioningdoc><characteristic type=\"AppConnectPolicy\">");
        // Arguments are read in pairs, so an odd count throws. Values are written as is and must
        // not hold quotes or ampersands. For example, policy("a", 1) gives
        // <wap-provisioningdoc><characteristic type="AppConnectPolicy"><parm name="a"
        // value="1"/></characteristic></wap-provisioningdoc>.
        for (int i = 0; i < parms.length; i += 2) {
            xml.append("<parm name=\"").append(parms[i]).append("\" value=\"").append(parms[i + 1]).append("\"/>");
        }
        return xml.append("</characteristic></wap-provisioningdoc>").toString();
    }

    /**
     * The MDM client sends the AppConnect policy with the parms to the path (set_password_policy, set_lockdown_policy)
     * of the running container (LockSmithDMProvider's start makes it); then the app runs.
     */
    public static void sendPolicy(String path, Object... parms) {
        // The container must be running before the provider gets the policy.
        AppConnectContainer.getInstance(app());
        // Only the insert's effect matters, so the cursor is closed at once.
        fromMdmClient(path, policy(parms)).close();
        run();
    }

    /** An app's policy of the type as the MDM client sends it: uuid and the plist of the key/value pairs. */
    public static ContentValues appPolicy(String pkg, String uuid, AppConfig.PolicyType type, Object... pairs) {
        NSDictionary plist = new NSDictionary();
        for (int i = 0; i < pairs.length; i += 2) {
            // Keys are cast to String, so a non-String key throws ClassCastException.
            plist.put((String) pairs[i], pairs[i + 1]);
        }
        ContentValues values = new ContentValues();
        values.put("packageName", pkg);
        values.put("uuid", uuid);
        // Every policy built here is sent as pending enable.
        values.put("state", AppConfig.PendingAction.PENDING_ENABLE.name());
        values.put("typeId", type.getCode());
        values.put("config", plist.toXMLPropertyList().getBytes(StandardCharsets.UTF_8));
        return values;
    }

    /** The MDM client's bulk insert of app policies on content://com.valmelix.mdm.appconfig, its result; then the app runs. */
    public static int sendAppPolicies(ContentValues... policies) {
        Uri uri = Uri.parse("content://com.valmelix.mdm.appconfig");
        int result = as(MdmClient.PACKAGE, uri).bulkInsert(uri, policies);
        asLockSmith(uri);
        run();
        return result;
    }

    /** Writes the bytes encrypted with the app's own FileUtils, bound to name (null: the file's path), as the app does. */
    static File encrypt(File file, String name, byte[] bytes) throws Exception {
        // Parent directories are made first so the write finds its folder.
        file.getParentFile().mkdirs();
        FileUtils.writeStream(new ByteArrayInputStream(bytes), file, name);
        return file;
    }

    /** Reads the Uri back as LockSmith's share does: a container file with the name it is bound to, a content Uri as served. */
    static byte[] decrypt(Uri uri) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        String path = uri.getPath();
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
            FileUtils.readFile(path.endsWith("._ac") ? new FPFile(new File(path)) : new FPFile(path), out);
        } else {
            FileUtils.readUri(app(), uri, out);
        }
        return out.toByteArray();
    }

    /** A wrapped app's capture (IMAGE_CAPTURE, VIDEO_CAPTURE) into the output it names. */
    static Intent capture(String action, Uri output) {
        return new Intent("valmelix.android.media.action." + action).putExtra(MediaStore.EXTRA_OUTPUT, output);
    }

    /** The platform camera's part of a capture on the camera screen: writes it through the Uri it was given and returns OK. */
    static void shoot(Activity screen, byte[] capture) throws Exception {
        // The camera screen started a chooser, and the capture to forward is its EXTRA_INTENT.
        Intent chooser = shadowOf(screen).getNextStartedActivityForResult().intent;
        Intent forward = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        Uri plain = forward.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The camera is given LockSmith's external_media Uri, not the output the wrapped app
        // named.
        assertEquals("com.valmelix.locksmith.external_media", plain.getAuthority());
        try (OutputStream out = screen.getContentResolver().openOutputStream(plain)) {
            out.write(capture);
        }
        shadowOf(screen).receiveResult(chooser, Activity.RESULT_OK, new Intent());
        run();
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
    }

    /** The alarm set for a PendingIntent with the action, or null. */
    public static ShadowAlarmManager.ScheduledAlarm alarm(String action) {
        AlarmManager manager = (AlarmManager) app().getSystemService(Context.ALARM_SERVICE);
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(manager).getScheduledAlarms()) {
            // The first matching alarm wins; a null action argument throws.
            if (action.equals(shadowOf(alarm.operation).getSavedIntent().getAction())) {
                return alarm;
            }
        }
        return null;
    }
}
