package com.valmelix.locksmith.util;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.os.Environment;
import android.os.Process;
import android.text.Editable;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.valmelix.locksmith.ClientSignatureVerifier;
import com.valmelix.locksmith.LocksmithPreferences;
import com.valmelix.locksmith.R;
import com.valmelix.logger.LogHelper;
import com.valmelix.mdm.appconfig.AppConfigService;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Static helpers: the state of the MDM client, the container folders, dialogs and text fields.
 */
public final class Util {

    private static final String TAG = "Util";

    public enum MdmStatus {
        SUCCESS,
        NO_MDM,
        MDM_UPDATE_REQ,
        SELF_VERSION_MISMATCH,
        SELF_INVALID
    }

    /** The container of the wrapped apps' files. */
    public static final File appConnectDir = new File(Environment.getExternalStorageDirectory(), "AppConnect");

    /** Deleted containers wait here; it is on the container's file system, so a rename moves it. */
    public static final File trashDir = new File(Environment.getExternalStorageDirectory(), ".AppConnectTrash");

    /** Plain copies handed to other apps through the file provider. */
    public static final File tmpDir = new File(appConnectDir, ".tmp");

    private Util() {
    }

    public static native int nativeGetLinkCount(int fd);

    public static MdmStatus getMdmStatus(Context context) {
        return getMdmStatusNotifying(context, true);
    }

    /**
     * The state of the MDM client and of this app towards it. With notify set, an invalid LockSmith asks the
     * MDM client to retire it.
     */
    public static MdmStatus getMdmStatusNotifying(Context context, boolean notify) {
        String mdmPackage = getMdmPackageName(context);
        // Each check assumes the ones before it passed, so the order fixes which status wins.
        if (!isMdmPackageVerified(context, mdmPackage)) {
            return MdmStatus.NO_MDM;
        }
        // A client without the provider LockSmith talks to is too old.
        if (context.getPackageManager().resolveContentProvider(mdmPackage + ".locksmithprovider", 0) == null) {
            return MdmStatus.MDM_UPDATE_REQ;
        }
        if (!com.valmelix.locksmith.MiClientConnector.validateAgainstCustomerKey(context)) {
            LogHelper.error(TAG, "LockSmith is not valid for the MDM client's customer");
            // Retiring only on request lets callers query the status without side effects.
            if (notify) {
                com.valmelix.locksmith.MiClientConnector.initiateRetire(context);
            }
            return MdmStatus.SELF_INVALID;
        }
        if (!isVersionCompatible(context)) {
            return MdmStatus.SELF_VERSION_MISMATCH;
        }
        return MdmStatus.SUCCESS;
    }

    /**
     * The installed MDM client that passes the signature check, remembered in the preferences; the remembered
     * name (empty when there was none) when no client passes.
     */
    public static String getMdmPackageName(Context context) {
        String cached = LocksmithPreferences.getMiClientPackageName(context);
        // The remembered package is checked first so that a valid one spares the scan of every
        // installed package.
        if (cached.length() > 0 && isMdmPackageVerified(context, cached)) {
            return cached;
        }
        PackageManager pm = context.getPackageManager();
        // The first installed package that passes the signature check wins, and becomes the
        // remembered one.
        for (PackageInfo info : pm.getInstalledPackages(0)) {
            if (ClientSignatureVerifier.verifySignature(pm, info.packageName)) {
                LocksmithPreferences.setMiClientPackageName(context, info.packageName);
                return info.packageName;
            }
        }
        // This name may fail the signature check; callers that trust it must check it with
        // isMdmPackageVerified.
        return cached;
    }

    /** The MDM client's launcher activity, or an empty name. */
    public static String getMdmActivityName(Context context) {
        Intent intent = findMdmLaunchIntent(context);
        return intent != null && intent.getComponent() != null ? intent.getComponent().getClassName() : "";
    }

    public static Intent findMdmLaunchIntent(Context context) {
        String mdmPackage = getMdmPackageName(context);
        // Null when no client is known or it has no launcher activity.
        return mdmPackage.length() == 0 ? null : context.getPackageManager().getLaunchIntentForPackage(mdmPackage);
    }

    /** The MDM client's version code, -1 without one. */
    public static int getMdmVersion(Context context) {
        return PackageUtils.getVersionCode(context, getMdmPackageName(context));
    }

    public static boolean isMdmPackageVerified(Context context, String packageName) {
        return packageName != null && ClientSignatureVerifier.verifySignature(context.getPackageManager(), packageName);
    }

    /** The package a caller must be: this app when it calls itself, else the MDM client. Never null. */
    public static String resolveExpectedPackage(Context context, String callingPackage) {
        // A call from this app is allowed as itself, without looking for the MDM client.
        if (context.getPackageName().equals(callingPackage)) {
            return callingPackage;
        }
        return getMdmPackageName(context);
    }

    /** Throws unless the uid is signed like this app, as the ACCESS_KEY signature permission requires. */
    public static void enforceAccessKey(Context context, int uid) {
        // Compares this app's signature with that of the caller's uid.
        if (context.getPackageManager().checkSignatures(Process.myUid(), uid) != PackageManager.SIGNATURE_MATCH) {
            throw new SecurityException("uid " + uid + " lacks com.valmelix.locksmith.permission.ACCESS_KEY");
        }
    }

    /** False when the MDM client requires a newer LockSmith than this one. */
    public static boolean isVersionCompatible(Context context) {
        return PackageUtils.getVersionCode(context, context.getPackageName()) >= LocksmithPreferences.getRequiredVersion(context);
    }

    /** The package that holds the key provider: LockSmith itself. */
    public static String getLocksmithPackageName(Context context) {
        ProviderInfo info = context.getPackageManager().resolveContentProvider("com.valmelix.key", 0);
        // Falls back to this app's package when no app provides the key authority.
        return info != null ? info.packageName : context.getPackageName();
    }

    /** Asks AppConfigService to send the configs again; from the background it starts as a foreground service. */
    public static void startLogInService(Context context, boolean background) {
        Intent intent = new Intent("valmelix.log_in").setClass(context, AppConfigService.class);
        // Apps in the foreground may call startService directly; from the background, Oreo and
        // newer need the foreground form.
        if (background) {
            IntentCompatKt.startServiceCompat(context, intent);
        } else {
            context.startService(intent);
        }
    }

    /** Deletes the contents of the trash folder on a background thread. */
    public static void deleteTrashAsync() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // listFiles returns null when the trash folder does not exist.
                File[] files = trashDir.listFiles();
                if (files != null) {
                    for (File file : files) {
                        deleteRecursively(file);
                    }
                }
            }
        }, "DeleteTrash").start();
    }

    public static boolean deleteRecursively(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteRecursively(child);
            }
        }
        // True also when delete failed but the file is gone.
        return file.delete() || !file.exists();
    }

    public static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                LogHelper.discard(TAG, "close failed: " + e.getMessage());
            }
        }
    }

    public static char[] editTextToChars(EditText editText) {
        return editableToChars(editText.getText());
    }

    /** Copies the text without making a String of it. */
    public static char[] editableToChars(Editable editable) {
        // Unlike a String, the array can be overwritten by the caller once the text is no longer
        // needed.
        char[] chars = new char[editable.length()];
        editable.getChars(0, chars.length, chars, 0);
        return chars;
    }

    /** The time left as [H:]MM:SS, rounded up to the second. */
    public static String formatDuration(Context context, long millis) {
        // Rounds up: 1001 ms gives 2 s, shown as "00:02"; 0 ms gives "00:00".
        return DateUtils.formatElapsedTime((millis + 999) / 1000);
    }

    public static boolean isLargeScreen(Context context) {
        int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        // True for large and extra large screens.
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /**
     * Fills the activity's ok_cancel_alert_dialog content; a 0 resource hides its part. The buttons call the
     * activity's doContinue(View) and doCancel(View).
     */
    public static void setupOkCancelDialog(Activity activity, int title, int message, int ok, int cancel, int checkbox) {
        setText(activity.findViewById(R.id.ok_cancel_title), title);
        setText(activity.findViewById(R.id.ok_cancel_message), message);
        setText(activity.findViewById(R.id.ok_cancel_ok), ok);
        setText(activity.findViewById(R.id.ok_cancel_cancel), cancel);
        setText(activity.findViewById(R.id.extimage_check), checkbox);
    }

    private static void setText(View view, int resId) {
        if (resId == 0) {
            // GONE, not INVISIBLE, so the hidden part takes no space in the layout.
            view.setVisibility(View.GONE);
        } else {
            ((TextView) view).setText(resId);
            view.setVisibility(View.VISIBLE);
        }
    }

    /**
     * One intent per activity that handles the intent, with its component set: platform apps when unwrapped,
     * else the trusted apps (LockSmith and the wrapped apps). The calling chooser is never among them.
     */
    public static List<Intent> resolveActivities(Context context, Intent intent, boolean unwrapped) {
        List<Intent> result = new ArrayList<Intent>();
        List<String> trusted = PackageUtils.listTrustedPackages(context);
        ComponentName self = context instanceof Activity ? ((Activity) context).getComponentName() : null;
        for (ResolveInfo info : context.getPackageManager().queryIntentActivities(intent, 0)) {
            ComponentName name = new ComponentName(info.activityInfo.packageName, info.activityInfo.name);
            // When unwrapped, trusted packages are skipped; otherwise every package that is not
            // trusted is skipped.
            if (name.equals(self) || trusted.contains(name.getPackageName()) == unwrapped) {
                continue;
            }
            // Copies the intent so that each target keeps the original's action, data and extras
            // with its own component.
            Intent target = new Intent(intent);
            target.setComponent(name);
            result.add(target);
        }
        return result;
    }
}
