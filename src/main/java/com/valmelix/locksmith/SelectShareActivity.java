/*
 * Acts as a chooser for share requests: for text, or for image and video streams, it rebuilds the
 * intent so that shared content is first copied to cache files and offered through FileProvider
 * Uris, and lists the apps resolving that intent alongside the platform's default resolutions.
 * launchSingle and onClick both start the chosen intent and close this activity without waiting
 * for a result.
 */
package com.valmelix.locksmith;

import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import androidx.core.content.FileProvider;

import com.valmelix.locksmith.util.PackageUtils;
import com.valmelix.locksmith.util.Util;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import wrapping.actions.ActionNames;

/**
 *
 * Provides custom resolver for ACTION_SHARE intent.
 *
 */
public class SelectShareActivity extends AbstractSelectShareActivity {

    @SuppressWarnings("deprecation")
    protected Intent prepareSingleStreamIntent(Intent originalIntent) {
        Intent intent = sanitizeIntent(originalIntent);
        Uri stream = intent.getParcelableExtra(Intent.EXTRA_STREAM);
        File tmp = copyToCache(stream);
        Uri fileUri = FileProvider.getUriForFile(this, "com.valmelix.locksmith", tmp);
        intent.putExtra(Intent.EXTRA_STREAM, fileUri);
        return intent;
    }

    @SuppressWarnings("deprecation")
    private Intent prepareStreamsIntent(Intent originalIntent) {
        Intent intent = sanitizeIntent(originalIntent);
        ArrayList<Uri> fileUris = new ArrayList<Uri>();
        ArrayList<Uri> streams = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        if (streams != null) {
            for (Uri uri : streams) {
                // copying M@W shared files to regular files
                File file = copyToCache(uri);
                if (file != null) {
                    fileUris.add(FileProvider.getUriForFile(this, "com.valmelix.locksmith", file));
                }
            }
        }
        intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, fileUris);
        return intent;
    }

    private Intent prepareTextIntent(Intent originalIntent) {
        return sanitizeIntent(originalIntent);
    }

    @Override
	protected void addCustomTargets(ArrayList<Intent> list, Intent originalIntent) {
    	String type = originalIntent.getType();
    	// The action is compared after ActionNames.unwrap. Only text sends and image or video
    	// single or multiple sends get a prepared intent; any other combination, or a null type,
    	// resolves an empty Intent.
    	String action = ActionNames.unwrap(originalIntent.getAction());
    	
    	Intent intent = new Intent();
        if (Intent.ACTION_SEND.equals(action) && type != null) {
      	  if (type.startsWith("text/")) {
      		  intent = prepareTextIntent(originalIntent);
      	   } else if (type.startsWith("image/") || type.startsWith("video/")) {
      		  intent = prepareSingleStreamIntent(originalIntent);
      	   }
         } else if (Intent.ACTION_SEND_MULTIPLE.equals(action) && type != null) {
            if (type.startsWith("image/") || type.startsWith("video/")) {
          	   intent = prepareStreamsIntent(originalIntent);
            }
         }
        List<Intent> res = Util.resolveActivities(this, intent, true);

        for (Intent resIntent : res) {
            ComponentName name = resIntent.getComponent();
            if (name != null) {
                list.add(resIntent);
            }
        }
	}

    @Override
    protected void addDefaultTargets(ArrayList<Intent> list, Intent originalIntent) {
    	// Disabled around the query so this chooser does not appear among its own default targets,
    	// then enabled again.
    	PackageUtils.setComponentEnabled(this, SelectShareActivity.class, false);
    	List<Intent> res = Util.resolveActivities(this, originalIntent, false);
        for (Intent resIntent : res) {
            ComponentName name = resIntent.getComponent();
            if (name != null) {
                list.add(resIntent);
            }
        }
        PackageUtils.setComponentEnabled(this, SelectShareActivity.class, true);
    }

    @Override
    protected void launchSingle(Intent intent) {
        startActivity(intent);
        finish();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        Intent intent = adapter.intentForPosition(which);
        if (intent != null) {
            startActivity(intent);
        }
        // finish runs even when no intent is found at that position, so the chooser always closes
        // after a click.
        finish();
    }
}
