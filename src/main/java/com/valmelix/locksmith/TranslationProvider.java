/*
 * Serves the app's string resources by name: a query on get_string returns a one-column cursor
 * holding the looked-up text, while a query on show_toast looks the text up and posts a long toast
 * on the main thread. The resource name travels in the selection argument. Insert, update, delete
 * and getType do nothing.
 */
package com.valmelix.locksmith;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.valmelix.locksmith.util.Util;

public class TranslationProvider extends ContentProvider {

	private static UriMatcher URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
	static {
		URI_MATCHER.addURI("com.valmelix.translation", "get_string", 1);
		URI_MATCHER.addURI("com.valmelix.translation", "show_toast", 2);
	}
	
	private String getStringResource(String name){
		if (name == null) {
			// throw null raises NullPointerException, so a query without a selection fails before
			// any lookup.
			throw null;
		}
		Resources res = LockSmithWrapper.appContext.getResources();
		// getIdentifier returns 0 for an unknown name, and getString(0) then throws
		// Resources.NotFoundException.
		int stringId = res.getIdentifier(name, "string", LockSmithWrapper.appContext.getPackageName());
		return res.getString(stringId);
	}
	
	@Override
	public boolean onCreate(){
		// Returning false here skips LockSmithWrapper.init, which the lookups rely on for
		// appContext.
		if (Util.getMdmStatus(getContext()) != Util.MdmStatus.SUCCESS) {
			return false;
		}
		LockSmithWrapper.init(getContext().getApplicationContext());
		CoreService.sendLogOut();
		return true;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues contentvalues) {
		return null;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		
		switch(URI_MATCHER.match(uri)) {
		
		case 1:
			MatrixCursor cursor = new MatrixCursor(new String[] {"value"});
			String value = getStringResource(selection);
			cursor.addRow(new Object[] {value});
			return cursor;

		case 2:
			final String text = getStringResource(selection);
			// A toast needs a Looper thread, and provider queries may arrive on binder threads, so
			// it is posted to the main looper; this case then leaves the switch and returns null.
			Handler h = new Handler(Looper.getMainLooper());
			h.post(new Runnable() {
				
				@Override
				public void run() {
					Toast.makeText(LockSmithWrapper.appContext, text, Toast.LENGTH_LONG).show();
				}
			});
		}

		return null;
	}

	@Override
	public int update(Uri uri, ContentValues contentvalues, String selection,
			String[] selectionArgs) {
		return 0;
	}

}
