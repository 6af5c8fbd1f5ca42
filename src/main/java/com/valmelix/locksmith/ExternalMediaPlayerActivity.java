/*
 * Streams a protected media file to an external player. setupContent checks the streaming policy,
 * finds the MIME type and accepts only MP3, WAV and MP4, then shows a consent dialog. doContinue
 * runs DecryptTask, which reads the whole file through SecureFileIO into a MemoryFile.
 * playDecrypted hands that file to StreamProxy and launches a player on a localhost http Uri, then
 * closes the activity two seconds later. A ticked checkbox stores "mediastreaming", after which
 * onAppResumed continues without the dialog.
 */
package com.valmelix.locksmith;

import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.MemoryFile;
import android.view.View;
import android.widget.CheckBox;

import wrapping.actions.ActionNames;

import com.valmelix.logger.LogHelper;
import com.valmelix.locksmith.util.Util;
import com.valmelix.transformer.wrapper.SecureFileIO;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;

public class ExternalMediaPlayerActivity extends AbstractFPActivity {

	/**
	 * Returns null on any IOException, and playDecrypted then only logs and finishes.
	 */
	public class DecryptTask extends AsyncTask<Uri, Void, MemoryFile> {

		Context context;
		
		public DecryptTask(Context context) {
			this.context = context;
		}

		@Override
		protected MemoryFile doInBackground(Uri... params) {
			MemoryFile result = null;
			Closeable opened = null;
			try {
				ContentResolver resolver = context.getContentResolver();
				Uri uri = params[0];
				SecureFileIO secureFIO; 
				// File Uris are opened read-only as a RandomAccessFile; other schemes cast the
				// resolver's stream to FileInputStream to get its channel.
				if ("file".equals(uri.getScheme())) {
					File file = new File(uri.getPath());
					RandomAccessFile raFile = new RandomAccessFile(file, "r");
					opened = raFile;
					secureFIO = new SecureFileIO(raFile.getChannel(), null, true);
				} else {
					FileInputStream fis = (FileInputStream)resolver.openInputStream(uri);
					opened = fis;
					secureFIO = new SecureFileIO(fis.getChannel(), null, true);
				}
				// The MemoryFile is sized to the full length cast to int, so the whole content is
				// held in memory.
				result = new MemoryFile(null, (int)secureFIO.getLength());
				StreamProxy.writeStream(secureFIO, 0, result);
				secureFIO.close();
			} catch (IOException e) {
				e.printStackTrace();
				return null;
			} finally {
				// Closes the underlying file or stream on both success and failure.
				Util.closeQuietly(opened);
			}
			return result;
		}

		@Override
		protected void onPostExecute(MemoryFile result) {
			super.onPostExecute(result);
			playDecrypted(result);
		}
		
	}
	
	private CheckBox checkBox;
	private boolean streamingAllowed;
	/**
	 * Rebuilt on every call from the original intent; a prefix-less action throws.
	 */
	private Intent buildPlayerIntent() {
		Intent originalIntent = getIntent();
		String action = originalIntent.getAction();
		if (action == null || !action.startsWith("valmelix.")) {
			throw new RuntimeException("Action lacks prefix: " + action);
		}
		String deprefixedAction = ActionNames.unwrap(action);
		// Uri.encode escapes the file name, for example a space becomes %20.
		Uri proxyUri = Uri.parse("http://127.0.0.1:8899/" + Uri.encode(StreamProxy.getFileName(path)));
		Intent playerIntent = new Intent(originalIntent);
		playerIntent.setAction(deprefixedAction);
		// Clearing component, package and flags lets the system pick any player for the http Uri.
		playerIntent.setComponent(null);
		playerIntent.setPackage(null);
		playerIntent.setFlags(0);
		playerIntent.setDataAndType(proxyUri, mimeType);
		LogHelper.discard("ExternalMediaPlayerActivity", "Original intent: " + originalIntent + ": " + originalIntent.getExtras() + 
				", deprefixed: " + playerIntent + ": " + playerIntent.getExtras());
		return playerIntent;
	}

	private static SharedPreferences getPrefs(Context context) {
		return context.getSharedPreferences("extimg_sp", Context.MODE_PRIVATE);
	}


	/**
	 * False until the user ticks "don't show again" in the dialog.
	 */
	private boolean isStreamingEnabled() {
		return getPrefs(this).getBoolean("mediastreaming", false);
	}

	private String path;

	private boolean formatSupported;
	
	private String mimeType;

	private ProgressDialog progressDialog;
	
	@Override
	public void setupContent(Bundle savedInstanceState) {
		setTheme(R.style.OkCancelAlertDialogStyle);
		setContentView(R.layout.ok_cancel_alert_dialog);
		streamingAllowed = LocksmithPreferences.getSetupPolicy(this).getStreamingMediaAllowed();
		LogHelper.discard("ExternalMediaPlayerActivity", "Media streaming allowed? " + streamingAllowed);
		// path and mimeType stay null when streaming is not allowed.
		if (streamingAllowed) {
			Uri uri = getIntent().getData();
			path = uri.getPath();
			if ("file".equals(uri.getScheme())) {
				mimeType = StreamProxy.getMimeType(path);
				if (mimeType == null) {
					// Retries with a lower-case path, so "CLIP.MP4" can match when "CLIP.MP4"
					// itself does not.
					mimeType = StreamProxy.getMimeType(path.toLowerCase());
				}
			} else if ("content".equals(uri.getScheme())) {
				mimeType = getContentResolver().getType(uri);
			}
			// Only these four types set formatSupported; content Uris with a null type are
			// rejected.
			if (mimeType != null && 
				(mimeType.equals("audio/mpeg") ||
				 mimeType.equals("audio/x-wav") ||
				 mimeType.equals("audio/wav") ||
				 mimeType.equals("video/mp4"))) {	 
				 formatSupported = true;
			 }
		} 
		LogHelper.discard("ExternalMediaPlayerActivity", "path: " + path + " type: " + mimeType);
		if (streamingAllowed && formatSupported) {
			Util.setupOkCancelDialog(this, R.string.attention,
			R.string.external_media_player_message, R.string.okay_action, R.string.cancel_action, R.string.dont_show_again);
			checkBox = findViewById(R.id.extimage_check);
		} else {
			Util.setupOkCancelDialog(this, streamingAllowed ? R.string.attention : R.string.access_denied,
			streamingAllowed ?
			R.string.media_format_not_supported_message :R.string.media_player_disabled_message,
			0, R.string.okay_action, 0);

		}
	}

	@Override
	public void onAppResumed() {
		// Skips when any condition fails, leaving the dialog for the user to answer.
		if (streamingAllowed == false || formatSupported == false || isStreamingEnabled() == false) {
			return;
		}
		doContinue(null);
	}

	public void doCancel(View view) {
		// Finishes without setting a result.
		finish();
	}
	
	public void doContinue(View view) {
		if (checkBox != null && checkBox.isChecked()) {
			getPrefs(this).edit().putBoolean("mediastreaming", true).commit();
		}
		// Hides the consent dialog before the indeterminate progress dialog appears.
		findViewById(R.id.ok_cancel_alert_dialog_mainview).setVisibility(View.GONE);
		progressDialog = ProgressDialog.show(this, getString(R.string.media_player_dialog_title),
		getString(R.string.decrypting_file), true);
		new DecryptTask(this).execute(getIntent().getData());
	}

	public void playDecrypted(MemoryFile result) {
		if (progressDialog != null) {
			// dismiss may throw IllegalArgumentException if the dialog's window is already gone;
			// it is logged and ignored.
			try {
				progressDialog.dismiss();
			} catch (IllegalArgumentException e) {
				LogHelper.discard("ExternalMediaPlayerActivity", "Ignoring error message when dismissing the dialog");
			}
		}
		if (result != null) {
			// The proxy must be started before the player is launched so the localhost Uri can be
			// served.
			StreamProxy.getInstance().startProxy(result, getIntent().getData().toString(), mimeType);
			try {
				startActivity(buildPlayerIntent());
			} catch (ActivityNotFoundException e) {
				// Fall back to a chooser when no default activity resolves
				e.printStackTrace();
				// The fallback builds a fresh intent and wraps it in a chooser.
				startActivity(Intent.createChooser(buildPlayerIntent(), null));
			}
		} else {
			LogHelper.error("StreamProxy", "Unable to decrypt file: " + getIntent().getData());
		}
		// Close this activity shortly after handing over to the player
		Handler mainHandler = new Handler(Looper.getMainLooper());
		// Runs after 2000 ms whether or not playback started.
		mainHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				finish();
			}
		}, 2000);
	}
	
}
