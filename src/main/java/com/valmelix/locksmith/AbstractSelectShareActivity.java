package com.valmelix.locksmith;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.OpenableColumns;
import android.view.View;

import com.valmelix.locksmith.util.Util;
import com.valmelix.logger.LogHelper;
import com.valmelix.transformer.wrapper.FPFile;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import wrapping.actions.ActionNames;

/**
 * Base of the choosers that hand a wrapped app's intent on to platform apps (custom targets, with
 * decrypted copies of the content) or to trusted wrapped apps (default targets, the intent as
 * it is). One target is launched directly, several are offered in a list.
 */
public abstract class AbstractSelectShareActivity extends Activity implements DialogInterface.OnClickListener {

    private static final String TAG = "AbstractSelectShareActivity";

    /** Suffix of the files in the wrapped apps' encrypted storage. */
    private static final String ENCRYPTED_SUFFIX = "._ac";

    protected ResolveListAdapter adapter;

    /** Plain copies made by this activity, so two sources of the same name do not overwrite each other. */
    private final Set<File> cachedCopies = new HashSet<File>();

    /** Adds the platform apps' targets, with the content made readable for them. */
    protected abstract void addCustomTargets(ArrayList<Intent> list, Intent originalIntent);

    /** Adds the trusted wrapped apps' targets for the wrapped intent. */
    protected abstract void addDefaultTargets(ArrayList<Intent> list, Intent originalIntent);

    /** Starts the only target. */
    protected abstract void launchSingle(Intent intent);

    /**
     * Returns a copy of the wrapped intent for a platform app: the unwrapped action, no component
     * or package, no clip data (it names the wrapped app's encrypted content), the flags without
     * FLAG_ACTIVITY_FORWARD_RESULT and with read access to the Uris it will carry.
     */
    protected Intent sanitizeIntent(Intent originalIntent) {
        Intent intent = new Intent(originalIntent);
        intent.setAction(ActionNames.unwrap(originalIntent.getAction()));
        intent.setComponent(null);
        intent.setPackage(null);
        intent.setClipData(null);
        intent.setFlags((originalIntent.getFlags() & ~Intent.FLAG_ACTIVITY_FORWARD_RESULT)
                | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        return intent;
    }

    /**
     * Decrypts the wrapped app's file behind the Uri into a plain copy under Util.tmpDir, which the
     * file provider "com.valmelix.locksmith" serves. Returns null on failure.
     */
    protected File copyToCache(Uri uri) {
        if (uri == null) {
            LogHelper.warn(TAG, "No Uri to copy");
            return null;
        }
        File dir = Util.tmpDir;
        if (!dir.exists() && !dir.mkdirs()) {
            LogHelper.error(TAG, "Can't create dir: " + dir);
            return null;
        }
        String scheme = uri.getScheme();
        FPFile source = null;
        if (scheme == null || ContentResolver.SCHEME_FILE.equals(scheme)) {
            try {
                source = toFPFile(uri.getPath());
            } catch (RuntimeException e) {
                // The jail tables need LockSmithWrapper's context
                LogHelper.errorWithCause(TAG, "Cannot map " + uri, e);
            }
            if (source == null) {
                LogHelper.error(TAG, "Not a file in the container: " + uri);
                return null;
            }
        } else if (!ContentResolver.SCHEME_CONTENT.equals(scheme)) {
            LogHelper.error(TAG, "Incorrect scheme in uri: " + uri);
            return null;
        }
        File out = newCacheFile(dir, getPlainName(uri));
        FileOutputStream os = null;
        boolean copied = false;
        try {
            os = new FileOutputStream(out);
            if (source != null) {
                FileUtils.readFile(source, os);
            } else {
                FileUtils.readUri(this, uri, os);
            }
            copied = true;
        } catch (IOException e) {
            LogHelper.errorWithCause(TAG, "Cannot write the copy of " + uri, e);
        } catch (RuntimeException e) {
            // SecureFileIO throws when the container key is not available
            LogHelper.errorWithCause(TAG, "Cannot decrypt " + uri, e);
        } finally {
            Util.closeQuietly(os);
        }
        // FileUtils logs its read failures; an empty copy means nothing could be decrypted
        if (!copied || out.length() == 0) {
            LogHelper.error(TAG, "Nothing decrypted from " + uri);
            if (!out.delete()) {
                LogHelper.discard(TAG, "Can't delete " + out);
            }
            cachedCopies.remove(out);
            return null;
        }
        return out;
    }

    /**
     * The container file of a path: a physical path ("._ac" components) is mapped back to its
     * logical path, any other path is taken as the wrapped app sees it. Null outside the jails.
     */
    private static FPFile toFPFile(String path) {
        if (path == null) {
            return null;
        }
        FPFile file = path.endsWith(ENCRYPTED_SUFFIX) ? new FPFile(new File(path)) : new FPFile(path);
        if (!file.isAccessible() || file.getFile() == null || !file.getFile().isFile()) {
            return null;
        }
        return file;
    }

    /** The name the receiving app will see: the display name or last segment, without "._ac". */
    private String getPlainName(Uri uri) {
        String name = null;
        if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
            Cursor cursor = null;
            try {
                cursor = getContentResolver().query(uri, new String[] { OpenableColumns.DISPLAY_NAME },
                        null, null, null);
                if (cursor != null && cursor.moveToFirst()) {
                    name = cursor.getString(0);
                }
            } catch (RuntimeException e) {
                LogHelper.discard(TAG, "No display name for " + uri + ": " + e.getMessage());
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        if (name == null) {
            name = uri.getLastPathSegment();
        }
        if (name != null) {
            name = new File(name).getName();
            if (name.endsWith(ENCRYPTED_SUFFIX)) {
                name = name.substring(0, name.length() - ENCRYPTED_SUFFIX.length());
            }
        }
        if (name == null || name.length() == 0) {
            name = "shared";
        }
        return name;
    }

    private File newCacheFile(File dir, String name) {
        File out = new File(dir, name);
        for (int i = 1; cachedCopies.contains(out); i++) {
            out = new File(dir, i + "_" + name);
        }
        cachedCopies.add(out);
        return out;
    }

    public void doCancel(View view) {
        setResult(RESULT_CANCELED);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without the component and result forwarding: resolving must not find this activity
        // again, and a target may be started for a result.
        Intent originalIntent = new Intent(getIntent());
        originalIntent.setComponent(null);
        originalIntent.setFlags(originalIntent.getFlags() & ~Intent.FLAG_ACTIVITY_FORWARD_RESULT);

        ArrayList<Intent> targets = new ArrayList<Intent>();
        addCustomTargets(targets, originalIntent);
        addDefaultTargets(targets, originalIntent);
        LogHelper.discard(TAG, "Targets for " + originalIntent + ": " + targets.size());

        if (targets.size() == 0) {
            setTheme(R.style.OkCancelAlertDialogStyle);
            setContentView(R.layout.ok_cancel_alert_dialog);
            Util.setupOkCancelDialog(this, R.string.attention, R.string.noApplications, 0, R.string.okay_action, 0);
        } else if (targets.size() == 1) {
            launchSingle(targets.get(0));
        } else {
            adapter = new ResolveListAdapter(this, originalIntent, targets, true);
            AlertDialog dlg = new AlertDialog.Builder(this)
            .setAdapter(adapter, this)
            .setTitle(R.string.whichApplication)
            .create();
            // Back or a touch outside the list: nothing chosen
            dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    setResult(RESULT_CANCELED);
                    finish();
                }
            });
            dlg.show();
        }
    }
}
