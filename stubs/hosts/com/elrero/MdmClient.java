package com.elrero;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ProviderInfo;
import android.content.pm.Signature;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import org.robolectric.Robolectric;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the MDM client app (package com.elrero), a separate app on the device that LockSmith talks to.
 * It installs the package with the signing certificate that ClientSignatureVerifier pins, its provider
 * com.elrero.locksmithprovider, which answers LockSmith's queries from the state below, and the activities
 * LockSmith starts in it (the MI zone launcher and the trampoline). Robolectric records starts of these
 * activities; it does not run them.
 */
public final class MdmClient {

    public static final String PACKAGE = "com.elrero";
    public static final String AUTHORITY = PACKAGE + ".locksmithprovider";
    public static final String MAIN_ACTIVITY = PACKAGE + ".MainActivity";
    public static final String TRAMPOLINE = "com.elrero.locksmith.MiClientTrampolineActivity";
    public static final int UID = 10123;

    // The client's state, as its provider reports it.
    public static boolean registered;
    public static boolean customerKeyValid;
    public static boolean useTima;
    public static boolean fingerprintBlocked;
    public static long lastContactTime;
    public static int checkins;
    public static boolean timaLocked;
    public static int forgotPasscodeRequests;
    public static final List<String[]> tosReports = new ArrayList<String[]>();

    private MdmClient() {
    }

    /** Installs the client as registered and in contact now, with version code versionCode. */
    public static void install(Context context, int versionCode) {
        registered = true;
        customerKeyValid = true;
        useTima = false;
        fingerprintBlocked = false;
        lastContactTime = System.currentTimeMillis();
        checkins = 0;
        timaLocked = false;
        forgotPasscodeRequests = 0;
        tosReports.clear();

        PackageInfo info = new PackageInfo();
        info.packageName = PACKAGE;
        info.versionCode = versionCode;
        info.versionName = Integer.toString(versionCode);
        info.signatures = new Signature[] { new Signature(pinnedCertificate()) };
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = PACKAGE;
        info.applicationInfo.uid = UID;
        ProviderInfo provider = new ProviderInfo();
        provider.authority = AUTHORITY;
        provider.packageName = PACKAGE;
        provider.name = Provider.class.getName();
        provider.exported = true;
        provider.applicationInfo = info.applicationInfo;
        info.providers = new ProviderInfo[] { provider };
        shadowOf(context.getPackageManager()).installPackage(info);
        shadowOf(context.getPackageManager()).addOrUpdateActivity(activity(info, MAIN_ACTIVITY));
        shadowOf(context.getPackageManager()).addOrUpdateActivity(activity(info, TRAMPOLINE));

        IntentFilter launcher = new IntentFilter("android.intent.action.MAIN");
        launcher.addCategory("android.intent.category.LAUNCHER");
        shadowOf(context.getPackageManager()).addIntentFilterForActivity(new ComponentName(PACKAGE, MAIN_ACTIVITY), launcher);
        IntentFilter trampoline = new IntentFilter("initiate_forgot_passcode");
        trampoline.addAction("initiate_retire");
        shadowOf(context.getPackageManager()).addIntentFilterForActivity(new ComponentName(PACKAGE, TRAMPOLINE), trampoline);

        Robolectric.buildContentProvider(Provider.class).create(provider);
    }

    private static ActivityInfo activity(PackageInfo info, String name) {
        ActivityInfo activity = new ActivityInfo();
        activity.packageName = PACKAGE;
        activity.name = name;
        activity.exported = true;
        activity.applicationInfo = info.applicationInfo;
        return activity;
    }

    /** The certificate that LockSmith accepts for this package, read from ClientSignatureVerifier. */
    @SuppressWarnings("unchecked")
    private static String pinnedCertificate() {
        try {
            Field field = Class.forName("com.valmelix.locksmith.ClientSignatureVerifier").getDeclaredField("SIGNATURES_BY_PACKAGE");
            field.setAccessible(true);
            Collection<String> certificates = ((Map<String, Collection<String>>) field.get(null)).get(PACKAGE);
            return certificates.iterator().next();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The client's provider; each path answers one row of one column, or records what LockSmith reports. */
    public static final class Provider extends ContentProvider {

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            String path = uri.getLastPathSegment();
            Object value;
            switch (path) {
                case "client_registered":
                    value = registered;
                    break;
                case "validate_locksmith_against_customer_key":
                    value = customerKeyValid;
                    break;
                case "use_tima":
                    value = useTima;
                    break;
                case "is_fingerprint_blocked":
                    value = fingerprintBlocked;
                    break;
                case "last_contact_time":
                    value = lastContactTime;
                    break;
                case "ac_checkin":
                    value = ++checkins;
                    lastContactTime = System.currentTimeMillis();
                    break;
                case "set_tos_report":
                    tosReports.add(projection);
                    value = true;
                    break;
                case "set_tima_locked":
                    timaLocked = true;
                    value = true;
                    break;
                case "initiate_forgot_passcode":
                    value = ++forgotPasscodeRequests;
                    break;
                case "get_registered_enterprise_name":
                    value = "Example Enterprise";
                    break;
                case "get_registered_server_info":
                    value = "mdm.example.com";
                    break;
                default:
                    return null;
            }
            MatrixCursor cursor = new MatrixCursor(new String[] { "value" });
            cursor.addRow(new Object[] { String.valueOf(value) });
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }
}
