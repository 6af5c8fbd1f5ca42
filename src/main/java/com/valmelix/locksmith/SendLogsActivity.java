package com.valmelix.locksmith;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcelable;
import android.view.View;

import androidx.core.content.FileProvider;

import com.valmelix.locksmith.util.Util;
import com.valmelix.logger.LogHelper;
import com.valmelix.transformer.wrapper.FPFile;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import wrapping.actions.ActionNames;

/**
 * Displays an intent chooser resolving the given Intent. Once one of the activities is chosen,
 * the content of the log files added as EXTRA_STREAM Uris is copied to a temporary log
 * directory, and the chosen activity is launched with the Uris of the copied files.
 */
public class SendLogsActivity extends Activity implements DialogInterface.OnClickListener,
        DialogInterface.OnDismissListener {
    
	private static final String TAG = "SendLogsActivity";

    /**
     * The copy task launches the chosen app with this code, and onActivityResult forwards its
     * result.
     */
    private static final int REQUEST_CODE_SEND_LOGS = 10101;

    /**
     * Returned with the chosen intent when an unwrapped app will read the content Uris itself.
     */
    private static final int RESULT_COPY_DIRECTLY = 1235;

    private ResolveListAdapter adapter;

    /**
     * Set before the chooser is dismissed, so onDismiss does not finish while the copy task is
     * still to launch the app.
     */
    private boolean chosenAppPending;
    private int clientVersion;

    /**
     * Query activities. The logic is different from the regular intent resolver.
     * First for general unwrapped activities, then for wrapped activities.
     */
    private static List<Intent> queryActivities(Context context, Intent intent) {
        List<Intent> res = new ArrayList<Intent>();
        // Works on a copy so the caller's intent keeps its action.
        Intent i = new Intent(intent);
        i.setAction(ActionNames.unwrap(intent.getAction()));
        res.addAll(Util.resolveActivities(context, i, true));
        // Unwrapped targets come first. Wrapped targets are added only when GlobalKeyHolder has a
        // key.
        if (GlobalKeyHolder.INSTANCE.hasKey()) {
            // The action of i is already unwrapped here, so wrap() yields the wrapped form.
            i.setAction(ActionNames.wrap(i.getAction()));
            res.addAll(Util.resolveActivities(context, i, false));
        }
        return res;
    }

    /**
     * Returns the log file on emulated storage.
     */
    private File getEmulatedLogFile() {
        File dir = new File(EmulatedSdcardProvider.getEmulatedSdcardPath(this));
        // copyStreamsToLogs creates this path as a directory.
        return new File(dir.getAbsolutePath(), "tmp_logs._ac");
    }

    /**
     * Returns the log file on external storage. This is for legacy storage i.e. sdk < 29
     */
    private File getExternalLogFile() {
        return new FPFile(Environment.getExternalStorageDirectory().getAbsolutePath(),
                 "tmp_logs").getFile();
     }

    /**
     * Returns the log file. This does not check if this exists, and also does not create a
     * directory.
     */
    private File getLogDir() {
        if (isLegacyStorage()) {
            return getExternalLogFile();
        } else {
            return getEmulatedLogFile();
        }
    }

    /**
     * Return true if the legacy storage support is enabled.
     * Return true for sdk < 29
     */
    private static boolean isLegacyStorage() {
        // From Q onward, legacy storage applies only when the app runs with legacy external
        // storage.
        return (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) || Environment.isExternalStorageLegacy();
    }

    /**
     * Copies the EXTRA_STREAM Uris from the original intent to the temporary log directory.
     * 
     * The intent is then modified to contain the Uris of the copied files
     * 
     * @param intent
     */
    public void copyStreamsToLogs(Intent intent) {
        try {
            // Intent.EXTRA_STREAM might contain objects other than Uris
            List<Parcelable> objects = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
            ArrayList<Uri> streams = new ArrayList<Uri>();
            for(Object obj : objects) {
                if(obj instanceof Uri) {
                    streams.add((Uri)obj);
                }
            }
            // Get the temporary log file location
            File tmpFile = getLogDir();
            // Delete it if it exists
            if (tmpFile.exists()) {
                // Deletion is needed: mkdirs() returns false for an existing directory, and it
                // clears copies from earlier runs.
                Util.deleteRecursively(tmpFile);
            }
            // Make a new directory to store the temporary log files
            boolean isDirMade = tmpFile.mkdirs();
            if(!isDirMade) {
                LogHelper.d(TAG, "Unable to create temporary log file: " + tmpFile);
                setResult(Activity.RESULT_CANCELED);
                finish();
                return;
            }
             
            //copy all the streams to the temporary log directory
            ArrayList<Uri> uriList = new ArrayList<Uri>();
            ComponentName compName = intent.getComponent();
            // Read grants go to the package of the intent's explicit component. Without a
            // component, no grant is made.
            String callerPackage = compName != null ? intent.getComponent().getPackageName() : null;
            for (Uri origUri : streams) {
                InputStream is = null;
                // Create a file object with the same name as the log
                File destFile = new File(tmpFile,
                        (origUri).getLastPathSegment() + "._ac");
                try {
                    // Copy the log file to the temporary log file
                    if (ContentResolver.SCHEME_FILE.equals(origUri.getScheme())) {
                        File f = new File(origUri.getPath());
                        is = new FileInputStream(f);
                    } else if (ContentResolver.SCHEME_CONTENT.equals(origUri.getScheme())) {
                        is = this.getContentResolver().openInputStream(origUri);
                    } else {
                        LogHelper.d(TAG, "Received unknown URI in SendLogsActivity: "+ origUri);
                        // Any other scheme is skipped through the FileNotFoundException handler.
                        throw new FileNotFoundException();
                    }
                    // Encrypt the log file.
                    FileUtils.writeStream(is, destFile, FileUtils.toFakeRootPath(this, destFile.getAbsolutePath()));
                    //Make a content uri from the file location that can passed off to the
                    // intent target
                    Uri uri = FileProvider.getUriForFile(this,
                            "com.valmelix.locksmith", destFile);
                    uriList.add(uri);
                    // Grant the target app read permission on the copied file
                    if (callerPackage != null) {
                        grantUriPermission(callerPackage, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    } else {
                        LogHelper.d(TAG, "packageName is null");
                    }
                } catch(FileNotFoundException e) {
                    // A Uri that fails is skipped; the remaining Uris are still copied.
                    LogHelper.d(TAG,  "Error when reading log file: " + e);
                } catch(IOException e) {
                    LogHelper.d(TAG,  "Error when reading log file:" + e);
                } finally {
                    Util.closeQuietly(is);
                }
            }

            intent.removeExtra(Intent.EXTRA_STREAM);
            // EXTRA_STREAM now holds only the successful copies, which may be none.
            intent.putExtra(Intent.EXTRA_STREAM, uriList);
        } catch(RuntimeException e) {
            e.printStackTrace();
            LogHelper.d(TAG, "RuntimeException when copying EXTRA_STREAM info, ignoring all files");
            // After a runtime error, the target receives no files at all.
            intent.removeExtra(Intent.EXTRA_STREAM);
        }
    }

    class CopyLogsTask extends AsyncTask<Void, Void, Void> {

        Context context;
        Intent intent;
        Dialog progressDialog;

        CopyLogsTask(Context ctx, Intent intent) {
            context = ctx;
            this.intent = intent;
        }

        @Override
        protected Void doInBackground(Void... params) {
            // The copy runs off the main thread and rewrites the intent that onPostExecute
            // launches.
            copyStreamsToLogs(intent);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            // The chosen app is launched even when some or all copies failed.
            launchChosenIntent(intent);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = ProgressDialog.show(context, ((Activity)context).getTitle(),
                    context.getString(R.string.copying_log_files));
        }
    }

    public void doCancel(View v) {
        setResult(RESULT_CANCELED);
        finish();
    }

    /**
     * Finally, launches the chosen activity to handle the chosen EXTRA_STREAM URI
     * paths.
     *
     * @param intent
     */
    public void launchChosenIntent(Intent intent) {
        // Clears every flag the chooser intent carried before launching.
        intent.setFlags(0);
        startActivityForResult(intent, REQUEST_CODE_SEND_LOGS);
    }

    /**
     * Once the launched activity returns, sets the result of this activity
     * to that activity's result and finish self.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the result code is forwarded. The returned data and the request code are ignored.
        setResult(resultCode);
        finish();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        Intent intent = adapter.intentForPosition(which);
        clientVersion = Util.getMdmVersion(this);
        if (intent != null) {
            // An action equal to its unwrapped form means an unwrapped app was chosen.
            boolean unwrappedAppSel = ActionNames.unwrap(intent.getAction())
                    .equals(intent.getAction());
            LogHelper.info(TAG, "onClick. intent: "+intent
                    +" clientVer: "+clientVersion
                    + " unwrappedAppSel "+ unwrappedAppSel);
            //Unwrapped: Allow backward compatibility for older clients
            if(clientVersion < 301 && unwrappedAppSel) {
                startActivity(intent);
                finish();
            } else if(unwrappedAppSel) {
                // This is case of unwrapped App that can access the Content Uri directly
                LogHelper.info(TAG, "onClick.unwrapped app with Content Uris from M@W client sandbox");
                setResult(RESULT_COPY_DIRECTLY, intent);
                finish();
            } else {
                chosenAppPending = true;
                // chosenAppPending is set first because dismiss() triggers onDismiss.
                dialog.dismiss();
                new CopyLogsTask(this, intent).execute();
            }
        } else {
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //Make sure the caller is a verified package
        String callingPackage = getCallingPackage();
        // Unverified callers are rejected before the intent is read, and finish without a result.
        if (callingPackage == null || !Util.isMdmPackageVerified(this, callingPackage)) {
            new Throwable("Invalid permission on caller! " + callingPackage).printStackTrace();
            finish();
            return;
        }

        Intent originalIntent = getIntent();
        if (originalIntent == null) {
            LogHelper.info(TAG, "Null intent in SendLogsActivity, finishing self");
            finish();
            return;
        }
        // The action is forced to SEND_MULTIPLE so EXTRA_STREAM is handled as a Uri list.
        originalIntent.setAction(Intent.ACTION_SEND_MULTIPLE);
        // Reset the component name so that this component is not resolved again.
        originalIntent.setComponent(null);
        List<Intent> resolutions = queryActivities(this, originalIntent);

        if (resolutions.size() == 0) {
            setTheme(R.style.OkCancelAlertDialogStyle);
            setContentView(R.layout.ok_cancel_alert_dialog);
            Util.setupOkCancelDialog(this, R.string.attention, R.string.noApplications, 0, R.string.okay_action, 0);
        } else {
            adapter = new ResolveListAdapter(this, originalIntent, resolutions, true);
            AlertDialog dlg = new AlertDialog.Builder(this)
            .setAdapter(adapter, this)
            .setTitle(R.string.whichApplication)
            .create();
            dlg.setOnDismissListener(this);
            dlg.show();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Collected logs are cleared every time this activity is destroyed.
        LogCollector.clear();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        if (!chosenAppPending) {
            finish();
        }
    }
}
