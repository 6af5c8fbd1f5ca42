/*
 * Reads and writes the password-related values kept in one private SharedPreferences file: the
 * failed-attempt count and time, the inactivity timeout, the stored policy digest string and a
 * boolean flag. Each accessor opens the file through getPrefs, and each setter commits its edit
 * synchronously. Loading the class first runs migratePolicyAttributes, so an older stored digest
 * is rewritten before any caller reads it.
 */
package com.valmelix.locksmith.login.password;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;

import com.valmelix.locksmith.LockSmithWrapper;
import com.valmelix.logger.LogHelper;

import java.util.concurrent.TimeUnit;

/**
 * Central access to password related parameters kept in SharedPreferences.  The use of a single
 * source helps to ensure consistency and traceability.
 */
public final class PasswordPrefs {

    static {
        // Runs once, on first use of the class, so every later getPasswordPolicyAttributes call
        // sees the migrated string.
        migratePolicyAttributes();
    }

    /**
     * Both keys go in one commit; afterwards both getters return their default of 0.
     */
    public static void clearFailedAttempts() {
        SharedPreferences.Editor editor = getPrefs().edit();
        editor.remove("failed_attempts");
        editor.remove("last_failed_attempt_time");
        editor.commit();
    }

    public static int getFailedAttempts() {
        return getPrefs().getInt("failed_attempts", 0);
    }

    public static long getLastFailedAttemptTime() {
        return getPrefs().getLong("last_failed_attempt_time", 0);
    }

    /**
     * Gets the inactivity timeout in milliseconds, defaulting to 15 minutes.
     *
     * @return a string representing the timeout in milliseconds
     */
    public static String getInactivityTimeout() {
        // Stored as a string; the default 900000 is 15 minutes in milliseconds.
        return getPrefs().getString("inactivity_timeout", "900000");
    }

    public static String getPasswordPolicyAttributes() {
        return getPrefs().getString("password_policy_attributes", "");
    }

    private static SharedPreferences getPrefs() {
        Context context = LockSmithWrapper.getAppContext();
        return context.getSharedPreferences("password_sp", Context.MODE_PRIVATE);
    }

    /**
     * With no stored count the default 0 is read, so the first call stores 1.
     */
    public static void incrementFailedAttempts() {
        int failedAttempts = getFailedAttempts();
        failedAttempts++;
        SharedPreferences.Editor editor = getPrefs().edit();
        editor.putInt("failed_attempts", failedAttempts);
        editor.commit();
    }

    /**
     * Refreshes the time only when one is already recorded; after clearFailedAttempts the stored 0
     * is left alone, so this never starts a new record.
     */
    public static void touchLastFailedAttempt() {
        long lastFailedTime = getLastFailedAttemptTime();
        if (lastFailedTime != 0L) {
            recordFailedAttemptTime();
        }
    }

    public static void recordFailedAttemptTime() {
        // Milliseconds since boot, so the stored time is comparable only with readings taken
        // during the same boot.
        long now = SystemClock.elapsedRealtime();
        SharedPreferences.Editor editor = getPrefs().edit();
        editor.putLong("last_failed_attempt_time", now);
        editor.commit();
    }

    /**
     * Sets the inactivity timeout in milliseconds.
     *
     * @param timeout the timeout in milliseconds
     */
    public static void setInactivityTimeout(long timeout) {
        // Log timeout in minutes for troubleshooting
        LogHelper.discard("PasswordSharedPreferences",
                "Store logout timeout = " + TimeUnit.MILLISECONDS.toMinutes(timeout) + " minutes");

        // Minimum allowed is a minute
        // Maximum allowed is a day
        if ((timeout >= (60 * 1000L)) && timeout <= (24 * 60 * 60 * 1000L)) {
            // Both bounds are inclusive: 60000 and 86400000 are stored, while 59999 throws below.
            SharedPreferences.Editor editor = getPrefs().edit();
            editor.putString("inactivity_timeout", String.valueOf(timeout));
            editor.commit();
        } else {
            String message = String.format("timeout %d is not valid (range: %d ~ %d)", timeout, (60 * 1000L), (24 * 60 * 60 * 1000L));
            throw new IllegalArgumentException(message);
        }
    }

    public static void setPasswordPolicyAttributes(String policyAttributes) {
        SharedPreferences.Editor editor = getPrefs().edit();
        editor.putString("password_policy_attributes", policyAttributes);
        editor.commit();
    }

    public static void setUseTima(boolean value) {
        SharedPreferences.Editor editor = getPrefs().edit();
        editor.putBoolean("use_tima", value);
        editor.commit();
    }

    private static void migratePolicyAttributes() {
        String policyAttributes = getPasswordPolicyAttributes();
        if (policyAttributes.isEmpty()) {
            return;
        }

        // Returns its input unchanged unless it splits into five tokens, or six with an equals
        // sign; a current seven-field digest stays as it is, so the write happens only for the
        // older formats.
        String normalizedAttributes = PasswordPolicyDigest.normalizeDigest(policyAttributes);
        if (!normalizedAttributes.equals(policyAttributes)) {
            setPasswordPolicyAttributes(normalizedAttributes);
        }
    }

    public static boolean isUseTima() {
        return getPrefs().getBoolean("use_tima", false);
    }
}
