/*
 * Exposes the storage key to other apps through a content provider. query returns the Base64 key,
 * or the cached key, in a one-row cursor that also carries an error text and a screenshot flag.
 * update and insert decode a Base64 key into GlobalKeyHolder, and delete switches key caching.
 * Every query first runs validateArgs on the caller's projection array, which carries library
 * version, package name, version name and version code. Any error is returned in the cursor and
 * also shown as a toast on the main thread. bulkInsert forwards an app list to the config store
 * only while a cached key is held.
 */
package com.valmelix.locksmith;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.widget.Toast;

import com.valmelix.locksmith.util.MixpanelUtil;
import com.valmelix.locksmith.util.Util;
import com.valmelix.logger.LogHelper;
import com.valmelix.mdm.appconfig.DatabaseHelper;

/**
 * Content provider implementation backing the storage key.
 * 
 */
public class LockSmithKeyProvider extends ContentProvider
{
	public static final Uri keyUri = Uri.parse("content://com.valmelix.key/");
	/**
	 * Paths are matched by substring, so any URI whose path contains "cached" selects the cached
	 * key in query and the clearKey branch in delete.
	 */
	public static final Uri cachedKeyUri = Uri.parse("content://com.valmelix.key/cached/");
	/**
	 * Shared config store that supplies the screenshot permission, per-package block messages and
	 * the app-list inserts.
	 */
	private final AppConfigStore mdmConfig = DatabaseHelper.INSTANCE;

	private void setKeyCaching(boolean useCachedKey) {
		if (useCachedKey) {
			GlobalKeyHolder.INSTANCE.clearKey();
		} else {
			GlobalKeyHolder.INSTANCE.lock();
		}
	}

	private String getResString(int resId)
	{
		return getContext().getString(resId);
	}

	@Override
	public String getType(Uri uri)
	{
		return "key";
	}

	@Override
	public boolean onCreate()
	{
		if (Util.getMdmStatus(getContext()) != Util.MdmStatus.SUCCESS)
		{
			return false;
		}
		LockSmithWrapper.init(getContext().getApplicationContext());
		CoreService.sendLogOut();
        return true;
	}
	
	private boolean storeKey(String keyString)
	{
		byte[] key = null;
		// Null or empty strings leave the holder untouched, so update reports 0 rows; malformed
		// Base64 makes Base64.decode throw IllegalArgumentException to the caller.
		if (keyString != null && keyString.length() != 0)
		{
			key = Base64.decode(keyString, Base64.NO_WRAP);
			GlobalKeyHolder.INSTANCE.saveKey(key);
			return true;
		}
		return false;
	}

	@Override
	public Cursor query(Uri uri, String[] args, String where, String[] values, String sortOrder)
	{
		final String path = uri.getPath();
		final boolean addCached = path.contains("cached");
		final boolean addHeartbeat = !path.contains("nohb");
		byte[] keys[] = GlobalKeyHolder.INSTANCE.getKeyAndCachedKey(addHeartbeat);
		
		// Availability is judged on the main key, even when the cached key is requested.
		boolean isKeyAvailable = (keys[0] != null);
		final String errorMessage = validateArgs(args, isKeyAvailable);
		
		if (errorMessage != null && !errorMessage.isEmpty())
		{
			// The toast is posted to the main looper because query may run off the main thread; a
			// second post cancels it after 3500 ms.
			final Handler handler = new Handler(Looper.getMainLooper());
			handler.post(
					new Runnable()
					{
						public void run()
						{
							final Toast errorToast = Toast.makeText(getContext(), errorMessage, Toast.LENGTH_LONG);
							errorToast.show();
							handler.postDelayed(new Runnable()
							{
								public void run()
								{
									errorToast.cancel();
								}
							}
							, 3500);					
						}
					}
					);
		}
		
		byte[] key = null;;
		// A key is handed out only when validation returned null; an empty error string skips the
		// toast above but still withholds the key, since it is not null.
		if (errorMessage == null) {
			key = addCached ? keys[1] : keys[0];
		}
		
		String encodedKey = null;
		if (key != null) {
			encodedKey = Base64.encodeToString(key, Base64.NO_WRAP);
		}
		// When validation passed, args has at least four entries and args[1] is the verified
		// caller package.
		boolean shouldAllowScreenshot = isKeyAvailable && errorMessage == null ? mdmConfig.exists(getContext(), args[1]) : false;
		
		if (key != null) {
			String packageName = getCallingPackage();
			MixpanelUtil.getInstance(getContext()).updatePackageState(packageName,  addHeartbeat);
		}
				
		// Column order matters: LockSmithWrapper reads the key at index 0, the error at 1 and the
		// screenshot flag at 2.
		final MatrixCursor mc = new MatrixCursor(new String[] {"key", "error", "allow_screenshots"});
		mc.addRow(new String[] {encodedKey, errorMessage, Boolean.toString(shouldAllowScreenshot)});
		return mc;
	}

	@Override
	public int update(Uri uri, ContentValues values, String where, String[] args)
	{
		int numUpdated = 0;
		String keyString = values.getAsString("key");
		if (storeKey(keyString))
		{
			numUpdated = 1;
		}
		return numUpdated;
	}

	@Override
	public int delete(Uri uri, String where, String[] args)
	{
		final String path = uri.getPath();
		final boolean addCached = path.contains("cached");
		setKeyCaching(addCached);
		return 1;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values)
	{
		String keyString = values.getAsString("key");
		storeKey(keyString);
		return null;
	}

	@Override
	public int bulkInsert(Uri uri, ContentValues[] values)
	{
		final String path = uri.getPath();
		final boolean addAppList = path.contains("applist");
		// Returns 1 if the store reports success, otherwise 0, including for paths without
		// "applist".
		if (addAppList && GlobalKeyHolder.INSTANCE.getCachedKey(false) != null) {
			boolean status = mdmConfig.bulkInsert(getContext(), values);
			return status ? 1 : 0;
		}
		return 0;
	}
	
	/**
	 * Returns null when the caller may receive the key, otherwise a localized error or a
	 * per-package block message; the checks run in order and the first failure wins.
	 */
	private String validateArgs(String[] args, boolean isKeyAvailable)
	{
		// Library version
		if (args == null || args.length < 1 || args[0] == null)
		{
			return getResString(R.string.ext_invalid_app_ver);
		}
		
		try {
			// The version must parse and fall within 1010..9200: "9200" passes, "9201" yields
			// ext_invalid_gz_ver, and "1009" or "abc" yields ext_invalid_app_ver.
			long requiredGzVer = Long.parseLong(args[0]);
			if (requiredGzVer > 9200L) {
				return getResString(R.string.ext_invalid_gz_ver);
			}
			
			if (requiredGzVer < 1010L) {
				return getResString(R.string.ext_invalid_app_ver);
			}
		} catch (NumberFormatException e) {
			return getResString(R.string.ext_invalid_app_ver);
		}
		
		// Package name, version name and version code
		if (args.length < 4) 
		{
			return getResString(R.string.ext_invalid_app);
		}

		String pkgName = args[1];
		String pkgVerName = args[2];
		String pkgVerCode = args[3];
		if (pkgName == null || pkgVerName == null || pkgVerCode == null )
		{
			return getResString(R.string.ext_invalid_app);
		}
				
		//Caller filter		
		if(!pkgName.equals(getCallingPackage()))
		{
			return getResString(R.string.ext_invalid_app);
		}
		
		if(!LockSmithDMProvider.isTrustedPackage(getContext(), pkgName))
		{
			return getResString(R.string.ext_invalid_app);
		}
		
		
		// Requests from this app's own package skip the block lookup below.
		if(pkgName.equals(getContext().getPackageName()))
		{
			// communication from LockSmith library.
			return null;
		}
		
		// A stored value for the package acts as its block message and is returned as the error;
		// the lookup runs only while a key exists.
		if(isKeyAvailable) {
			String value = mdmConfig.getValue(getContext(), pkgName);
			if(value != null) {
				LogHelper.discard("LockSmithKeyProvider", "Application access blocked : " + pkgName);
				return value;
			}
		}
		
		return null;
	}
}
