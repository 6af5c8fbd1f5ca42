/*
 * Keeps Locksmith settings in one private SharedPreferences file named locksmith_sp, with a static
 * getter and setter for each key. Every write goes through commit, which writes synchronously. The
 * two policy setters also clear PasswordKeyManager's setup helper after committing. getSetupPolicy
 * reads the lockdown policy first and falls back to the AppConnect policy before parsing. The
 * logging setters remove their key instead of storing false, so an absent key and false read the
 * same.
 */
package com.valmelix.locksmith;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.valmelix.locksmith.login.TermsOfServiceActivity;
import com.valmelix.locksmith.setup.DevicePolicy;
import com.valmelix.logger.LogHelper;

public final class LocksmithPreferences {

    private static final String TAG = "n";

    private static final String LOCKDOWN_POLICY = "lockdown_policy";
    private static final String MI_CLIENT_PKG_NAME = "mi_client_pkg_name";
    private static final String REQUIRED_VERSION = "required_version";
    private static final String TOS_POLICY_STATE = "terms_of_service_policy_state";
    private static final String TOS_PROMPT_TYPE = "terms_of_service_prompt_type";
    private static final String TOS_REPORT_STATE = "terms_of_service_report_state";
    private static final String TOS_TEXT = "terms_of_service_text";
    private static final String TRACE_LOGGING = "trace_logging";
    private static final String VSP_ESTIMATE = "vsp_estimate";
    private static final String APPCONNECT_CHECKSUM = "appconnect_checksum";
    private static final String APPCONNECT_POLICY = "appconnect_policy";
    private static final String LOCKSMITH_VERSION = "locksmith_version";
    private static final String DIVIDE_UPGRADE_FLAG = "divide_upgrade_flag";
    private static final String AC_DEBUG_LOGGING = "ac_debug_logging";
    private static final String CONFIG_LOGGING = "config_logging";

    /**
     * Stores the lockdown policy string, which getSetupPolicy reads ahead of the AppConnect
     * policy. The setup helper is cleared only after the commit has written the new value.
     */
    public static void setLockdownPolicy(Context context, String lockdownPolicy) {
        SharedPreferences.Editor editor = getPreferences(context).edit();
        editor.putString(LOCKDOWN_POLICY, lockdownPolicy);
        // commit returns whether the write succeeded; this method and the other setters ignore
        // that result.
        editor.commit();
        PasswordKeyManager.clearSetupHelper();
    }

    public static void setMiClientPackageName(Context context, String miClientPackageName) {
        SharedPreferences.Editor editor = getPreferences(context).edit();
        editor.putString(MI_CLIENT_PKG_NAME, miClientPackageName);
        editor.commit();
    }

    public static void setRequiredVersion(Context context, int requiredVersion) {
        SharedPreferences.Editor editor = getPreferences(context).edit();
        editor.putInt(REQUIRED_VERSION, requiredVersion);
        editor.commit();
    }

    public static void setTermsOfServicePolicyState(Context context, int state) {
        SharedPreferences.Editor editor = getPreferences(context).edit();
        editor.putInt(TOS_POLICY_STATE, state);
        editor.commit();
    }

    public static void setTermsOfServicePromptType(Context context, int promptType) {
        SharedPreferences.Editor editor = getPreferences(context).edit();
        editor.putInt(TOS_PROMPT_TYPE, promptType);
        editor.commit();
    }

    public static void setTermsOfServiceReportState(Context context, String reportState) {
        SharedPreferences.Editor editor = getPreferences(context).edit();
        editor.putString(TOS_REPORT_STATE, reportState);
        editor.commit();
    }

    public static void setTermsOfServiceText(Context context, String termsOfServiceText) {
        SharedPreferences.Editor editor = getPreferences(context).edit();
        editor.putString(TOS_TEXT, termsOfServiceText);
        editor.commit();
    }

    /**
     * False removes the key rather than storing false, and isTraceLogging defaults to false, so
     * both cases read back as false.
     */
    public static void setTraceLogging(Context context, boolean traceLogging) {
        SharedPreferences.Editor editor = getPreferences(context).edit();
        if (traceLogging) editor.putBoolean(TRACE_LOGGING, traceLogging);
        else editor.remove(TRACE_LOGGING);
        editor.commit();
    }

    public static void setVspEstimate(Context context, int estimate) {
        SharedPreferences.Editor editor = getPreferences(context).edit();
        editor.putInt(VSP_ESTIMATE, estimate);
        editor.commit();
    }

    /**
     * Wipes every key in locksmith_sp, including both policies, the checksum and the stored
     * version. Afterwards each getter returns its default; for example,
     * getTermsOfServicePolicyState gives -1 and getSetupPolicy passes null to DevicePolicy.parse.
     */
    public static void clear(Context context) {
        SharedPreferences.Editor editor = getPreferences(context).edit();
        editor.clear();
        editor.commit();
    }

    /**
     * Returns null when no checksum has been stored or after removeAppconnectChecksum.
     */
    static String getAppconnectChecksum(Context context) {
        SharedPreferences prefs = getPreferences(context);
        return prefs.getString(APPCONNECT_CHECKSUM, null);
    }

    /**
     * The lockdown policy wins whenever it is stored, even if an AppConnect policy is also
     * present. When neither key is stored, DevicePolicy.parse receives null.
     */
    public static DevicePolicy getSetupPolicy(Context context) {
        String jsonPolicy = getLockdownPolicy(context);
        if (jsonPolicy == null) {
            jsonPolicy = getAppconnectPolicy(context);
        }
        return DevicePolicy.parse(jsonPolicy);
    }

    public static String getAppconnectPolicy(Context context) {
        SharedPreferences prefs = getPreferences(context);
        return prefs.getString(APPCONNECT_POLICY, null);
    }

    /**
     * Returns 0 until storeLocksmithVersion has run successfully.
     */
    public static int getLocksmithVersion(Context context) {
        SharedPreferences prefs = getPreferences(context);
        return prefs.getInt(LOCKSMITH_VERSION, 0);
    }

    /**
     * Returns false both when the flag is unset and when it was stored as false;
     * hasDivideUpgradeFlag tells these two cases apart.
     */
    public static boolean getDivideUpgradeFlag(Context context) {
        SharedPreferences prefs = getPreferences(context);
        return prefs.getBoolean(DIVIDE_UPGRADE_FLAG, false);
    }

    public static String getLockdownPolicy(Context context) {
        SharedPreferences prefs = getPreferences(context);
        return prefs.getString(LOCKDOWN_POLICY, null);
    }

    /**
     * Defaults to an empty string rather than null, unlike the policy and checksum getters.
     */
    public static String getMiClientPackageName(Context context) {
        SharedPreferences prefs = getPreferences(context);
        return prefs.getString(MI_CLIENT_PKG_NAME, "");
    }

    public static int getRequiredVersion(Context context) {
        SharedPreferences prefs = getPreferences(context);
        return prefs.getInt(REQUIRED_VERSION, 0);
    }

    /**
     * Every accessor goes through this single file name with MODE_PRIVATE, so clear() reaches
     * every key defined here.
     */
    private static SharedPreferences getPreferences(Context context) {
        final String prefsName = "locksmith_sp";
        return context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
    }

    /**
     * Returns -1 when no state has been stored.
     */
    public static int getTermsOfServicePolicyState(Context context) {
        SharedPreferences prefs = getPreferences(context);
        return prefs.getInt(TOS_POLICY_STATE, -1);
    }

    public static int getTermsOfServicePromptType(Context context) {
        SharedPreferences prefs = getPreferences(context);
        return prefs.getInt(TOS_PROMPT_TYPE, -1);
    }

    /**
     * When nothing has been stored, returns the string form of AcceptanceState.UNINITIALIZED, so
     * callers comparing against enum names still get a valid name.
     */
    public static String getTermsOfServiceReportState(Context context) {
        SharedPreferences prefs = getPreferences(context);
        return prefs.getString(TOS_REPORT_STATE, TermsOfServiceActivity.AcceptanceState.UNINITIALIZED.toString());
    }

    public static String getTermsOfServiceText(Context context) {
        SharedPreferences prefs = getPreferences(context);
        return prefs.getString(TOS_TEXT, "");
    }

    /**
     * Returns -2 when no estimate has been stored.
     */
    public static int getVspEstimate(Context context) {
        SharedPreferences prefs = getPreferences(context);
        return prefs.getInt(VSP_ESTIMATE, -2);
    }

    /**
     * True whenever the key exists, including a stored false, because setDivideUpgradeFlag writes
     * false as a real value.
     */
    public static boolean hasDivideUpgradeFlag(Context context) {
        SharedPreferences prefs = getPreferences(context);
        return prefs.contains(DIVIDE_UPGRADE_FLAG);
    }

    public static boolean isAcDebugLogging(Context context) {
        SharedPreferences prefs = getPreferences(context);
        return prefs.getBoolean(AC_DEBUG_LOGGING, false);
    }

    public static boolean isConfigLogging(Context context) {
        SharedPreferences prefs = getPreferences(context);
        return prefs.getBoolean(CONFIG_LOGGING, false);
    }

    public static boolean isTraceLogging(Context context) {
        SharedPreferences prefs = getPreferences(context);
        return prefs.getBoolean(TRACE_LOGGING, false);
    }

    static void removeAppconnectChecksum(Context context) {
        SharedPreferences.Editor editor = getPreferences(context).edit();
        editor.remove(APPCONNECT_CHECKSUM);
        editor.commit();
    }

    /**
     * Looks up this app's own package and stores its versionCode. If the lookup throws
     * NameNotFoundException, only the message is logged and any previously stored version stays.
     */
    public static void storeLocksmithVersion(Context context) {
        final String pkgName = context.getPackageName();
        try {
            PackageInfo pkgInfo = context.getPackageManager().getPackageInfo(pkgName, 0);
            SharedPreferences.Editor editor = getPreferences(context).edit();
            editor.putInt(LOCKSMITH_VERSION, pkgInfo.versionCode);
            editor.commit();
        } catch (PackageManager.NameNotFoundException e) {
            LogHelper.error(TAG, e.getMessage());
        }
    }

    /**
     * Follows the same remove-on-false rule as setTraceLogging, so isAcDebugLogging reads false
     * when the key is absent.
     */
    public static void setAcDebugLogging(Context context, boolean acDebugLogging) {
        SharedPreferences.Editor editor = getPreferences(context).edit();
        if (acDebugLogging) editor.putBoolean(AC_DEBUG_LOGGING, acDebugLogging);
        else editor.remove(AC_DEBUG_LOGGING);
        editor.commit();
    }

    static void setAppconnectChecksum(Context context, String checksum) {
        SharedPreferences.Editor editor = getPreferences(context).edit();
        editor.putString(APPCONNECT_CHECKSUM, checksum);
        editor.commit();
    }

    /**
     * Mirrors setLockdownPolicy: it commits the AppConnect policy first and then clears the setup
     * helper. getSetupPolicy uses this value only while no lockdown policy is stored.
     */
    public static void setAppconnectPolicy(Context context, String jsonPolicy) {
        SharedPreferences.Editor editor = getPreferences(context).edit();
        editor.putString(APPCONNECT_POLICY, jsonPolicy);
        editor.commit();
        PasswordKeyManager.clearSetupHelper();
    }

    /**
     * False removes the key, so isConfigLogging falls back to its default of false.
     */
    public static void setConfigLogging(Context context, boolean configLogging) {
        SharedPreferences.Editor editor = getPreferences(context).edit();
        if (configLogging) editor.putBoolean(CONFIG_LOGGING, configLogging);
        else editor.remove(CONFIG_LOGGING);
        editor.commit();
    }

    /**
     * Unlike the logging setters, false is written as a value, so after any call
     * hasDivideUpgradeFlag returns true.
     */
    public static void setDivideUpgradeFlag(Context context, boolean flag) {
        SharedPreferences.Editor editor = getPreferences(context).edit();
        editor.putBoolean(DIVIDE_UPGRADE_FLAG, flag);
        editor.commit();
    }

}
