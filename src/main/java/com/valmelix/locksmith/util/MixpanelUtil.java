/*
 * Sends Mixpanel analytics events through one process-wide instance, which holds a single
 * MixpanelAPI client created from the first Context given to getInstance. Each tracking method
 * does nothing while enabled is false, and enabled starts false, so setEnabled(true) must be
 * called before any event is recorded. updatePackageState keeps the last installed flag reported
 * for each package and fires the app-started event only when that flag changes from false to true.
 */
package com.valmelix.locksmith.util;

import android.content.Context;

import com.valmelix.logger.LogHelper;
import com.mixpanel.android.mpmetrics.MixpanelAPI;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class MixpanelUtil {

	private static MixpanelUtil instance;

	private boolean enabled;
	private final MixpanelAPI mixpanel;
	/**
	 * Last installed flag reported for each package name, guarded by synchronizing on the map
	 * itself.
	 */
	private HashMap<String, Boolean> packageStates = new HashMap<>();

	private MixpanelUtil(Context context) {
		mixpanel = MixpanelAPI.getInstance(context, "YOUR_MIXPANEL_TOKEN", false);
	}

	/**
	 * Later calls return the existing instance and ignore their Context argument.
	 */
	public static synchronized MixpanelUtil getInstance(Context context) {
		if (instance == null) {
			instance = new MixpanelUtil(context);
		}
		return instance;
	}

	private void trackAppStarted(String packageName) {
		if (enabled) {
			JSONObject props = new JSONObject();
			try {
				props.put("package", packageName);
			} catch (JSONException e) {
				LogHelper.discard("MixpanelUtil", "can't initialize props");
			}
			// If put failed, the event is still sent with whatever props holds.
			mixpanel.track("App-" + packageName + " Started", props);
		}
	}

	public void flush() {
		mixpanel.flush();
	}

	public void updatePackageState(String packageName, boolean isInstalled) {
		boolean isNewlyInstalled;
		synchronized (packageStates) {
			Boolean oldState = packageStates.get(packageName);
			packageStates.put(packageName, isInstalled);
			// A package counts as new only when it was earlier recorded as not installed: a first
			// report (oldState null) to true does not fire, false to true fires, and true to true
			// does not fire.
			isNewlyInstalled = isInstalled && Boolean.FALSE.equals(oldState);
		}
		// Tracking runs after the lock is released, so the map is held only for the read and the
		// update.
		if (isNewlyInstalled) {
			trackAppStarted(packageName);
		}
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public void trackEvent(String category, String action, Object value, boolean includeValue, boolean aTriggeredByPackageUpgrade) {
		if (enabled) {
			JSONObject props = new JSONObject();
			try {
				props.put("package", action);
				props.put("triggered_by_upgrade", aTriggeredByPackageUpgrade);
				// A null value is left out even when includeValue is true.
				if (includeValue && value != null) {
					props.put("value", value);
				}
			} catch (JSONException e) {
				LogHelper.discard("MixpanelUtil", "can't initialize props");
			}
			mixpanel.track(category, props);
		}
	}

	public void trackInstalledApps(ArrayList<String> packageNames) {
		if (enabled) {
			JSONObject props = new JSONObject();
			try {
				JSONArray installedWrappedApps = new JSONArray();
				for (String name : packageNames) {
					installedWrappedApps.put(name);
				}
				props.put("wrapped_apps", installedWrappedApps);
			} catch (JSONException e) {
				LogHelper.discard("MixpanelUtil", "can't initialize props");
			}
			mixpanel.track("Locksmith Installed/Updated", props);
		}
	}
}
