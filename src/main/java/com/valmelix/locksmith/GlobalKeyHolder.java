/*
 * Holds the process-wide unlock key and an in-memory cache of app configs in one singleton. Key
 * methods are synchronized. On first use they load the inactivity timeout, and a call can count as
 * activity (a heartbeat). Each heartbeat reschedules an exact wake-up alarm that broadcasts a
 * log-out action when the timeout lapses. If the deadline has already passed when scheduling, the
 * holder locks at once and calls PasswordKeyManager.handleLogout instead of setting an alarm. The
 * config cache is filled from decoded ContentValues or ready AppConfig maps and looked up by
 * NameCodePair.
 */
package com.valmelix.locksmith;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.SystemClock;

import com.valmelix.locksmith.login.password.PasswordPrefs;
import com.valmelix.logger.LogHelper;
import com.valmelix.mdm.appconfig.AppConfig;
import com.valmelix.mdm.appconfig.DatabaseHelper;
import com.valmelix.mdm.appconfig.NameCodePair;

import java.util.ArrayList;
import java.util.HashMap;

public final class GlobalKeyHolder {
    public static final GlobalKeyHolder INSTANCE = new GlobalKeyHolder();
    /**
     * Field initializers such as configCache run before this body. Timeout and lastHeartbeat are
     * still zero here, so scheduleLogout finds the deadline already passed. Creating the instance
     * therefore locks it and calls PasswordKeyManager.handleLogout.
     */
    private GlobalKeyHolder() {
        LogHelper.d(
                GlobalKeyHolder.class.getSimpleName(),
                "Create: " + this
        );
        configBuilder = DatabaseHelper.INSTANCE;
        scheduleLogout();
    }

    private final HashMap<NameCodePair, AppConfig>
            configCache = new HashMap<>();

    private AppConfigStore configBuilder;

    /**
     * Keys are stored and handed out as copies, so callers cannot change the held key through a
     * returned array; null passes through as null.
     */
    private static byte[] cloneBytes(byte[] source) {
        return source == null ? null : source.clone();
    }

    private byte[] key;

    private long lastHeartbeat;

    private boolean loaded;

    private boolean locked;

    private PendingIntent logoutIntent;

    /**
     * Returns the elapsed-realtime instant for the logout alarm, or 0 when logout is due within a
     * second. Example: timeout 60000, lastHeartbeat 10000; at 30000 the idle time 20000 is under
     * 59000, giving 70000; at 69500 the idle time 59500 reaches 59000, giving 0.
     */
    private synchronized long logoutDeadline() {
        return SystemClock.elapsedRealtime() - lastHeartbeat
                >= timeout - 1000 //  One second headroom
                ? 0L
                : lastHeartbeat + timeout;
    }

    private synchronized void handleHeartbeat() {
        lastHeartbeat = SystemClock.elapsedRealtime();
        scheduleLogout();
    }

    /**
     * Long.parseLong throws NumberFormatException if the stored timeout is not a number; loaded
     * then stays false, so the next key call tries again. Setting locked means a fresh load never
     * returns a key through getKey before saveKey.
     */
    private synchronized void initialize() {
        if (!loaded) {
            final long timeoutPref = Long.parseLong(
                    PasswordPrefs.getInactivityTimeout()
            );
            scheduleTimeout(timeoutPref);
            loaded = true;
            locked = true;
        }
    }

    private synchronized void scheduleLogout() {
        long triggerAt = logoutDeadline();
        if (triggerAt > 0) {
            // The PendingIntent is built once and reused, so the cancel below removes the alarm
            // set by the previous call before a new one is set.
            if (logoutIntent == null) {
                Intent action =
                        new Intent().
                                setAction("valmelix.alarm.log_out").
                                setClass(LockSmithWrapper.getAppContext(), GZBroadcastReceiver.class);
                logoutIntent = PendingIntent.getBroadcast(
                        LockSmithWrapper.getAppContext(),
                        0,
                        action,
                        PendingIntent.FLAG_UPDATE_CURRENT
                );
            }
            AlarmManager alarmManager = (AlarmManager) LockSmithWrapper.getAppContext().getSystemService(Context.ALARM_SERVICE);
            alarmManager.cancel(logoutIntent);
            // From KitKat on, plain set may be delayed by the system, so setExact keeps the logout
            // on time.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                alarmManager.setExact(
                        AlarmManager.ELAPSED_REALTIME_WAKEUP,
                        triggerAt,
                        logoutIntent
                );
            } else {
                alarmManager.set(
                        AlarmManager.ELAPSED_REALTIME_WAKEUP,
                        triggerAt,
                        logoutIntent
                );
            }
        } else {
            // The deadline has passed or is under a second away, so log out now instead of arming
            // an alarm.
            locked = true;
            PasswordKeyManager.handleLogout();
        }
    }

    private long timeout;
    private void setTimeout(long length) {
        this.timeout = length;
    }

    public void cacheConfigs(HashMap<NameCodePair, AppConfig> configs) {
        for (AppConfig config : configs.values()) {
            LogHelper.d(
                    "AppConfigService",
                    "Building cache of config for app : "
                            + config.getPackageName()
                            + " " + config.getTypeId()
            );
            configCache.put(
                    config.getKey(),
                    config
            );
        }
    }

    /**
     * Each row is decoded by configBuilder and cached under its own key; a later row with the same
     * key replaces an earlier one.
     */
    public void cacheConfigValues(ArrayList<ContentValues> encodedConfigs) {
        for (ContentValues encodedConfig : encodedConfigs) {
            AppConfig config = configBuilder.fromContentValues(encodedConfig);
            LogHelper.d(
                    "AppConfigService",
                    "Caching config for app : "
                            + config.getPackageName()
                            + " " + config.getTypeId()
            );
            configCache.put(
                    config.getKey(),
                    config
            );
        }

    }

    public void clearConfigCache() {
        configCache.clear();
    }

    /**
     * Unlike lock, this also drops the key, so getCachedKey and hasKey report nothing until
     * saveKey runs again.
     */
    public synchronized void clearKey() {
        locked = true;
        key = null;
        CoreService.sendLogOut();
        scheduleLogout();
    }

    public synchronized void lock() {
        locked = true;
        CoreService.sendLogOut();
        scheduleLogout();
    }

    /**
     * Returns a copy of the key even while locked; only getKey hides it behind the lock. With
     * restartTimeout the call counts as activity and moves the logout deadline out.
     */
    public synchronized byte[] getCachedKey(boolean restartTimeout) {
        if (!loaded) {
            initialize();
        }
        if (restartTimeout) {
            LogHelper.d(
                    GlobalKeyHolder.class.getSimpleName(),
                    "getCachedKey calling handleHeartbeat."
            );
            handleHeartbeat();
        }
        return cloneBytes(key);
    }

    public AppConfig getCachedConfig(NameCodePair key) {
        return configCache.get(key);
    }

    public synchronized byte[] getKey(boolean restartTimeout) {
        if (!loaded) {
            initialize();
        }
        if (restartTimeout) {
            LogHelper.d(
                    GlobalKeyHolder.class.getSimpleName(),
                    "getKey calling handleHeartbeat."
            );
            handleHeartbeat();
        }
        return locked ? null : cloneBytes(key);
    }

    /**
     * The first element is null while locked and the second is the key copy regardless. Both are
     * read under one lock, so they always agree.
     */
    public synchronized byte[][] getKeyAndCachedKey(boolean restartTimeout) {
        if (!loaded) {
            initialize();
        }
        if (restartTimeout) {
            LogHelper.d(
                    GlobalKeyHolder.class.getSimpleName(),
                    "getKeyCachedKey calling handleHeartbeat."
                            + " : " + timeout
            );
            handleHeartbeat();
        }
        return new byte[][]{
                locked ? null : cloneBytes(key),
                cloneBytes(key)};
    }

    public synchronized boolean hasKey() {
        return (key != null);
    }

    public synchronized boolean isUnlocked() {
        return !locked;
    }

    /**
     * If timeout is 1000 or less, the heartbeat below finds the deadline already reached and
     * relocks immediately, undoing the unlock.
     */
    public synchronized void saveKey(byte[] keyBytes) {

        if (null == keyBytes)
            throw new NullPointerException();
        if (!loaded) initialize();
        //
        //	Store key
        //
        locked = false;
        key = keyBytes.clone();

        LogHelper.d(
                GlobalKeyHolder.class.getSimpleName(),
                "saveKey calling handleHeartbeat"
        );
        handleHeartbeat();
    }

    /**
     * Reschedules against the last heartbeat, so a shorter timeout logs out at once if the idle
     * time already exceeds it.
     */
    public synchronized void scheduleTimeout(long timeout) {
        setTimeout(timeout);
        scheduleLogout();
    }
}
