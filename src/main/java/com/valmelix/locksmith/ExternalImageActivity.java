/*
 * Sits between a calling app's wrapped camera or gallery intent and the system apps that handle
 * it. setupContent checks the setup policy and whether consent was remembered, and shows an
 * OK/Cancel dialog when it was not. doContinue snapshots the gallery image ids, builds the forward
 * intent and launches it through a chooser. In createForwardIntent the prefix is removed, Uri clip
 * items are dropped, and any output Uri is replaced by a proxy Uri in app storage that resolvers
 * are granted access to. A non-cancelled result goes to ProcessResultTask, which copies the
 * capture to the caller's output or swaps each returned Uri for a FileProvider Uri of a local
 * copy, sets the result and finishes. imagesBefore survives recreation through instance state.
 */
package com.valmelix.locksmith;

import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;

import androidx.core.content.FileProvider;

import wrapping.actions.ActionNames;

import com.valmelix.logger.LogHelper;
import com.valmelix.locksmith.util.Util;
import com.valmelix.transformer.wrapper.FPFile;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ExternalImageActivity extends AbstractFPActivity {

	/**
	 * Runs on the main thread in onPreExecute and onPostExecute, and does the copying in
	 * doInBackground; it reads the activity's intent and fields directly.
	 */
	class ProcessResultTask extends AsyncTask<Void, Void, Void> {
		private ExternalImageActivity activity;
		/**
		 * outputFile, sourceUri and outputId are set in onPreExecute and read in doInBackground;
		 * all stay null when the caller passed no EXTRA_OUTPUT.
		 */
		private File outputFile;
		private Uri sourceUri;

		private Intent intent;
		private ParcelFileDescriptor descriptor;
		private String outputId;
		private int resultCode;
		
		ProcessResultTask(ExternalImageActivity activity, int resultCode, Intent data) {
			this.activity = activity;
			this.resultCode = resultCode;
			this.intent = data;
		}


		/* Copies and encrypts the content of the given Uri into a local file; null on failure. */
		private File copyToLocal(Uri uri) {
			File tmpDir = ensureCacheDir();
			if (tmpDir == null) {
				return null;
			}
			String name = resolveDisplayName(uri);
			if (name == null) {
				name = "incoming." + getFileExtension(uri);
			}
			// Wrapping the name in a File and taking getName keeps only the last path segment, so
			// a name such as "../x.jpg" becomes "x.jpg._ac" inside tmpDir.
			File out = new File(tmpDir, new File(name + "._ac").getName());
			
			// A failed open or write returns null, which makes the calling rewrite report failure
			// and the activity cancel.
			try (InputStream is = getContentResolver().openInputStream(uri)) {
				FileUtils.encryptStream(is, out);
			} catch (IOException e) {
				LogHelper.errorWithCause(TAG, "Cannot copy and encrypt from uri" + uri, e);
				return null;
			}
			return out;
		}

		/**
		 * Creates the ClipData on the first item with the source's description, and appends to it
		 * after that.
		 */
		private ClipData appendItem(ClipData processed, ClipData source, ClipData.Item item) {
			if (processed == null) {
				processed = new ClipData(source.getDescription(), item);
			} else {
				processed.addItem(item);
			}
			return processed;
		}
		
		/* Returns a FileProvider Uri for the local copy of the received file, or null */
		private Uri toProviderUri(Uri original) {
			File f = copyToLocal(original);
			if (f == null) {
				return null;
			}
			return FileProvider.getUriForFile(ExternalImageActivity.this, "com.valmelix.locksmith", f);
		}
		
		/**
		 * Returns null only when the directory is missing and mkdirs fails; an existing directory
		 * is returned as is.
		 */
		private File ensureCacheDir() {
			File tmpDir = Util.tmpDir;
			if (! tmpDir.exists()) {
				if (! tmpDir.mkdirs()) {
					LogHelper.error(TAG, "Can't create dir: " + tmpDir); 
					tmpDir = null;
				}
			}
			return tmpDir;
		}
		
		/*
		 * If the result came from an image or video capture action, delete the
		 * source.
		 */
		private void deleteCaptureSource(Uri uri) {
			// Checks this activity's own incoming action after unwrapping, not the action of the
			// returned result.
			String deprefixedAction = ActionNames.unwrap(getIntent().getAction());
			if (MediaStore.ACTION_IMAGE_CAPTURE.equals(deprefixedAction) ||
				MediaStore.ACTION_VIDEO_CAPTURE.equals(deprefixedAction)) {
				getContentResolver().delete(uri, null, null);
			} 
		}
		
		/**
		 * Returns true when there is no clip data to rewrite; items without a Uri are kept
		 * unchanged.
		 */
		private boolean rewriteClipData(Intent result) {
			ClipData processed = null, source = result.getClipData();
			if (source == null || source.getItemCount() == 0) {
				return true;
			}
			// Replace every item Uri with a provider Uri of a local copy
			for (int i = 0; i < source.getItemCount(); i++) {
				ClipData.Item item = source.getItemAt(i);
				Uri original = item.getUri();
				if (original != null) {
					Uri prxyUri = toProviderUri(original);
					if (prxyUri == null) {
						// One failed copy aborts the loop and leaves the result's clip data as it
						// was.
						return false;
					}
					ClipData.Item parsedItem = new ClipData.Item(prxyUri);
					processed = appendItem(processed, source, parsedItem);
				} else {
					processed = appendItem(processed, source, item);
				}
			}
			result.setClipData(processed);
			return true;
		}
		
		/**
		 * A missing data Uri counts as success, so results that carry only clip data still pass.
		 */
		private boolean rewriteData(Intent result) {
			Uri original = result.getData();
			if (original == null) {
				return true;
			}
			Uri prxyUri = toProviderUri(original);
			// Always delete capture source, even if we fail at destination
			deleteCaptureSource(original);
			if (prxyUri == null) {
				return false;
			}
			result.setData(prxyUri);
			return true;
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			boolean processedOk = false;

			try {
				// A caller-supplied output location means the capture app wrote to outputFile,
				// which is now delivered to that location.
				if (sourceUri != null) {
					if ("content".equals(sourceUri.getScheme())) {
						String uriAuthority = sourceUri.getEncodedAuthority();
						// The app's own USB documents provider is written through a descriptor
						// opened in "rwt" mode, which truncates existing content; other content
						// Uris go through writeFromUri with outputId.
						if ("com.valmelix.locksmith.usbstorage.documents".equals(uriAuthority)) {
							// USB storage
							ParcelFileDescriptor unprotectedOutFD = 
								getContentResolver().openFileDescriptor(sourceUri, "rwt");
							FileUtils.copyToDescriptor(outputFile, unprotectedOutFD, true);
						} else {
							FileUtils.writeFromUri(activity, outputFile, sourceUri, outputId, true);
						}
					} else {
						File inputFile;
						String path = sourceUri.getPath();
						// Paths already ending in "._ac" are used directly; others are resolved
						// through FPFile first.
						if (path.endsWith("._ac")) {
							inputFile = new File(sourceUri.getPath());
						} else {
							inputFile = new FPFile(sourceUri.getPath()).getFile();
						}
						FileUtils.transformTo(outputFile, inputFile , true);
					}
					processedOk = true;
				}
			} catch (IOException e) {
				LogHelper.error(TAG, e.getMessage());
				e.printStackTrace();
			}
			
			// Reached both when there was no output location and when delivering to it threw an
			// IOException.
			if (processedOk == false && intent != null) {
				if (TextUtils.equals("inline-data", intent.getAction()) &&
					intent.getExtras() != null && intent.getExtras().containsKey("data")) {
					LogHelper.discard(TAG, "Received inlined data");
					processedOk = true; // Do nothing. let inlined data through
				} 
				if (processedOk == false) {
					// The non-short-circuit & makes both rewrites run even when the first one
					// fails.
					processedOk = rewriteData(intent) & rewriteClipData(intent);
					// Let the calling application read the rewritten Uris
					intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				}
			} else if (processedOk == false) {
				LogHelper.discard(TAG, "Problem processing result from Camera app");
			}
			// In camera mode, an image the capture app added to the gallery is removed.
			if (activity.galleryMode == false) {
				deleteNewImages();
			}
			// On success the returned intent is forwarded with the original result code; otherwise
			// the caller only sees RESULT_CANCELED.
			if (processedOk) {
				LogHelper.discard(TAG, String.format("Forward proxy intent to app:\n\t%s extra: %s",
						intent, (intent != null ? intent.getExtras() : "null")));
				setResult(resultCode, intent);
			} else {
				setResult(RESULT_CANCELED);
			}
			activity.finish();
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// Withdraws the read/write grants made to resolvers in createForwardIntent once the
			// result has been handled.
			revokeOutputPermission();
			activity.progressDialog.hide();
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			activity.progressDialog.show();
			Intent inputIntent = getIntent();
			sourceUri = inputIntent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
			if (sourceUri == null) {
				return;
			}
			// getTargetFile gives the same file that getProxyUri handed to the capture app, so
			// this is where the capture was written.
			outputFile = getTargetFile(sourceUri);
			if ("content".equals(sourceUri.getScheme())) {
				outputId = inputIntent.getStringExtra("com.valmelix.locksmith.output");
				// Without an id from the caller, create one from the output descriptor
				if (outputId == null) {
					try {
						descriptor = activity.getContentResolver().openFileDescriptor(sourceUri, "w");
						outputId = FileUtils.getRealPath(ExternalImageActivity.this, descriptor);
					} catch (IOException e) {
						LogHelper.error(TAG, e.getMessage());
						e.printStackTrace();
					}
				}
			}
		} 
	}

	private static final String TAG = "ExternalImageActivity";

	private static final String CAMERA = "camera";

	private static final String GALLERY = "gallery";

	private CheckBox checkBox;

	/**
	 * Comes from the setup policy's gallery or camera flag, depending on galleryMode.
	 */
	private boolean accessEnabled;

	/** True for gallery access, false for camera access */
	private final boolean galleryMode;

	/** Progress dialog shown while the result is processed */
	private ProgressDialog progressDialog;

	/**
	 * Set once a result arrives or state is restored, so onAppResumed does not launch the chooser
	 * a second time.
	 */
	private boolean resultReceived;

	/**
	 * Gallery image ids taken just before the chooser starts; null until doContinue runs.
	 */
	private Set<Long> imagesBefore;

	/**
	 * galleryMode is fixed at construction and selects the preference key, policy flag and dialog
	 * texts.
	 */
	public ExternalImageActivity(boolean galleryMode) {
		this.galleryMode = galleryMode;
	}
	
	/**
	 * Rebuilds the proxy Uri from the same EXTRA_OUTPUT, so it matches the Uri the grants were
	 * made for.
	 */
	private void revokeOutputPermission() {
		Uri captureSourceUri = getIntent().getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		if (captureSourceUri != null) {
			Uri prxyUri = getProxyUri(captureSourceUri);
			revokeUriPermission(prxyUri, getGrantFlags());
		}
	}

	/**
	 * Keys "gallery" and "camera" are stored per mode in "extimg_sp"; doContinue sets them to true
	 * when the checkbox is ticked.
	 */
	private boolean isAccessRemembered() {
		return getPrefs(this).getBoolean(galleryMode ? GALLERY : CAMERA, false);
	}

	private Intent createForwardIntent() {
		Intent input = getIntent();
		String action = input.getAction();
		// Only prefixed actions are accepted; anything else, including a null action, throws.
		if (action == null || !action.startsWith("valmelix.")) {
			throw new RuntimeException("Action lacks prefix: " + action);
		}
		String deprefixedAction = ActionNames.unwrap(action);
		// Copies the whole input intent, then clears its component and flags so the chooser
		// resolves it to system apps.
		Intent result = new Intent(input).setAction(deprefixedAction).setComponent(null).setFlags(0);
		result.removeExtra("com.valmelix.locksmith.output");
		result.setClipData(filterNonUriItems(input.getClipData()));
		// Example: a GET_CONTENT request is forwarded as PICK with the DEFAULT category in place
		// of OPENABLE.
		if (Intent.ACTION_GET_CONTENT.equals(deprefixedAction)) {
			result.setAction(Intent.ACTION_PICK);
			result.removeCategory(Intent.CATEGORY_OPENABLE);
			result.addCategory(Intent.CATEGORY_DEFAULT);
		}
		// Forward the image and video types that the caller asked for
		String mimeTypes = input.getType();
		if (mimeTypes != null) {
			if (mimeTypes.contains("video/*") && mimeTypes.contains("image/*")) {
				result.setType("image/*, video/*");
			} else if (mimeTypes.contains("video/*")) {
				result.setType("video/*");
			} else {
				result.setType("image/*");
			}
		}
		Uri captureSourceUri = input.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		if (captureSourceUri != null) {
			Uri prxyUri = getProxyUri(captureSourceUri);
			// On these versions the proxy is a file Uri, and video MediaStore rows whose path
			// contains it are deleted first.
			if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) {
				deleteVideosAt(this, prxyUri.getPath());
			}
			grantPermissionToResolvers(prxyUri, result);
			result.putExtra(MediaStore.EXTRA_OUTPUT, prxyUri);
		} else {
			// An image capture without an output location is forwarded with all extras removed.
			if (MediaStore.ACTION_IMAGE_CAPTURE.equals(deprefixedAction)) {
				result.replaceExtras((Bundle)null);
			}
		}
		LogHelper.discard(TAG, "Received wrapped intent from app:\n\t" + input + " extra: " + input.getExtras() +
				"\nForward proxy intent to system:\n\t" + result + " extra: " + result.getExtras());  
		return result;
	}

	private void deleteGalleryImage(Long imageId) {
		getContentResolver().delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, MediaStore.Images.Media._ID + " = " + imageId, null);
	}
	
	/*
	 * Deletes the gallery image added since the chooser was started, if exactly
	 * one was added.
	 */
	private void deleteNewImages() {
		// Example: before {1,2,3}, after {1,2,3,7} deletes 7; after {1,2,3,7,8} deletes nothing,
		// and so does a null snapshot.
		if (imagesBefore == null) {
			return;
		}
		Set<Long> imagesAfter = getGalleryImageIds();
		imagesAfter.removeAll(imagesBefore);
		if (imagesAfter.size() != 1) {
			return;
		}
		deleteGalleryImage(imagesAfter.iterator().next());
	}

	/**
	 * Schemes other than content and file return null, and copyToLocal then falls back to
	 * "incoming.<ext>".
	 */
	private String resolveDisplayName(Uri uri) {
		
		if ("content".equals(uri.getScheme())) {
			return queryDisplayName(uri);
		} else if ("file".equals(uri.getScheme())) {
			return getFileNameFromFile(uri); 
		} 
		LogHelper.error(TAG, "Incorrect scheme in uri: " + uri);
		return null;
	}

	/**
	 * Returns null for a null cursor or no rows; the cursor is closed in every case.
	 */
	private String queryDisplayName(Uri uri) {
		Cursor cursor = getContentResolver().query(uri, new String[] {
			OpenableColumns.DISPLAY_NAME
													  }, null, null, null);
		try {
			if (cursor != null && cursor.moveToFirst()) {
				return cursor.getString(0);
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return null;

	}
	
	private String getFileNameFromFile(Uri uri) {
		return uri.getLastPathSegment();
	}

	/**
	 * Always returns a mutable set, which is empty on a null cursor, so that deleteNewImages can
	 * call removeAll on it.
	 */
	private Set<Long> getGalleryImageIds() {
		Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 
				new String[] { MediaStore.Images.Media._ID }, null, null, null);
		Set<Long> result = new HashSet<>();
		if (cursor == null) {
			LogHelper.error(TAG, "getGalleryImages: null cursor");
			return result;
		}
		while (cursor.moveToNext()) {
			result.add(cursor.getLong(0));
		}
		cursor.close();
		return result;
	}

	/**
	 * Example: "a.b.mp4" gives "mp4", while "photo." (empty suffix) and "photo" (no dot) both give
	 * "jpg".
	 */
	private String getFileExtension(Uri uri) {
		String name = uri.getLastPathSegment();
		String result = null;
		if (name != null) {
			int extStart = name.lastIndexOf(".");
			if (extStart != -1) {
				result = name.substring(extStart + 1);
				if (result.length() < 1) {
					result = null;
				}
			}
		}
		if (result == null) {
			result = "jpg";
		}
		return result;
	}

	/**
	 * The name depends only on the extension, so each call for the same Uri gives the same file in
	 * the app's external DCIM directory.
	 */
	private File getTargetFile(Uri uri) {
		return new File(getExternalFilesDir(Environment.DIRECTORY_DCIM), "image." + getFileExtension(uri));
	}

	/*
	 * Keeps only the clip data items that carry no Uri.
	 */
	private ClipData filterNonUriItems(ClipData clipData) {
		// Returns null when the input is null or every item carries a Uri.
		if (clipData == null) {
			return null;
		}
		ClipData result = null;
		for (int i = 0; i < clipData.getItemCount(); i++) {
			ClipData.Item item = clipData.getItemAt(i);
			if (item.getUri() == null) {
				if (result == null) {
					result = new ClipData(clipData.getDescription(), item);
				} else {
					result.addItem(item);
				}
			}
		}
		return result;
	}

	/**
	 * The same preference file holds the "mediastreaming" key of ExternalMediaPlayerActivity.
	 */
	private static SharedPreferences getPrefs(Context context) {
		return context.getSharedPreferences("extimg_sp", Context.MODE_PRIVATE);
	}

	/**
	 * Up to API M a plain file Uri is used; later versions use a FileProvider content Uri under
	 * the external_media authority.
	 */
	private Uri getProxyUri(Uri original) {
		Uri prxyUri;
		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) {
			prxyUri = Uri.fromFile(getTargetFile(original));
		} else {
			prxyUri = FileProvider.getUriForFile(this, "com.valmelix.locksmith.external_media", getTargetFile(original));
		}
		return prxyUri;
	}

	/*
	 * Grants read and write access on the Uri to every activity that can
	 * handle the intent.
	 */
	private void grantPermissionToResolvers(Uri proxyUri, Intent intent) {
		PackageManager packageManager = getPackageManager();
		// Resolution runs on the forward intent itself, before it is wrapped in a chooser.
		List<ResolveInfo> resolvers = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
		for (ResolveInfo resolver : resolvers) {
			grantUriPermission(resolver.activityInfo.packageName, proxyUri, getGrantFlags());
		}
	}

	/**
	 * Processes the result returned by the external activity, or passes a
	 * cancelled result straight on.
	 */
	@Override
	public void handleActivityResult(int requestCode, int resultCode, Intent data) {
		// Set before anything else so a resume during processing does not restart the chooser.
		resultReceived = true;
		LogHelper.discard(TAG, String.format("Received intent from system:\n\t %s extra:%s", data, data == null ? null : data.getExtras()));
		if (resultCode != RESULT_CANCELED) {
			new ProcessResultTask(this, resultCode, data).execute();
		} else {
			setResult(resultCode, data);
			finish();
		}
	}
	
	@Override
	public void setupContent(Bundle savedInstanceState) {
		setTheme(R.style.OkCancelAlertDialogStyle);
		progressDialog = new ProgressDialog(this);
		progressDialog.setTitle(getTitle());
		progressDialog.setMessage(getString(R.string.loading));
		accessEnabled = galleryMode ? LocksmithPreferences.getSetupPolicy(this).getGalleryAllowed() : LocksmithPreferences.getSetupPolicy(this).getCameraAllowed();
		LogHelper.discard(TAG, (galleryMode ? "Gallery" : "Camera") + " access enabled? " + accessEnabled);
		if (accessEnabled) {
			// With consent remembered, no dialog is shown and onAppResumed continues on its own.
			if (isAccessRemembered() == false) {
				setContentView(R.layout.ok_cancel_alert_dialog);
				checkBox = findViewById(R.id.extimage_check);
				final int messageResource;
				// The incoming action is still prefixed, so it is compared with the wrapped video
				// capture action.
				if (ActionNames.wrap(MediaStore.ACTION_VIDEO_CAPTURE).equals(getIntent().getAction())) {
					messageResource = R.string.external_video_message;
				} else {
					messageResource = R.string.external_camera_message;
				}
				Util.setupOkCancelDialog(this, R.string.attention,
				galleryMode ? R.string.external_gallery_message : messageResource,
				R.string.okay_action, R.string.cancel_action, R.string.dont_show_again);

			}
			// A saved snapshot means the chooser was already launched before recreation, so
			// resultReceived blocks a second launch.
			if (savedInstanceState != null && savedInstanceState.containsKey("imagesBeforeKey")) {
				long[] imagesBeforeArray = savedInstanceState.getLongArray("imagesBeforeKey");
				imagesBefore = new HashSet<>();
				for (long l : imagesBeforeArray) {
					imagesBefore.add(l);
				}
				resultReceived = true;
			}
		} else {
			// Policy disabled: only the denial dialog is shown, with 0 passed for the other
			// labels.
			setContentView(R.layout.ok_cancel_alert_dialog);
			Util.setupOkCancelDialog(this, R.string.access_denied, galleryMode ? R.string.gallery_disabled_message : R.string.camera_disabled_message, 
					0, R.string.okay_action, 0);

		}
	}
	
	@Override
	public void onAppResumed() {
		// Auto-continues only when access is enabled, consent is remembered and no result has
		// arrived.
		if (accessEnabled == false || isAccessRemembered() == false || resultReceived) {
			return;
		}
		doContinue(null);
	}

	public void doCancel(View view) {
		setResult(RESULT_CANCELED);
		finish();
	}
	
	public void doContinue(View view) {
		if (checkBox != null && checkBox.isChecked()) {
			// commit writes synchronously before the chooser starts.
			getPrefs(this).edit().putBoolean(galleryMode ? GALLERY : CAMERA, true).commit();
		}
		// The snapshot must be taken before launching, so that deleteNewImages can tell which
		// image the capture added.
		imagesBefore = getGalleryImageIds();
		startActivityForResult(Intent.createChooser(createForwardIntent(), null), 0);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Dismissing here keeps the dialog's window from outliving the activity.
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
		
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (imagesBefore != null) {
			// Copies the set into a long[] because the Bundle stores the ids as a primitive array;
			// setupContent reads it back.
			long[] imagesBeforeArray = new long[imagesBefore.size()];
			int i = 0;
			for (Long l : imagesBefore) {
				imagesBeforeArray[i++] = l;
			}
			outState.putLongArray("imagesBeforeKey", imagesBeforeArray);
		}
	}

	public void deleteVideosAt(Context context, String path) {
	  // query for file
	  String[] projection = {MediaStore.Video.Media._ID, MediaStore.Video.VideoColumns.DATA};
	  // The LIKE pattern "%path%" matches every row whose DATA contains path anywhere, and each
	  // match is deleted.
	  String selection = MediaStore.Video.VideoColumns.DATA +" LIKE ?";
	  String[] selectionArgs = {"%" +path + "%"};
	  Uri queryUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
	  ContentResolver contentResolver = context.getContentResolver();
	  Cursor c = contentResolver.query(queryUri, projection, selection, selectionArgs, null);
	  if (c == null)      return;
	  //loop over all found containing path given
	  c.moveToFirst();
	  while (!c.isAfterLast()) {
	    //extract the id of the video
	    int idColumn = c.getColumnIndex(MediaStore.Video.Media._ID);
	    int id = c.getInt(idColumn);
	    //compose appropriate uri
	    Uri videoUri = ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, id);
	    //and delete the video
	    context.getContentResolver().delete(videoUri, null, null);
		c.moveToNext();
	  }
	  c.close();
}

/**
 * Read and write together, used both for granting and for revoking, so the two always match.
 */
private int getGrantFlags() {
	return Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION;
}
}
