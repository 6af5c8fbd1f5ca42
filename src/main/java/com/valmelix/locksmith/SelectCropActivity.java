/*
 * Acts as a chooser for image crop requests: the source image is copied to a cache file and handed
 * to the chosen crop app through a FileProvider Uri, with a fixed temporary file as the crop
 * output. When the crop app replies, onActivityResult passes that temporary file through
 * FileUtils.transformTo into the file the original caller named in MediaStore.EXTRA_OUTPUT, and
 * answers with the caller's Uri. launchSingle and onClick both start the crop app with
 * REQUEST_CODE_CROP, so its reply comes back to this activity.
 */
package com.valmelix.locksmith;

import android.content.ClipData;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

import androidx.core.content.FileProvider;

import com.valmelix.locksmith.util.PackageUtils;
import com.valmelix.locksmith.util.Util;
import com.valmelix.logger.LogHelper;
import com.valmelix.transformer.wrapper.FPFile;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 *
 * Provides custom resolver for crop intents.
 */
public class SelectCropActivity extends AbstractSelectShareActivity {

	private static final String TAG = SelectCropActivity.class.getSimpleName();

    /**
     * Tags crop launches; after the super call, onActivityResult ignores any reply with another
     * code.
     */
    private static final int REQUEST_CODE_CROP = 515;

    /** The file the crop app writes its output to, under Util.tmpDir. */
    private static final String CROP_OUTPUT = "extra_output";

    /**
     * Matched against the package name only, so every activity of a listed package is excluded.
     */
    private static final HashSet<String> GALLERY_PACKAGES = new HashSet<String>() {
        {
            add("com.sec.android.gallery3d");
        }
    };


    @SuppressWarnings("deprecation")
    private Intent prepareCropIntent(Intent originalIntent) {
        Intent intent = sanitizeIntent(originalIntent);
        File tmp = copyToCache(intent.getData());
        intent.setData(FileProvider.getUriForFile(this, "com.valmelix.locksmith", tmp));
        Uri cropOutputUri = FileProvider.getUriForFile(this, "com.valmelix.locksmith", new File(Util.tmpDir, CROP_OUTPUT));
        intent.putExtra(MediaStore.EXTRA_OUTPUT, cropOutputUri);
        // Clip data carries the write grant to the output, as Android does for image captures
        intent.setClipData(ClipData.newRawUri(null, cropOutputUri));
        // The write grant covers the data Uri and every clip item, so it reaches both the source
        // copy and cropOutputUri.
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        return intent;
    }

    private static boolean isGalleryComponent(ComponentName component) {
    	return GALLERY_PACKAGES.contains(component.getPackageName());
    }

    @Override
	protected void addCustomTargets(ArrayList<Intent> list, Intent originalIntent) {
    	String type = originalIntent.getType();
    	Intent intent = new Intent();
    	if (type != null && type.startsWith("image/")) {
    		intent =  prepareCropIntent(originalIntent);
    	}
    	List<Intent> res = Util.resolveActivities(this, intent, true);
    	// Gallery apps are left out of the custom targets.
        for (Intent resIntent : res) {
            ComponentName name = resIntent.getComponent();
            if (name != null) {
                if (!isGalleryComponent(name)) {
                    list.add(resIntent);
                }
            }
        }
	}

    @Override
    protected void addDefaultTargets(ArrayList<Intent> list, Intent originalIntent) {
    	// Disabled around the query so the platform resolver does not list this chooser among its
    	// own targets, then enabled again.
    	PackageUtils.setComponentEnabled(this, SelectCropActivity.class, false);
    	List<Intent> res = Util.resolveActivities(this, originalIntent, false);
        for (Intent resIntent : res) {
            ComponentName name = resIntent.getComponent();
            if (name != null) {
                list.add(resIntent);
            }
        }
        PackageUtils.setComponentEnabled(this, SelectCropActivity.class, true);
    }

    @Override
    protected void launchSingle(Intent intent) {
        // Started for a result, so onActivityResult can move the crop output to the caller's file.
        startActivityForResult(intent, REQUEST_CODE_CROP);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CODE_CROP) {
            // Only an OK reply carrying a data Uri is processed; any other answers the caller with
            // RESULT_CANCELED. finish runs after either branch, so the chooser closes after every
            // crop reply.
            if (resultCode == RESULT_OK && data != null && data.getData() != null) {
                try {
                    // File the crop activity was told to write
                    File destFile = new File(Util.tmpDir, CROP_OUTPUT);
                    // Output Uri requested by the caller, as stored in its container or as it sees it
                    Uri outputUri = (Uri) getIntent().getExtras().get(MediaStore.EXTRA_OUTPUT);
                    // A null EXTRA_OUTPUT or a Uri without a path leaves outputFile null and ends
                    // in the cancel branch. A path ending in ._ac is opened through the Uri form
                    // of FPFile, any other through the plain path, e.g. /sdcard/out.jpg becomes
                    // FPFile("/sdcard/out.jpg").
                    String outputPath = outputUri == null ? null : outputUri.getPath();
                    FPFile outputFile = outputPath == null ? null
                            : outputPath.endsWith("._ac") ? new FPFile(outputUri) : new FPFile(outputPath);
                    if (outputFile != null && outputFile.isAccessible()) {
                        // Overwrites the requested output file
                        FileUtils.transformTo(destFile, outputFile.getFile(), true);
                        // The reply carries the caller's own output Uri, not the temporary file,
                        // so the caller finds the result where it asked for it.
                        data.setData(outputUri);
                        setResult(RESULT_OK, data);
                    } else {
                        LogHelper.warn(TAG, "There's no container file in MediaStore.EXTRA_OUTPUT: " + outputUri);
                        setResult(RESULT_CANCELED);
                    }
                } catch (Exception e) {
                    LogHelper.errorWithCause(TAG, "Cannot encrypt output file", e);
                }
            } else {
                setResult(RESULT_CANCELED);
            }
            finish();
        }
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        Intent intent = adapter.intentForPosition(which);
        if (intent != null) {
            int flags = intent.getFlags();
            // Clear FLAG_ACTIVITY_FORWARD_RESULT
            intent.setFlags(flags & ~Intent.FLAG_ACTIVITY_FORWARD_RESULT);
            startActivityForResult(intent, REQUEST_CODE_CROP);
        }
    }
}
