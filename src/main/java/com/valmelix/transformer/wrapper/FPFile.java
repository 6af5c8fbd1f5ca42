package com.valmelix.transformer.wrapper;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;

import com.valmelix.locksmith.LockSmithWrapper;
import com.valmelix.logger.LogHelper;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Maps app-visible paths into per-app storage "jails" and back again. Jail tables are static and
 * shared by all instances.
 */
public class FPFile {
	private static Map<String, String>
		jailMap;
	private static Set<String>
		jailPrefixes;
	private static Map<String, String>
		reverseJailMap;
	private static Set<String>
		reverseJailPrefixes;
	private File
		jailDir,
		resolvedFile;
	private JailState
		state;
	private String
		logicalPath,
		normalizedPath;

	/**
	 * Collects every leading directory prefix of each key, including "". For example,
	 * "/mnt/sdcard" yields "", "/mnt" and "/mnt/sdcard". This lets path walks stop early once no
	 * jail can match.
	 */
	private static Set<String> buildPrefixSet(Map<String, String> jails) {
		Set<String> ret = new HashSet<String>();
		for (String key : jails.keySet()) {
			int cnt = 0;
			while (true) {
				ret.add(key.substring(0, cnt));
				cnt = key.indexOf(File.separatorChar, cnt + 1);
				if (cnt == -1) {
					break;
				}
			}
		}
		return ret;
	}

	/**
	 * Rebuilds all four tables. The forward map and prefix set are assigned before the reverse
	 * ones, so readers that do not hold the lock may see a partial update.
	 */
	private static synchronized void calculateJails() {
		LogHelper.discard("FPFile", "calcJails() invoked");
		Context appContext = LockSmithWrapper.getAppContext();
		String appPackageName = appContext.getPackageName();
		if (jailMap == null) {
			// From the first calculation on, recalculate whenever a package is added or removed.
			IntentFilter packages = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
			packages.addAction(Intent.ACTION_PACKAGE_REMOVED);
			packages.addDataScheme("package");
			appContext.registerReceiver(new PackageListener(), packages);
		}

		jailMap = new HashMap<String, String>();
		File sdcard = Environment.getExternalStorageDirectory();
		String
		sdcardJail = sdcard.getAbsolutePath() + "/AppConnect";
		try {
			sdcardJail = sdcard.getCanonicalPath() + "/AppConnect";
		}
		catch (IOException ioe) {
			// Keep the uncanonicalized one.
			LogHelper.warn("FPFile", ioe.getMessage());
		}
		// The same jail directory is reachable under the absolute path, the canonical path and
		// both sdcard aliases.
		jailMap.put(sdcard.getAbsolutePath(), sdcardJail);
		try {
			if ((sdcard.getAbsolutePath() != null) && !sdcard.getAbsolutePath().equals(sdcard.getCanonicalPath())) {
				jailMap.put(sdcard.getCanonicalPath(), sdcardJail);
			}
		}
		catch (IOException e) {
			LogHelper.warn("FPFile", e.getMessage());
		}
		jailMap.put("/sdcard", sdcardJail);
		jailMap.put("/mnt/sdcard", sdcardJail);

		// can set up jails for similar packages here.  Only update list
		// when installing/removing applications
		String dd = appContext.getApplicationInfo().dataDir;
		// This keeps the data directory's parent, including the trailing separator, by cutting at
		// our package name.
		dd = dd.substring(0, dd.indexOf(appPackageName));
		PackageManager pm = appContext.getPackageManager();
		for (PackageInfo pi : pm.getInstalledPackages(0)) {
			String pkg = pi.packageName;

			// Only packages signed with the same certificate as ours get a jail.
			if (pm.checkSignatures(appPackageName, pkg) >= 0) {
				if (pkg.startsWith("valmelix.")) {
					LogHelper.discard("FPFile", "jailing: " + pkg + "  dataDir : " + dd);
					// substring(9) drops the "valmelix." prefix. For example, the key for
					// valmelix.mail is dd + "mail", and its value is dd + "valmelix.mail".
					jailMap.put(dd + pkg.substring(9), dd + pkg);
				}
			}
		}
		// Build sets of jail prefixes.
		jailPrefixes = buildPrefixSet(jailMap);

		// Do the same for reverses.
		Map<String, String> rev = invertMap(jailMap);
		reverseJailMap = rev;
		reverseJailPrefixes = buildPrefixSet(rev);
	}

	/**
	 * A failed mkdirs is only logged. The file still resolves to the jail path.
	 */
	private void ensureDirectory() {
		if (jailDir != null && !jailDir.exists()) {
			if (!jailDir.mkdirs()) {
				LogHelper.discard("FPFile", "Unable to create directory : " + jailDir);
			}
		}
	}

	/**
	 * Jail values repeat (every sdcard alias maps to sdcardJail), so only one key per value survives the
	 * inversion, and which one is not defined.
	 */
	private static Map<String, String> invertMap(Map<String, String> map) {
		Map<String, String> ret = new HashMap<String, String>();
		for (Map.Entry<String, String> entry : map.entrySet()) {
			ret.put(entry.getValue(), entry.getKey());
		}
		return ret;
	}

	/**
	 * Collapses repeated separators and strips a trailing one, but leaves "." and "..". For
	 * example, "a//b/" becomes "a/b", "//" becomes "/", and "" stays "".
	 */
	private String normalizePath(String path) {
		boolean start = path.startsWith(File.separator);
		int idx = start ? 0 : -1;
		int nidx;
		StringBuilder sb = new StringBuilder();
		do {
			nidx = path.indexOf(File.separatorChar, idx + 1);
			String chunk;
			if (nidx != -1) {
				chunk = path.substring(idx + 1, nidx);
			}
			else {
				chunk = path.substring(idx + 1);
			}
			if (chunk.length() == 0) {
				idx = nidx;
				continue;
			}
			sb.append(File.separator);
			sb.append(chunk);
			idx = nidx;
		}
		while (idx != -1);
		String ret;
		if (start) {
			if (sb.length() == 0) {
				sb = new StringBuilder(File.separator);
			}
			ret = sb.toString();
		}
		else {
			if (sb.length() > 0) {
				ret = sb.substring(1);
			}
			else {
				ret = sb.toString();
			}
		}
		return ret;
	}

	private void resolvePath(String fs) {
		// This check runs outside the lock, so two threads may both rebuild the tables.
		if (jailMap == null) {
			calculateJails();
		}
		synchronized (FPFile.class) {
			String userDir = System.getProperty("user.dir");
			if ((userDir == null) || !userDir.startsWith(File.separator)) {
				throw new RuntimeException("Invalid user.dir property.");
			}
			String retPath = "";
			// normalizedPath comes from the caller's form of the path, before it is made absolute
			// and before "." and ".." are resolved.
			normalizedPath = normalizePath(fs);

			if (!fs.startsWith(File.separator)) {
				// fs is relative to our own operating directory.  Make sure
				// we start searching at the beginning.
				fs = userDir + File.separator + fs;
			}
			int fromIndex, toIndex;
			fromIndex = 0;

			// -1 means on a jail prefix, 0 means at a jail root, and a value above 0 gives the
			// depth inside the jail.
			int jailLevel = -1;
			// if jailLevel is -2, then we're outside the scope of
			// operations.  To avoid the overhead of continuously
			// checking for partial jails, we just bail out as soon
			// as there's nothing.

			String vfsPath = null;
			do {
				toIndex = fs.indexOf(File.separatorChar, fromIndex + 1);
				String pathItem;
				if (toIndex != -1) {
					pathItem = fs.substring(fromIndex + 1, toIndex);
				}
				else {
					pathItem = fs.substring(fromIndex + 1);
				}
				if (pathItem.length() == 0) {
					// Beginning or internal empty string, skip it.
					fromIndex = toIndex;
					continue;
				}
				if (pathItem.equals("..")) {
					// ".." at the root is dropped, so "/../a" resolves to "/a".
					int idx = retPath.lastIndexOf(File.separatorChar);
					if (idx != -1) {
						retPath = retPath.substring(0, idx);
						if (jailLevel >= 0) {
							--jailLevel;
							if (vfsPath != null) {
								vfsPath = vfsPath.substring(0, vfsPath.lastIndexOf(File.separatorChar));
							}
							if (jailLevel < 0) {
								jailDir = null;
							}
						}
					}
					fromIndex = toIndex;
					continue;
				}
				if (pathItem.equals(".")) {
					fromIndex = toIndex;
					continue;
				}
				retPath += File.separator + pathItem;
				if (jailLevel >= 0) {
					++jailLevel;
					// Every component inside a jail is stored with a "._ac" suffix. For example,
					// jail + "/x/y" becomes sdcardJail + "/x._ac/y._ac".
					vfsPath += File.separator + pathItem + "._ac";
				}
				else if (jailLevel != -2) {
					vfsPath = jailMap.get(retPath);
					if (vfsPath != null) {
						jailLevel = 0;
						jailDir = new File(vfsPath);
					}
					else {
						// check if there's a partial match.
						if (!jailPrefixes.contains(retPath)) {
							// Nope, not there.
							jailLevel = -2;
						}
					}
				}
				fromIndex = toIndex;
			}
			while (toIndex != -1);

			logicalPath = retPath;
			// Any path under /proc is reported as inaccessible, whatever the jail tables hold.
			if (logicalPath.startsWith("/proc/")) {
				state = JailState.FAKE_EMPTY;
			}
			else if (jailLevel == -2) {
				// outside everything we support
				state = JailState.OUTSIDE;
			}
			else if (jailLevel == -1) {
				// jail parents (partial paths).
				state = JailState.JAIL_PARENT;
				resolvedFile = new File(retPath.length() == 0 ? File.separator : retPath);
			}
			else if (jailLevel == 0) {
				// The top level of a jail.
				state = JailState.JAIL;
				resolvedFile = new File(vfsPath);
			}
			else {
				// A leaf (or directory) within a jail
				state = JailState.INSIDE;
				resolvedFile = new File(vfsPath);
			}
		}
		// For a non-jail path, jailDir keeps any value from an earlier resolution on this object.
		ensureDirectory();
	}

	private enum JailState {
		OUTSIDE,
		JAIL_PARENT,
		JAIL,
		INSIDE,
		FAKE_EMPTY
	}

	public String getPath() {
		String ret;
		// Paths outside any jail are returned in their normalized form, without being mapped.
		if (state == JailState.OUTSIDE || state == JailState.FAKE_EMPTY) {
			ret = normalizedPath;
		}
		else {
			ret = resolvedFile.getPath();
		}
		return ret;
	}

	public File getFile() {
		File ret;
		if (state == JailState.OUTSIDE || state == JailState.FAKE_EMPTY) {
			ret = null;
		}
		else {
			ret = resolvedFile;
		}
		return ret;
	}

	public String getNormalizedPath() {
		return normalizedPath;
	}

	/** The file's path in its jail (vfsPath), the name LockSmith's writers bind its content to. */
	public String getVirtualPath() {
		return getFile().getAbsolutePath();
	}

	public boolean isAccessible() {
		return state != JailState.OUTSIDE && state != JailState.FAKE_EMPTY;
	}

	public FPFile(String path) {
		resolvePath(path);
	}

	/**
	 * A null or empty parent means the child is used alone, as with java.io.File. A null child is
	 * always rejected.
	 */
	public FPFile(String parent, String child) {
		if (child == null) {
			throw new NullPointerException();
		}
		if ((parent == null) || parent.length() == 0) {
			resolvePath(child);
		}
		else if (child.length() == 0) {
			resolvePath(parent);
		}
		else {
			resolvePath(parent + File.separator + child);
		}
	}

	public FPFile(File file) {
		resolveFile(file);
	}

	public FPFile(Uri uri) {
		this(new File(uri.getPath()));
	}

	// Maps a physical path back to its logical path, then resolves that.
	private void resolveFile(File file) {
		if (jailMap == null) {
			calculateJails();
		}
		synchronized (FPFile.class) {
			String fs = file.getAbsolutePath();
			String retPath = "";
			int fromIndex, toIndex;
			fromIndex = 0;

			int jailLevel = -1;
			// if jailLevel is -2, then we're outside the scope of
			// operations.  To avoid the overhead of continuously
			// checking for partial jails, we just bail out as soon
			// as there's nothing.

			String vfsPath = null;
			do {
				toIndex = fs.indexOf(File.separatorChar, fromIndex + 1);
				String pathItem;
				if (toIndex != -1) {
					pathItem = fs.substring(fromIndex + 1, toIndex);
				}
				else {
					pathItem = fs.substring(fromIndex + 1);
				}
				if (pathItem.length() == 0) {
					// Beginning or internal empty string, skip it.
					fromIndex = toIndex;
					continue;
				}
				if (pathItem.equals("..")) {
					int idx = retPath.lastIndexOf(File.separatorChar);
					if (idx != -1) {
						retPath = retPath.substring(0, idx);
						if (jailLevel >= 0) {
							--jailLevel;
							if (vfsPath != null) {
								vfsPath = vfsPath.substring(0, vfsPath.lastIndexOf(File.separatorChar));
							}
						}
					}
					fromIndex = toIndex;
					continue;
				}
				if (pathItem.equals(".")) {
					fromIndex = toIndex;
					continue;
				}
				retPath += File.separator + pathItem;
				if (jailLevel >= 0) {
					++jailLevel;
					vfsPath += File.separator + pathItem;
					// Removes the "._ac" suffix that resolvePath adds, so a physical path maps
					// back to its logical name.
					if (vfsPath.endsWith("._ac")) {
						vfsPath = vfsPath.substring(0, vfsPath.length() - 4);
					}
				}
				else if (jailLevel != -2) {
					vfsPath = reverseJailMap.get(retPath);
					if (vfsPath != null) {
						jailLevel = 0;
					}
					else {
						// check if there's a partial match.
						if (!reverseJailPrefixes.contains(retPath)) {
							// Nope, not there.
							jailLevel = -2;
						}
					}
				}
				fromIndex = toIndex;
			}
			while (toIndex != -1);

			if (vfsPath != null) {
				retPath = vfsPath;
			}
			// The logical path is fed back through resolvePath, so fields are set exactly as if
			// the caller had passed that path.
			resolvePath(retPath.length() == 0 ? File.separator : retPath);
		}
	}

	/**
	 * Rebuilds the jail tables whenever a package is added or removed, because jails depend on the
	 * installed packages and their signatures.
	 */
	public static final class PackageListener extends BroadcastReceiver {
		private PackageListener() {
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (Intent.ACTION_PACKAGE_ADDED.equals(action) || Intent.ACTION_PACKAGE_REMOVED.equals(action)) {
				// Recalc jails
				calculateJails();
			}
		}

	}
}
