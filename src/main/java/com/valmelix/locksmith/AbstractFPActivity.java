package com.valmelix.locksmith;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.valmelix.logger.LogHelper;

/**
 * Base of the screens that handle wrapped apps' content (camera, gallery, media player, chooser).
 * Joins them to the container lock: the window follows the screenshot policy, the key is checked
 * on every resume (the unlock screen is shown while it is missing), and the screen's own work
 * only runs through the hooks below while the container is unlocked.
 */
public abstract class AbstractFPActivity extends Activity {

	private static final String TAG = "AbstractFPActivity";

	/** Request code of the unlock screen started by LockSmithWrapper.promptPassword. */
	public static final int REQUEST_CODE_UNLOCK = 65281;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LockSmithWrapper.applySecureFlag(getWindow());
		onCreateInternal(savedInstanceState);
		if (isFinishing()) {
			return;
		}
		setupContent(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// True when the key is available. Without it, AppKeyHolder has already asked
		// LockSmithWrapper.promptPassword for the unlock screen (false also means the screen is off).
		if (LockSmithWrapper.shouldPromptOnResume(this)) {
			LockSmithWrapper.applySecureFlag(getWindow());
			onAppResumed();
		} else {
			LogHelper.discard(TAG, "Key not available on resume: " + getClass().getSimpleName());
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		LockSmithWrapper.onActivityPaused(this);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Unlocked, or handed off to the MI application
		if (LockSmithWrapper.handleActivityResult(this, requestCode, resultCode, data)) {
			return;
		}
		if (requestCode == REQUEST_CODE_UNLOCK) {
			// The unlock screen was left without unlocking
			LogHelper.discard(TAG, "Unlock cancelled, result: " + resultCode);
			onCancel();
			finish();
			return;
		}
		handleActivityResult(requestCode, resultCode, data);
	}

	/** First step of onCreate, after the secure flag is set. */
	public void onCreateInternal(Bundle savedInstanceState) {
	}

	/** Sets up the screen's content; skipped when onCreateInternal finished the activity. */
	public void setupContent(Bundle savedInstanceState) {
	}

	/** Called on each resume while the container key is available. */
	public void onAppResumed() {
	}

	/** Results of the activities this screen started, other than the unlock screen. */
	public void handleActivityResult(int requestCode, int resultCode, Intent data) {
	}

	/** Called when the unlock screen returns without unlocking; the activity finishes next. */
	public void onCancel() {
	}
}
