/*
 * Serves native library files and an ICU data file to other callers through query. On request it
 * writes the ICU data from the bundled zip asset, extracts each library listed in fileNames into
 * shared_libs/arm and shared_libs/arm64 under the files directory, and returns one row with the
 * chosen file's path. For a named calling package, that row also carries a FileProvider URI the
 * package may read. A pass writes libraries only when the stored version is missing or older than
 * the installed version code, and nativeLibsWritten stops further passes in this instance once one
 * finishes; otherwise the static per-architecture maps are filled from files already on disk.
 * ensureIcuData runs before updateNativeLibs, because extractNativeLib records the ICU file only
 * once it has been written.
 */
package com.valmelix.locksmith;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Binder;

import androidx.core.content.FileProvider;

import com.valmelix.locksmith.util.Util;
import com.valmelix.logger.LogHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

/* Purpose:  This provider has the following responsibilities:
 *  1.  Hands out the native libraries (arm and arm64) to the requesting package.
 *  2.  Writes the ICU data file and the native libraries below the app's files directory.
 */
public class LibraryProvider extends ContentProvider
{
	/* Content uri of this provider. */
	public static final Uri contentUri = Uri.parse("content://com.valmelix.library");
	private static final String TAG = "FPLibraryProvider";
	/**
	 * Maps a file name in the assets, the package or on disk to the key callers pass as
	 * projection[0]. Its entries drive extraction, and its values decide which projections query
	 * accepts. Some keys equal their file names, while others drop the lib prefix and .so suffix,
	 * e.g. libvfs.so is served as vfs.
	 */
	private static Map<String, String> fileNames = new HashMap<String, String>();
	/**
	 * Key to written file for the 32-bit arm copies; being static, the entries outlive a provider
	 * instance and are shared by every instance in the process.
	 */
	private static Map<String, File> armLibFiles = new HashMap<String, File>();
	/**
	 * Same as armLibFiles for the arm64 copies; query picks between the two maps by its selection
	 * argument.
	 */
	private static Map<String, File> arm64LibFiles = new HashMap<String, File>();
	static
	{
		fileNames.put("libgnustl_shared.so", "gnustl_shared");
		fileNames.put("liblogging.so", "logging");
		fileNames.put("libcrypto.so.1.0.0", "libcrypto.so.1.0.0");
		fileNames.put("libssl.so.1.0.0", "libssl.so.1.0.0");
		fileNames.put("libopensslwrapper.so", "opensslwrapper");
		fileNames.put("libstlport_shared.so", "libstlport_shared.so");
        fileNames.put("libsqlcipher_android.so", "libsqlcipher_android.so");
        fileNames.put("libdatabase_sqlcipher.so", "libdatabase_sqlcipher.so");
        fileNames.put("libsqlcipher.so", "libsqlcipher.so");
        fileNames.put("libsqlcipher-4.0.1.so", "libsqlcipher-4.0.1.so");
		fileNames.put("icu", "icu");
		fileNames.put("libfunction_patch.so", "function_patch");
		fileNames.put("libfdwrapper.so", "fdwrapper");
		fileNames.put("libvfs.so", "vfs");
		fileNames.put("libreverse_jni.so", "reverse_jni");
	}
	
	// Loads the library files already present in the given directory.
	private void scanLibDir(Map<String, File> libFiles, String sharedLibDir)
	{
		// Only files whose names appear in fileNames are recorded, under their key, and others are
		// ignored. A missing or unreadable directory makes listFiles return null and adds nothing.
		Context context = getContext();
		File libDir = new File(context.getFilesDir(), sharedLibDir);
		File[] files = libDir.listFiles();
		if (files != null)
		{
			for (File file : files)
			{
				String fileName = file.getName();
				if (fileNames.containsKey(fileName))
				{
					libFiles.put(fileNames.get(fileName), file);
				}
			}
		}
		// The ICU entry is added whether or not the file exists, so query can hand out its path
		// even before it has been written.
		File file = new File(context.getFilesDir() + File.separator + "icu", "icudt46l.dat");
		libFiles.put("icu", file);
	}
	
	private static void makeReadable(File f, boolean makeExecutable)
	{
		// With ownerOnly false, read access goes to every user and not just this app, so other
		// packages can open the path; executable is set only on request, as directories need it to
		// be traversed.
		f.setReadable(true, false);
		if (makeExecutable)
		{
			f.setExecutable(true, false);
		}
	}
	
	private void applyPermissions(Map<String, File> libFiles, boolean makeExecutable)
	{
		for (Map.Entry<String, File> entry : libFiles.entrySet())
		{
			makeReadable(entry.getValue(), makeExecutable);
		}
	}
	
	private void copyStream(InputStream in, OutputStream out) throws IOException
	{
		// Copies in 8192-byte chunks until read returns -1; neither stream is closed here, which
		// is left to the caller.
		byte[] buffer = new byte[8192];
		int readLength;
		while ((readLength = in.read(buffer)) != -1)
		{
			out.write(buffer, 0, readLength);
		}
		out.flush();
	}
	
	private File writeToFile(InputStream is, String fileName, String subDirName)
	{
		// Writes the stream to filesDir/subDirName/fileName, replacing any existing file, and
		// returns that file, or null if opening or copying failed. The directory must already
		// exist, as FileOutputStream does not create it. The input stream is closed in the finally
		// block, so ownership of it passes to this method.
		InputStream in = null;
		OutputStream out = null;
		File f = null;
		try
		{
			Context context = getContext();
			String fullPath = context.getFilesDir() + File.separator + subDirName;

			in = is;
			f = new File(fullPath, fileName);
			out = new FileOutputStream(f);
			copyStream(in, out);

		}
		catch (IOException e)
		{
			LogHelper.error(TAG, LogHelper.stackTraceOf(e));
			// Null signals failure to callers; bytes already written stay in the file on disk.
			f = null;
		}
		finally
		{
			if (in != null)
			{
				try
				{
					in.close();
				}
				catch (IOException e)
				{
					LogHelper.error(TAG, e.getMessage());
				}
			}
			if (out != null)
			{
				try
				{
					out.close();
				}
				catch (IOException e)
				{
					LogHelper.error(TAG, e.getMessage());
				}
			}
		}
		return f;
	}
	
	// Copies the asset in sourceDir to the given directory on internal storage.
	private File copyAsset(String sourceDir, String fileName, String outDir)
	{
		// sourceDir is prefixed as is, so it must be empty or end in a slash, e.g. "arm64/" +
		// "libvfs.so". A missing asset returns null without logging, which extractNativeLib takes
		// as the cue to read from the APK instead.
		Context context = getContext();
		InputStream in;
		File f = null;
		try
		{
			in = context.getAssets().open(sourceDir + fileName);
		}
		catch (IOException e)
		{
			return null;
		}
		f = writeToFile(in, fileName, outDir);
		return f;
	}
	
	/**
	 * Creates filesDir/fileDest with its parents if absent and opens it to all users for reading
	 * and traversal; a directory that already exists keeps its current permissions. Returns false
	 * only when creation fails.
	 */
	private boolean ensureDirectory(String fileDest)
	{
		Context context = getContext();
		File libDir = new File(context.getFilesDir(), fileDest);
		if (!libDir.exists())
		{
			boolean result = libDir.mkdirs();
			if (!result)
			{
				LogHelper.error(TAG, "Error creating shared lib directory: " + fileDest);
				return false;
			}
			else
			{
				makeReadable(libDir, true);
			}
		}
		return true;
	}
	
	/**
	 * Measures the uncompressed size of the first entry in the icudt46l.zip asset by reading it
	 * all the way through; the loop stops on a count of 0 or -1. A read error is logged and the
	 * bytes counted so far are returned.
	 */
	private long getIcuZipSize(Context context) throws IOException
	{
		ZipInputStream zis = new ZipInputStream(
				context.getAssets().open("icudt46l.zip"));
		ZipEntry ze = zis.getNextEntry();
		byte[] buffer = new byte[1024];
		int count;
		long retSize = 0;
		
		try
		{
			while ((count = zis.read(buffer)) > 0)
			{
				retSize += count;
			}
		}
		catch (IOException e)
		{
			LogHelper.error(TAG, "Error writing icu data file" + e.getMessage());
		}
		zis.close();
		return retSize;
	}
	
	/**
	 * True when no version has been stored (0) or the installed versionCode is newer, e.g. stored
	 * 120 and installed 121. If the package lookup fails, the installed code stays 0, so only a
	 * missing stored version triggers an update.
	 */
	private boolean needsNativeUpdate(Context context)
	{
		int nativeCode = LocksmithPreferences.getLocksmithVersion(context);
		int currentVersionCode = 0;
		try
		{
			currentVersionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		}
		catch (PackageManager.NameNotFoundException e)
		{
			LogHelper.error(TAG, e.getMessage());
		}
		if (nativeCode == 0 || currentVersionCode > nativeCode)
		{
			return true;
		}
		return false;
	}
	
	/**
	 * Set only after the ICU file is present with the expected length, so a failed copy is tried
	 * again on the next query.
	 */
	private boolean icuCopied;
	// Set once this process has written the libraries: one loaded here must not be rewritten in place.
	private boolean nativeLibsWritten;
	/**
	 * synchronized so concurrent queries do not write the ICU file at once. The file is rewritten
	 * when it is missing or when its length differs from the zip entry's uncompressed size, so a
	 * short earlier write is replaced.
	 */
	private synchronized void ensureIcuData()
	{
		if (icuCopied)
		{
			return;
		}
		
		Context context = getContext();
		try
		{
			File libsDir = context.getFilesDir();
			File icuDir = new File(libsDir, "icu");
			if (!icuDir.exists())
			{
				boolean result = icuDir.mkdirs();
				if (!result)
				{
					LogHelper.error(TAG, "Error creating icu directory");
				}
				else
				{
					makeReadable(icuDir, true);
				}
			}
			File icuFile = new File(icuDir, "icudt46l.dat");
			if (!icuFile.exists() || icuFile.length() != getIcuZipSize(context))
			{
				ZipInputStream zis = new ZipInputStream(
						context.getAssets().open("icudt46l.zip"));
				ZipEntry ze = zis.getNextEntry();
				
				OutputStream os = new FileOutputStream(icuFile);
				try
				{
					copyStream(zis, os);
				}
				catch (IOException e)
				{
					LogHelper.error(TAG, "Error writing icu data file" + e.getMessage());
					// Rethrown so that the outer catch returns before icuCopied is set.
					throw e;
				}
				finally
				{
					os.close();
				}
				zis.close();
			}
		}
		catch (Exception e)
		{
			LogHelper.error(TAG, "Error copying icu data file" + e.getMessage());
			return;
		}
		
		icuCopied = true;
	}
	
	// Whether the library was written or is not in the package; false when writing it failed.
	private boolean extractNativeLib(String fileKey, String fileName, ZipFile zf)
	{
		if ("icu".equals(fileName))
		{
			// The icu data file is written by ensureIcuData, not extracted here.
			if (icuCopied)
			{
				Context context = getContext();
				File libsDir = context.getFilesDir();
				File icuDir = new File(libsDir, "icu");
				File icuFile = new File(icuDir, "icudt46l.dat");
				// Both architectures point at the same ICU file.
				armLibFiles.put(fileKey, icuFile);
				arm64LibFiles.put(fileKey, icuFile);
			}
			return true;
		}
		
		try
		{
			// Assets are tried first: the arm copy at the asset root, the arm64 copy under arm64/.
			// Once the arm asset is written the method reports success even if the arm64 asset is
			// missing, which leaves no arm64 entry for this key.
			File f = copyAsset("", fileName, "shared_libs/arm");
			if (f != null)
			{
				armLibFiles.put(fileKey, f);
				f = copyAsset("arm64/", fileName, "shared_libs/arm64");
				if (f != null)
				{
					arm64LibFiles.put(fileKey, f);
				}
				return true;
			}

			// Otherwise the copies come from the APK's lib directories. Both entries must exist; a
			// library with only one of them is logged and skipped, yet still counts as success.
			final String armFullFileName = "lib/armeabi-v7a/" + fileName;
			final String arm64FullFileName = "lib/arm64-v8a/" + fileName;

			ZipEntry armZE = zf.getEntry(armFullFileName);
			ZipEntry arm64ZE = zf.getEntry(arm64FullFileName);
			if (armZE != null && arm64ZE != null)
			{
				File ff = writeToFile(zf.getInputStream(armZE), fileName, "shared_libs/arm");
				if (ff == null)
				{
					LogHelper.error(TAG, "Failed to copy file " + fileName + " to " + "shared_libs/arm");
					return false;
				}
				else
				{
					armLibFiles.put(fileKey, ff);
					ff = writeToFile(zf.getInputStream(arm64ZE), fileName, "shared_libs/arm64");
					if (ff == null)
					{
						LogHelper.error(TAG, "Failed to copy file " + fileName + " to " + "shared_libs/arm64");
						return false;
					}
					else
					{
						arm64LibFiles.put(fileKey, ff);
					}
				}
			}
			else
			{
				LogHelper.error(TAG, "Zip entry is null, file name: " + fileName);
			}
		}
		catch (Exception x)
		{
			LogHelper.errorWithCause(TAG, "Update native library failed for: " + fileName, x);
			return false;
		}
		return true;
	}
	
	/**
	 * synchronized so that only one thread rebuilds the directories and maps. On an update, plain
	 * files directly in shared_libs are deleted, while files in the arm and arm64 subdirectories
	 * are overwritten by the writes that follow. Returns false only when an architecture directory
	 * cannot be created or the APK cannot be opened; failures of single libraries still return
	 * true.
	 */
	private synchronized boolean updateNativeLibs()
	{
		Context context = getContext();
		if (!nativeLibsWritten && needsNativeUpdate(context))
		{
			LogHelper.info(TAG, "Updating native libs.");
			File sharedDir = new File(context.getFilesDir(), "shared_libs");
			if (sharedDir.exists())
			{
				File[] files = sharedDir.listFiles();
				for (File f : files)
				{
					if (f.isFile())
					{
						f.delete();
					}
				}
			}
			else if (!sharedDir.mkdirs())
			{
				LogHelper.error(TAG, "Error creating shared lib directory");
			}

			makeReadable(sharedDir, true);
			
			if (!ensureDirectory("shared_libs/arm") || !ensureDirectory("shared_libs/arm64"))
			{
				return false;
			}
			
			ZipFile zf = null;
			try
			{
				// sourceDir is the path of the installed APK, from which libraries not found in
				// the assets are read.
				zf = new ZipFile(context.getApplicationInfo().sourceDir);
			}
			catch (IOException e)
			{
				LogHelper.errorWithCause(TAG, "Failed to open base.apk", e);
				return false;
			}
			boolean extracted = true;
			try
			{
				for (Map.Entry<String, String> entry : fileNames.entrySet())
				{
					String fileName = entry.getKey();
					String fileKey = entry.getValue();
					// &= does not short-circuit, so every library is attempted even after an
					// earlier one fails.
					extracted &= extractNativeLib(fileKey, fileName, zf);
				}

				// The written libraries are made readable by all users but not executable.
				applyPermissions(armLibFiles, false);
				applyPermissions(arm64LibFiles, false);
			}
			finally
			{
				Util.closeQuietly(zf);
			}

			// A library that failed is written again in the next process, as the version stays unstored.
			nativeLibsWritten = true;
			if (extracted)
			{
				LocksmithPreferences.storeLocksmithVersion(context);
			}
		}
		else
		{
			// Without an update, each static map is filled from disk only when it is empty, e.g.
			// in a new process; otherwise the entries stay as last set.
			if (armLibFiles.isEmpty())
			{
				scanLibDir(armLibFiles, "shared_libs/arm");
			}
			if (arm64LibFiles.isEmpty())
			{
				scanLibDir(arm64LibFiles, "shared_libs/arm64");
			}
		}
		return true;
	}

	@Override
	public boolean onCreate()
	{
		// For any MDM status other than SUCCESS the provider reports a failed start and nothing is
		// initialised.
		Util.MdmStatus mdmStatus = Util.getMdmStatus(getContext());
		if (mdmStatus != Util.MdmStatus.SUCCESS)
		{
			return false;
		}

		LockSmithWrapper.init(getContext().getApplicationContext());
		CoreService.sendLogOut();

		return true;
	}

	// The projection holds the library name and, optionally, the calling package; the selection picks the architecture.
	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
	{
		// Only known keys, the values of fileNames such as "vfs", are served; anything else,
		// including a null or empty projection, gets null.
		if (projection != null && projection.length >= 1 && fileNames.containsValue(projection[0]))
		{
			String libName = projection[0];
			String callingPackage = projection.length > 1 ? projection[1] : null;
			boolean selectArm64 = false;
			// Any selection other than exactly "arm64", null included, selects the arm copy.
			if ("arm64".equals(selection))
			{
				selectArm64 = true;
			}
			// The caller's identity is cleared while files are written and the package manager is
			// queried, so that work runs as this app; it is restored on both the failure and the
			// success path.
			long token = Binder.clearCallingIdentity();
			LogHelper.discard(TAG, "looking for lib: " + libName + " for package: " + callingPackage);
			ensureIcuData();
			if (!updateNativeLibs())
			{
				LogHelper.error(TAG, "Failed to update native libs");
				Binder.restoreCallingIdentity(token);
				return null;
			}
			Binder.restoreCallingIdentity(token);
			File libFile = selectArm64 ? arm64LibFiles.get(libName) : armLibFiles.get(libName);
			if (libFile == null)
			{
				LogHelper.warn(TAG, "Could not find lib: " + libName);
				return null;
			}
			String absolutePath = libFile.getAbsolutePath();
			String libUri = null;
			long size = -1;
			long updateTime = 0;
			// Without a calling package the row carries only the absolute path, with LIB_URI null,
			// SIZE -1 and UPDATE_TIME 0.
			if (callingPackage == null)
			{
				LogHelper.warn(TAG, "Old behavior for loading native libs invoked!");
			}
			else
			{
				Uri uriForFile = FileProvider.getUriForFile(getContext(), "com.valmelix.locksmith", libFile);
				// This app can already read its own files, so a grant is made only for other
				// packages.
				if (!callingPackage.equals(getContext().getPackageName()))
				{
					getContext().grantUriPermission(callingPackage, uriForFile, Intent.FLAG_GRANT_READ_URI_PERMISSION);
				}
				libUri = uriForFile.toString();
				size = libFile.length();
				updateTime = libFile.lastModified();
			}
			// One row: the path, the URI string or null, the length in bytes and the last-modified
			// time in milliseconds.
			MatrixCursor result = new MatrixCursor(new String[] { "ABSOLUTE_PATH", "LIB_URI", "SIZE", "UPDATE_TIME" });
			result.addRow(new Object[] { absolutePath, libUri, size, updateTime });
			LogHelper.discard(TAG, "returning result: [" + absolutePath + ", " + libUri + ", " + size + ", " + updateTime + "]");
			return result;
		}
		return null;
	}

	/**
	 * Only query is supported; delete, insert, update and getType change nothing and return 0 or
	 * null.
	 */
	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs)
	{
		return 0;
	}

	@Override
	public String getType(Uri uri)
	{
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values)
	{
		return null;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
	{
		return 0;
	}
}
