package com.valmelix.locksmith;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Binder;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.util.Base64;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.valmelix.locksmith.storage.FileStoreFactory;
import com.valmelix.locksmith.util.MixpanelUtil;
import com.valmelix.locksmith.util.OsHelper;
import com.valmelix.locksmith.util.PackageUtils;
import com.valmelix.locksmith.util.Util;
import com.valmelix.locksmith.util.Util.MdmStatus;
import com.valmelix.logger.LogHelper;
import com.valmelix.mdm.appconfig.AppConfigManager;
import com.valmelix.mdm.appconfig.DatabaseHelper;
import com.elrero.opensslwrapper.CryptoProvider;
import com.elrero.opensslwrapper.SSLProvider;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;

import net.sqlcipher.database.SQLiteDatabase;

/**
 * Static entry points for key access, native library loading and hand-off to the MI application.
 * 
 */
public final class LockSmithWrapper {

  /**
   * Unset until initWithContext runs and again after shutdown; acquireKey returns null while it is
   * unset, but queryKey, shutdown and the broadcast helpers dereference it directly.
   */
  static Context appContext;

  /**
   * Holds true, so a cached-key request appends "cached/" to the query path.
   */
  private static boolean cacheSupported = isCacheSupported();

  public static boolean isCacheSupported() {
	return true;
  }

  /**
   * Set by initOnce only after loadNativeLibs returns, so the libraries load at most once.
   */
  static boolean libsLoaded = false;

  /**
   * Makes initWithContext a no-op until shutdown resets it.
   */
  private static boolean initialized = false;

  /**
   * Replaced on every runDelayed call, so only the latest handler is kept.
   */
  static Handler handler;

  /**
   * Screenshot blocking state.
   */
  private static boolean screenshotsBlocked = true;
  /**
   * Registered once on the ADB-enabled setting under the class lock, and unregistered in shutdown.
   */
  private static UsbDebugObserver usbDebugObserver;

  private LockSmithWrapper() {}

  /**
   * Marker file in the app's files directory; the wipe broadcast creates it and hasWipeFile tests
   * for it.
   */
  private static File getWipeFile(Context context) {
    return new File(context.getFilesDir(), "com.valmelix.locksmith.WIPE");
  }

  /**
   * Launches the MI application with a message matching the given status.
   * @param context
   *          a non-null Context to use to launch the MI application and to show a toast
   * @param status
   *          the MI status to use for the toast message
   */
  public static void showMiError(Context context, MdmStatus status) {
    // Other statuses leave the message null, so the MI app is launched without a toast.
    String message = null;
    if (status == MdmStatus.NO_MDM) {
      message = context.getString(R.string.locksmith_no_mi);
    } else if (status == MdmStatus.MDM_UPDATE_REQ) {
      message = context.getString(R.string.mi_client_outdated);
    } else if (status == MdmStatus.SELF_VERSION_MISMATCH) {
      message = context.getString(R.string.ext_invalid_gz_ver);
    }
    launchMiActivity(context, message, status);
  }

  /**
   * Launches the MI application, surfacing the MI zone tab, or its store page when an update is required,
   * and shows the message. Kills the process if the first launch fails.
   */
  public static void launchMiActivity(Context context, String message, MdmStatus status) {
    Intent miClientIntent = new Intent();
    String packageName = Util.getMdmPackageName(context);
    // An update status opens the store listing through a market: URI; otherwise the MI activity
    // named by Util opens with the LOAD_MI_ZONE extra.
    if (status == MdmStatus.MDM_UPDATE_REQ) {
      miClientIntent = new Intent(Intent.ACTION_VIEW);
      miClientIntent.setData(Uri.parse("market://details?id=" + packageName));
    } else {
      miClientIntent.setClassName(packageName, Util.getMdmActivityName(context));
      miClientIntent.putExtra("com.valmelix.locksmith.LOAD_MI_ZONE", true);
    }
    // A non-Activity context needs FLAG_ACTIVITY_NEW_TASK to start an activity.
    addNewTaskFlag(context, miClientIntent);
    
    try {
      context.startActivity(miClientIntent);
      if (message != null) {
        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
      }
    } catch (ActivityNotFoundException ex) {
      // If nothing handles the intent, a normal launch shows the no-MI toast, while an update
      // retries with the web store page and only logs if that also fails; either way the process
      // is killed after 2000 ms.
      if (status != MdmStatus.MDM_UPDATE_REQ) {
        Toast.makeText(context, R.string.locksmith_no_mi, Toast.LENGTH_LONG).show();
      } else {
        miClientIntent.setData(Uri.parse("http://play.google.com/store/apps/details?id=" + packageName));
        try {
          context.startActivity(miClientIntent);
        } catch (ActivityNotFoundException noBrowserException) {
          LogHelper.discard("LockSmithWrapper", "Unable to start browser activity");
        }
      }
      killProcessDelayed(2000);
    }

  }

  public static Context getAppContext() {
    return appContext;
  }

  private static Cursor queryKey(boolean useCachedKey, boolean addHeartbeat) {
	PackageInfo pckInfo = PackageUtils.getPackageInfo(appContext, appContext.getPackageName());
	Uri locksmithKey = Uri.parse("content://com.valmelix.key/" + (addHeartbeat ? "" : "nohb/") + (useCachedKey && cacheSupported ? "cached/" : ""));
    // Passed as the projection, because the provider's validateArgs reads these four slots; a null
    // entry there yields an invalid-app error.
    String[] args = new String[4];
    // Library version
    args[0] = Long.toString(9200L);
    // Our package name
    args[1] = pckInfo != null ? pckInfo.packageName : null;
    // Our Version name
    args[2] = pckInfo != null ? pckInfo.versionName : null;
    // Our version code
    args[3] = (pckInfo != null ? Integer.toString(pckInfo.versionCode) : null);
    return appContext.getContentResolver().query(locksmithKey, args, null, null, null);
  }

  /**
   * Queries the key from the key provider. On error, shows a toast and finishes the activity.
   * @param activity
   *          The activity that is requesting the key
   * @return The decoded key, or null if it is not available.
   */
  public static synchronized byte[] acquireKey(Activity activity, boolean useCachedKey, boolean addHeartbeat) {
    if (appContext == null) {
      // not initialized, cant query content resolver
      return null;
    }
    String key;
    String error;
    byte[] result;
    // The provider's cursor holds one row: column 0 is the key, column 1 the error and column 2
    // the screenshot flag.
    Cursor c = queryKey(useCachedKey, addHeartbeat);
    c.moveToFirst();
    key = c.getString(0);
    error = c.getString(1);
    // Screenshot state is refreshed on every query, even when an error follows.
    updateScreenshotFlag(c);
    c.close();
    c = null;

    // With a null activity the error is not shown, and the null key below is returned because the
    // provider withholds the key on error.
    if (error != null && activity != null) {
      Toast.makeText(appContext, error, Toast.LENGTH_LONG).show();
      activity.finish();
      return null;
    }

    if (key == null) {
      return null;
    }
    result = Base64.decode(key, Base64.NO_WRAP);
    return result;
  }

  public static void runDelayed(Runnable runnable, long delayMS) {
    // Posting to the main looper runs the runnable on the UI thread whatever thread calls this.
    handler = new Handler(Looper.getMainLooper());
    handler.postDelayed(runnable, delayMS);
  }

  public static void refreshScreenshotFlag() {
    Cursor cursor = queryKey(false, true);
    cursor.moveToFirst();
    updateScreenshotFlag(cursor);
    cursor.close();
  }

  public static void updateScreenshotFlag(Cursor cursor) {
      // A cursor with two or fewer columns has no screenshot column, so screenshots stay blocked;
      // otherwise "true" in column 2 unblocks them and any other text blocks them.
      if (cursor.getColumnCount() <= 2) {
          screenshotsBlocked = true;
      } else {
          screenshotsBlocked = !Boolean.parseBoolean(cursor.getString(2));
      }
  }

  /**
   * Kills the process after the given delay.
   */
  public static void killProcessDelayed(long delayMS) {
    Runnable runnable = new Runnable() {
      @Override
      public void run() {
        android.os.Process.killProcess(android.os.Process.myPid());
      }
    };

    runDelayed(runnable, delayMS);
  }

  public static byte[] getKey() {
    // Reads the app-local AppKeyHolder rather than querying the provider.
    return AppKeyHolder.INSTANCE.getKey(false);
  }

  /**
   * Flag used to block screenshot when this flag is true
   * @return Boolean value controlling screenshot blocking
   */
  public static boolean isScreenshotBlocked() {
    return screenshotsBlocked;
  }

  public static void init(Context context) {
    // The default path resolves native library paths through LibraryProvider instead of the files
    // directory.
    initWithContext(context, false);
  }

  private static Intent addNewTaskFlag(Context context, Intent intent) {
    if (!(context instanceof Activity)) {
      intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    }
    return intent;
  }

  /**
   * Call in onActivityResult to handle the return from the password prompt.
   * Result code 2 hands off to the MI application.
   * @param activity
   *          Calling activity
   * @param requestCode
   *          Request code from onActivityResult
   * @param resultCode
   *          Result code from onActivityResult
   * @param data
   *          Intent from onActivityResult
   * @return Boolean value indicating if requestCode was handled
   */
  public static boolean handleActivityResult(final Activity activity, int requestCode, int resultCode, Intent data) {
    // Cleared first, so the next promptPassword call for the same activity is not dropped as a
    // repeat.
    clearActivityRef();

    // Only the unlock request is handled. Result 1 means success, and result 2 uses data's string
    // as the toast for the MI hand-off, so data must be non-null there. Any other result returns
    // false.
    if (requestCode == AbstractFPActivity.REQUEST_CODE_UNLOCK) {
      if (resultCode == 1) {
        return true;
      } else if (resultCode == 2) {
        launchMiActivity(appContext, data.getDataString(), MdmStatus.NO_MDM);
        return true;
      }
    }
    return false;
  }

  public static class BroadcastReceiver extends android.content.BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      // The wipe action makes sure the files directory and the WIPE marker exist, then exits the
      // process; if either cannot be created it throws instead of exiting.
      if (intent.getAction().equals("com.valmelix.locksmith.ACTION_WIPE")) {
        File fileWipe = getWipeFile(context);
        boolean error = true;
        try {
          // dirError is true only when the files directory is missing and mkdirs fails; an
          // existing or newly created marker then sets error to dirError.
          boolean dirError = !context.getFilesDir().exists() && !context.getFilesDir().mkdirs();
          if (fileWipe.exists() || fileWipe.createNewFile()) {
            error = dirError;
          }
        } catch (IOException e) {
          e.printStackTrace();
        }
        if (error) {
          throw new RuntimeException(context.getPackageName() + ":Unable to create WIPE file");
        }
        System.exit(0);
      } else if (intent.getAction().equals("com.valmelix.locksmith.ACTION_FORGET_KEY")) {
        // The forget action calls refreshKey on the local holder.
        AppKeyHolder.INSTANCE.refreshKey();
      }
    }
  }

  /**
   * Held weakly so the activity can still be collected; volatile so the write in clearActivityRef,
   * which is not synchronized, is seen by promptPassword.
   */
  public static volatile WeakReference<Activity> activityRef = null;

  public static synchronized void promptPassword(Activity activity) {
    if (activity == null) {
      return;
    }

    // Repeat calls from the same activity are dropped until clearActivityRef runs, for example
    // through handleActivityResult.
    if (activityRef != null && activityRef.get() == activity) {
      LogHelper.discard("LockSmithWrapper", "promptForPassword called with same activity multiple times recently.");
      return;
    }

    activityRef = new WeakReference<Activity>(activity);

    // The calling identity is cleared for the start and restored in finally, even if
    // startActivityForResult throws.
    long identityToken = Binder.clearCallingIdentity();
    try {
      Intent requestIntent = new Intent();
      // The password activity is addressed explicitly in this app's package; its result returns to
      // handleActivityResult under REQUEST_CODE_UNLOCK.
      ComponentName componentName = new ComponentName(appContext.getPackageName(),
          "com.valmelix.locksmith.login.password.userinterface.EnterPasswordActivity");
      requestIntent.setComponent(componentName);
      activity.startActivityForResult(requestIntent, AbstractFPActivity.REQUEST_CODE_UNLOCK);
    }
    finally {
      Binder.restoreCallingIdentity(identityToken);
    }
    LogHelper.discard("LockSmithWrapper", "acquireKey showing password dialog");
  }

  public static void clearActivityRef() {
    activityRef = null;
  }

  public static String queryLibraryValue(String key) {
    boolean is64Bit = OsHelper.isArm64();
    // The key and this package's name go in the projection, and on 64-bit ARM "arm64" goes in the
    // selection; column 0 of the first row is returned, which loadNativeLibs uses as a library
    // path.
    Cursor cursor = appContext.getContentResolver().query(LibraryProvider.contentUri,
        new String[] { key, appContext.getPackageName() }, is64Bit ? "arm64" : null, null, null);
    cursor.moveToFirst();
    String value = cursor.getString(0);
    cursor.close();
    cursor = null;
    return value;
  }

  public static void loadNativeLibs(boolean fromFiles) {
    // load library from apk
    System.loadLibrary("gnustl_shared");
    System.loadLibrary("util");

    if (fromFiles) {
      // Load library from files.
      String sourceDir = "/data/data/" + Util.getLocksmithPackageName(appContext) + "/files/";
      // libcrypto loads before libssl because libssl links against it, and the wrapper loads after
      // both; in the provider branch, an unresolved path is logged and skipped by loadNativeLib.
      loadNativeLib(new File(sourceDir, "libcrypto.so.1.0.0").getAbsolutePath(), "libcrypto.so.1.0.0");
      loadNativeLib(new File(sourceDir, "libssl.so.1.0.0").getAbsolutePath(), "libssl.so.1.0.0");
      System.loadLibrary("opensslwrapper");
    } else {
      // Load libraries from paths resolved by the library provider.
      loadNativeLib(queryLibraryValue("libcrypto.so.1.0.0"), "libcrypto.so.1.0.0");
      loadNativeLib(queryLibraryValue("libssl.so.1.0.0"), "libssl.so.1.0.0");
      loadNativeLib(queryLibraryValue("opensslwrapper"), "opensslwrapper");
    }

    // Native SSL setup, cipher setup and SQLCipher's own libraries run only after every load
    // above.
    SSLProvider.nativeInitSSL();
    CryptoProvider.initCipher(16);

    SQLiteDatabase.loadLibs(appContext);
  }

  /**
   * Synchronized so concurrent callers load the libraries only once; if loadNativeLibs throws,
   * libsLoaded stays false and a later call tries again.
   */
  public synchronized static void initOnce(boolean fromFiles) {
    if (!libsLoaded) {
      loadNativeLibs(fromFiles);
      if (!fromFiles) {
        try {
          LogHelper.discard("FPLockSmith", "dir: " + appContext.getFilesDir().getAbsolutePath());
        } catch (Exception e) {
          LogHelper.logException(e);
        }

      }
      libsLoaded = true;
    }
  }

  public static void initWithContext(Context context, boolean fromFiles) {
    if (initialized) {
      return;
    }

    // The flag is set before any work, so a failure below still blocks another attempt until
    // shutdown.
    initialized = true;
    appContext = context;

    initOnce(fromFiles);

    if (!fromFiles) {

      // Delivered only to receivers that hold the ACCESS_KEY permission.
      appContext.sendBroadcast(new Intent("com.valmelix.locksmith.ACTION_FORGET_KEY"),
          "com.valmelix.locksmith.permission.ACCESS_KEY");

      PasswordKeyManager.initStores(new FileStoreFactory(appContext));

      File aclogs = context.getDir("aclogs._ac", Context.MODE_PRIVATE);
      boolean errors = false;
      // Access is first removed for everyone and then granted back to the owner only, leaving the
      // owner with read, write and execute; any failed call produces a single warning.
      errors |= !aclogs.setReadable(false, false);
      errors |= !aclogs.setExecutable(false, false);
      errors |= !aclogs.setWritable(false, false);
      errors |= !aclogs.setReadable(true, true);
      errors |= !aclogs.setExecutable(true, true);
      errors |= !aclogs.setWritable(true, true);
      if (errors) {
        LogHelper.warn("LockSmithWrapper", "Failed to chmod log directory");
      }
      // Guarded by the class lock, as in shutdown, so at most one observer is registered.
      synchronized (LockSmithWrapper.class) {
        if (usbDebugObserver == null) {
          usbDebugObserver = new UsbDebugObserver(appContext);
          appContext.getContentResolver().registerContentObserver(UsbDebugObserver.ADB_ENABLED_URI, false, usbDebugObserver);
        }
      }
    }
  }

  public static void shutdown() {
    // MixpanelUtil is flushed and the forget broadcast sent while appContext is still set;
    // clearing initialized lets initWithContext run again.
    MixpanelUtil.getInstance(appContext).flush();
    appContext.sendBroadcast(new Intent("com.valmelix.locksmith.ACTION_FORGET_KEY"),
        "com.valmelix.locksmith.permission.ACCESS_KEY");

    synchronized (LockSmithWrapper.class) {
      if (usbDebugObserver != null) {
        appContext.getContentResolver().unregisterContentObserver(usbDebugObserver);
        usbDebugObserver = null;
      }
    }
    appContext = null;
    initialized = false;
  }

  public static void forgetKeyAndKill() {
    // Local keys are cleared first; the broadcast then carries killProcess=true for its receivers.
    AppKeyHolder.INSTANCE.clearKeys();
    Intent intent = new Intent("com.valmelix.locksmith.ACTION_FORGET_KEY")
      .putExtra("killProcess", true);
    appContext.sendBroadcast(intent, "com.valmelix.locksmith.permission.ACCESS_KEY");
  }

  public static void applySecureFlag(Window window) {
    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
      // Uses the last flag read, so call refreshScreenshotFlag or acquireKey first to get a
      // current value.
      if (LockSmithWrapper.isScreenshotBlocked()) {
          window.addFlags(WindowManager.LayoutParams.FLAG_SECURE);
      } else {
          window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
      }
    }
  }

  public static boolean hasWipeFile(Context context) {
    File file = getWipeFile(context);
    if (file.exists()) {
      return true;
    }
    return false;
  }

  public static void notifyKeyAvailable() {
    // Defaults are applied to the config store before other holders are told the key is available.
    AppConfigManager.getInstance(DatabaseHelper.INSTANCE).applyDefaults(appContext);
    appContext.sendBroadcast(new Intent("com.valmelix.locksmith.ACTION_KEY_AVAILABLE"),
        "com.valmelix.locksmith.permission.ACCESS_KEY");
  }

  public static void forgetKeyLocal() {
    AppKeyHolder.INSTANCE.refreshKey();
  }

  public static void forgetKeyAndBroadcast() {
    // The local key is refreshed first, then other ACCESS_KEY holders are told to forget theirs.
    forgetKeyLocal();
    appContext.sendBroadcast(new Intent("com.valmelix.locksmith.ACTION_FORGET_KEY"),
        "com.valmelix.locksmith.permission.ACCESS_KEY");
  }

  public static boolean shouldPromptOnResume(Activity activity) {
    PowerManager pm = (PowerManager) activity.getSystemService(Context.POWER_SERVICE);
    // With the screen off, no prompt is made on resume; otherwise AppKeyHolder decides.
    if (!pm.isScreenOn()) {
      LogHelper.discard("LockSmithWrapper", "action screen off .. skip on resume");
      return false;
    }
    return AppKeyHolder.INSTANCE.onResume(activity);
  }

  public static void onActivityPaused(Activity activity) {
    AppKeyHolder.INSTANCE.touch();
  }

  public static void loadNativeLib(String libPath, String libName) {
    // A null path, as from an unresolved provider lookup, is logged and skipped instead of thrown,
    // so the remaining loads still run.
    if (libPath == null) {
      LogHelper.logException(new RuntimeException("Couldn't resolve: " + libName));
      return;
    }
    System.load(libPath);
  }

}
