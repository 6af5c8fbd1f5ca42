/*
 * Shows a chooser for the Intent passed in EXTRA_INTENT, listing what ResolveListAdapter finds
 * plus any EXTRA_INITIAL_INTENTS, and launches the chosen entry. It finishes with no UI if the MDM
 * status isn't SUCCESS or the target isn't an Intent. It shows a message when nothing matches, and
 * skips the dialog when only one entry exists or an entry points at SelectBrowserActivity,
 * SelectShareActivity or SelectCropActivity. Every dialog path ends in finish() through the click
 * or dismiss listeners.
 */
package com.valmelix.locksmith;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.View;

import com.valmelix.locksmith.util.Util;
import com.valmelix.logger.LogHelper;

import java.util.ArrayList;

/**
 * The activity to choose an activity if multiple are available.
 */
public class ResolverActivity extends AbstractFPActivity implements
        DialogInterface.OnClickListener, DialogInterface.OnDismissListener {
    private static final String TAG = ResolverActivity.class.getSimpleName();
    private ResolveListAdapter adapter;

    /**
     * Accepts a Parcelable[], or an ArrayList whose non-Parcelable items are dropped, and keeps
     * only the Intents. Any other type, null included, returns null, and so does an empty result.
     * A Parcelable that isn't an Intent triggers finish(), but the loop goes on; the caller checks
     * isFinishing() afterwards.
     */
    private ArrayList<Intent> parseInitialIntents(Object initialIntents) {
        ArrayList<Parcelable> initialIntentsBuffer = new ArrayList<Parcelable>();
        if (initialIntents instanceof Parcelable[]) {
            for (Parcelable each : (Parcelable[]) initialIntents) {
                initialIntentsBuffer.add(each);
            }
        }
        else if (initialIntents instanceof ArrayList) {
            for (Object each : (ArrayList) initialIntents) {
                if (each instanceof Parcelable) {
                    initialIntentsBuffer.add((Parcelable) each);
                }
            }
        }
        else {
            LogHelper.warn(TAG, "Unsupported EXTRA_INITIAL_INTENTS: " + initialIntents);
            return null;
        }
        ArrayList<Intent> returnValue = new ArrayList<Intent>();
        for (Parcelable each : initialIntentsBuffer) {
            if (each instanceof Intent) {
                returnValue.add((Intent) each);
            }
            else {
                LogHelper.error(TAG, String.format("This is not an Intent:%s", each));
                //What reaction makes sense here?
                finish();
            }
        }
        return (returnValue.size() > 0) ? returnValue : null;
    }
    
	@Override
	public void onCreateInternal(Bundle savedInstanceState) {
        if (Util.getMdmStatus(this) != Util.MdmStatus.SUCCESS) {
        	finish();
        	return;
        }
		//Invisible window until the user chooses.
        setTheme(android.R.style.Theme_Translucent_NoTitleBar);
        setContentView(new View(this));
        
        Intent data = getIntent();
        Object targetBuffer = data.getParcelableExtra(Intent.EXTRA_INTENT);
        if (!(targetBuffer instanceof Intent)) {
        	LogHelper.error(TAG, "Target is not an intent: " + targetBuffer);
        	finish();
        	return;
        }
        CharSequence title = data.getCharSequenceExtra(Intent.EXTRA_TITLE);
        if (title == null) {
            title = getResources().getText(R.string.whichApplication);
        }
        ArrayList<Intent> initialIntents = parseInitialIntents(data.getExtras().get(Intent.EXTRA_INITIAL_INTENTS));
        // parseInitialIntents may have called finish() on a bad entry, so no UI is built in that
        // case.
        if (isFinishing()) {
        	return;
        }
        // The adapter holds both the resolved activities and the initial intents; its count
        // selects one of the three paths below.
        adapter = new ResolveListAdapter(this, (Intent) targetBuffer, initialIntents, false);
        final int count = adapter.getCount();
        if (count == 0) {
        	//There are no activities
            final AlertDialog noAppsDialog = new AlertDialog.Builder(this)
	            .setTitle(title)
	            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
			        	finish();
					}})
	            .setMessage(R.string.noApplications)
	            .create();
            // Closing the dialog by any means, not only the OK button, finishes the activity.
            noAppsDialog.setOnDismissListener(this);
            noAppsDialog.show();
        	return;
        }
        else if (count == 1) {
        	//just go
        	Intent intent = adapter.intentForPosition(0);
        	// The single entry is launched directly with the title added as EXTRA_TITLE, and the
        	// chooser closes.
        	intent.putExtra(Intent.EXTRA_TITLE, title);
        	startActivity(intent);
        	finish();
        	return;
        }
        // With several entries, the first one aimed at one of these three Select activities is
        // launched instead of showing the dialog.
        for (int i = 0; i < count; ++i) {
        	Intent intent = adapter.intentForPosition(i);
			if (intent.getComponent() != null) {
				String className = intent.getComponent().getClassName();
				if (SelectBrowserActivity.class.getName().equals(className)
						|| SelectShareActivity.class.getName().equals(className) 
						|| SelectCropActivity.class.getName().equals(className)) {
					startActivity(intent);
					finish();
					return;
				}
			}
        }
        final AlertDialog dialog = new AlertDialog.Builder(this)
        .setAdapter(adapter, this)
        .setTitle(title)
        .create();
        dialog.setOnDismissListener(this);
        dialog.show();
	}
	
	@Override
	public void onCancel() {
		finish();
	}
	@Override
	public void onClick(DialogInterface dialog, int which) {
		// which is the list position in the adapter; a null intent still finishes without
		// launching anything.
		Intent intent = adapter.intentForPosition(which);
		if (intent != null) {
			startActivity(intent);
		}
		finish();
	}
	@Override
	public void onDismiss(DialogInterface dialog) {
		// A dialog closed without a choice ends the activity as well.
		finish();
	}
}
