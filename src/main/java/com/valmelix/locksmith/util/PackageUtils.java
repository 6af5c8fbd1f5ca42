/*
 * Static helpers around PackageManager that look up package info through a shared cache, list
 * installed packages and launcher activities that pass a signature check against this app, and
 * enable or disable this app's components. getVersionCode and isPackageInstalled both go through
 * getPackageInfo and then loadPackageInfo, so they read from and fill the same cache. An entry
 * that stays cached is returned again without a new query, so evictPackageInfo or
 * clearPackageCache is needed to see a package change after its info was cached. Failed lookups
 * return null and are not cached.
 */
package com.valmelix.locksmith.util;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import com.valmelix.logger.LogHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.WeakHashMap;

import wrapping.actions.ActionNames;

public final class PackageUtils {

	/**
	 * Maps a package name to info fetched with GET_SIGNATURES; it is not synchronized, and as a
	 * WeakHashMap it may drop an entry once its key is no longer referenced elsewhere.
	 */
	private static WeakHashMap<String, PackageInfo> packageInfoCache = new WeakHashMap<>();

	public static void clearPackageCache() {
		packageInfoCache.clear();
	}

	public static int getVersionCode(Context context, String packageName) {
		PackageInfo info = PackageUtils.getPackageInfo(context, packageName);
		// -1 means the package could not be found.
		return info != null ? info.versionCode : -1;
	}

	public static List<String> listTrustedPackages(Context context) {
		List<String> trustedPackages = new ArrayList<String>();
		PackageManager packageManager = context.getPackageManager();
		List<PackageInfo> packages = packageManager.getInstalledPackages(PackageManager.GET_META_DATA);
		// This app's own package is added first, whatever its name.
		trustedPackages.add(context.getPackageName());
		for (PackageInfo packageInfo : packages) {
			// Keeps packages whose names start with the valmelix. prefix and whose checkSignatures
			// result against this app is zero or above, which covers SIGNATURE_MATCH and
			// SIGNATURE_NEITHER_SIGNED.
			if (packageInfo.packageName.startsWith("valmelix.")
					&& packageManager.checkSignatures(packageInfo.packageName, context.getPackageName()) >= 0) {
				trustedPackages.add(packageInfo.packageName);
			}
		}
		return trustedPackages;
	}

	public static ArrayList<ResolveInfo> listLauncherActivities(Context context) {
		ArrayList<ResolveInfo> result = new ArrayList<>();
		// The action goes through ActionNames.unwrap before the intent is built.
		Intent intent = new Intent(ActionNames.unwrap(Intent.ACTION_MAIN)).addCategory(Intent.CATEGORY_LAUNCHER);
		PackageManager packageManager = context.getPackageManager();
		List<ResolveInfo> resolveInfos = packageManager.queryIntentActivities(intent, 0);
		if (resolveInfos != null) {
			String ownPackageName = context.getPackageName();
			for (ResolveInfo resolveInfo : resolveInfos) {
				// Uses the same non-negative signature test as listTrustedPackages, here against
				// the package that owns each launcher activity, which can include this app's own
				// activities.
				if (packageManager.checkSignatures(ownPackageName, resolveInfo.activityInfo.packageName) >= 0) {
					LogHelper.discard("PackageUtils", "Adding " + resolveInfo.activityInfo.packageName + ", " + resolveInfo.activityInfo.name + ", " + resolveInfo.loadLabel(packageManager));
					result.add(resolveInfo);
				}
			}
		}
		return result;
	}

	public static PackageInfo getPackageInfo(Context context, String packageName) {
		PackageManager packageManager = context.getPackageManager();
		return loadPackageInfo(packageManager, packageName);
	}

	public static PackageInfo loadPackageInfo(PackageManager packageManager, String packageName) {
		// A cached non-null entry is returned without asking PackageManager, so changes to an
		// installed package show up only after eviction.
		if (packageInfoCache.get(packageName) != null) {
			return packageInfoCache.get(packageName);
		}
		try {
			PackageInfo packageInfo = packageManager.getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
			packageInfoCache.put(packageName, packageInfo);
			return packageInfo;
		} catch (PackageManager.NameNotFoundException e) {
			return null;
		}
	}

	public static boolean isPackageInstalled(Context context, String packageName) {
		return getPackageInfo(context, packageName) != null;
	}

	public static void evictPackageInfo(String packageName) {
		packageInfoCache.remove(packageName);
	}

	public static void setComponentEnabled(Context context, Class<?> cls, boolean enabled) {
		int componentState;
		// Only the ENABLED or DISABLED state is ever set; the manifest's DEFAULT state is never
		// restored here.
		if (enabled) {
			componentState = PackageManager.COMPONENT_ENABLED_STATE_ENABLED;
		} else {
			componentState = PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
		}
		PackageManager packageManager = context.getPackageManager();
		ComponentName componentName = new ComponentName(context, cls);
		// DONT_KILL_APP keeps the app's process running when the component setting changes.
		packageManager.setComponentEnabledSetting(componentName, componentState, PackageManager.DONT_KILL_APP);
	}
}
