/*
 * Wraps calls to the MDM client app, whose package comes from Util.getMdmPackageName, through that
 * app's content provider. Each call is a query whose URI path names the action. queryProvider
 * resolves the provider, verifies the provider package's signature, runs the query and returns
 * column 0 of a single-row cursor, or null on any failure. Boolean results pass through
 * Boolean.parseBoolean, so null reads as false. Forgot-passcode and retire first try an explicit
 * intent to the client's trampoline activity.
 */
package com.valmelix.locksmith;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.net.Uri;

import com.valmelix.logger.LogHelper;
import com.valmelix.locksmith.util.Util;

import java.util.Date;

/**
 * For static helper methods that wrap calls to
 * MiClient
 *
 */
public final class MiClientConnector {

    private static final String TAG = "LockSmith-MIClientConnector";
    private static final String CONTENT_PROVIDER_SUFFIX = ".locksmithprovider";
    private static final String CONTENT_AC_CHECKIN_PATH = "ac_checkin";
    private static final String CONTENT_LAST_CONTACT_TIME_PATH = "last_contact_time";
    private static final String CONTENT_GET_REGISTERED_ENTERPRISE_NAME = "get_registered_enterprise_name";
    private static final String CONTENT_GET_REGISTERED_SERVER_INFO = "get_registered_server_info";
    private static final String MICLIENT_ACTION_FORGOT_PASSCODE = "initiate_forgot_passcode";
    private static final String CONTENT_INITIATE_FORGOT_PASSCODE_PATH = "initiate_forgot_passcode";
    private static final String MICLIENT_ACTION_RETIRE = "initiate_retire";
    private static final String CONTENT_IS_FINGERPRINT_BLOCKED_PATH = "is_fingerprint_blocked";
    private static final String CONTENT_VALIDATE_LOCKSMITH_AGAINST_CUSTOMER_KEY_PATH = "validate_locksmith_against_customer_key";
    private static final String CONTENT_IS_CLIENT_REGISTERED_PATH = "client_registered";
    private static final String CONTENT_SET_TOS_REPORT = "set_tos_report";
    private static final String CONTENT_SET_TIMA_LOCKED = "set_tima_locked";
    private static final String CONTENT_USE_TIMA = "use_tima";
    private static final String MICLIENT_TRAMPOLINE_ACTIVITY = "com.elrero.locksmith.MiClientTrampolineActivity";

    /**
     * The provider's reply is discarded; the call goes through queryMiClient, which uses the
     * stored application context.
     */
    public static void checkIn() {
        queryMiClient(CONTENT_AC_CHECKIN_PATH, null);
    }

    /**
     * Stays -1 when the provider returns a non-numeric string, and also when it returns null,
     * because Long.parseLong(null) throws NumberFormatException too.
     */
    public static long getLastContactTime() {
        long lastContactTime = -1;
        try {
            String data = queryMiClient(CONTENT_LAST_CONTACT_TIME_PATH, null);
            lastContactTime = Long.parseLong(data);
        } catch (NumberFormatException e) {
            LogHelper.error(TAG, "NumberFormatException  getLastContactTime");
        }
        LogHelper.discard("MIClientConnector", "last contact time: " + new Date(lastContactTime).toString());
        return lastContactTime;
    }

    public static String getRegisteredEnterpriseName(Context context) {
        return queryProvider(context, CONTENT_GET_REGISTERED_ENTERPRISE_NAME, null);
    }

    public static String getRegisteredServerInfo(Context context) {
        return queryProvider(context, CONTENT_GET_REGISTERED_SERVER_INFO, null);
    }

    /**
     * Falls back to the provider query only when the trampoline activity cannot be resolved or
     * started.
     */
    public static void initiateForgotPasscode(Context context) {
        if (!startTrampolineWithAction(context, MICLIENT_ACTION_FORGOT_PASSCODE)) {
            queryProvider(context, CONTENT_INITIATE_FORGOT_PASSCODE_PATH, null);
        }
    }

    /**
     * Has no provider fallback: when the trampoline activity is missing, the failure is only
     * logged.
     */
    public static void initiateRetire(Context context) {
        if (!startTrampolineWithAction(context, MICLIENT_ACTION_RETIRE)) {
            LogHelper.error(TAG, "can't start MiClient Activity");
        }
    }

    /**
     * Returns null when the provider cannot be resolved, when its package fails
     * ClientSignatureVerifier, or when the cursor is null or does not have exactly one row.
     */
    private static String queryProvider(Context context, String action, String[] projection) {
        final String mdmPackageName = Util.getMdmPackageName(context);
        final PackageManager packageManager = context.getPackageManager();
        final String providerName = mdmPackageName + CONTENT_PROVIDER_SUFFIX;
        final ProviderInfo providerInfo = packageManager.resolveContentProvider(providerName, 0);
        if (providerInfo == null) {
            LogHelper.warn(TAG, "invoke: pri null. action: " + action);
            return null;
        }
        // Runs before any query, so an unverified provider package is never queried.
        if (!ClientSignatureVerifier.verifySignature(packageManager, providerInfo.packageName)) {
            LogHelper.error(TAG, "verifyMDMClientSignature failed. action: " + action);
            return null;
        }
        final Uri uri = Uri.parse("content://" + providerName + "/" + action);
        final Cursor c = context.getContentResolver().query(uri, projection, null, null, null);
        // Zero rows and several rows are both rejected. The cursor is closed on this path as well
        // as after a successful read.
        if (c == null || c.getCount() != 1) {
            LogHelper.error(TAG, "invalid cursor obtained. action: " + action);
            Util.closeQuietly(c);
            return null;
        }
        c.moveToFirst();
        // Reads only column 0 of the single row, whatever projection was passed.
        final String result = c.getString(0);
        Util.closeQuietly(c);
        return result;
    }

    @SuppressWarnings("SameParameterValue")
    private static String queryMiClient(String action, String[] projection) {
        // Uses the static LockSmithWrapper.appContext instead of a Context from the caller, which
        // lets the parameterless public methods reach the provider.
        return queryProvider(LockSmithWrapper.appContext, action, projection);
    }

    public static boolean isFingerprintBlocked() {
        final String value = queryMiClient(CONTENT_IS_FINGERPRINT_BLOCKED_PATH, null);
        return Boolean.parseBoolean(value);
    }

    public static boolean validateAgainstCustomerKey(Context context) {
        final String value = queryProvider(context, CONTENT_VALIDATE_LOCKSMITH_AGAINST_CUSTOMER_KEY_PATH, null);
        return Boolean.parseBoolean(value);
    }

    public static boolean isClientRegistered() {
        final String value = queryMiClient(CONTENT_IS_CLIENT_REGISTERED_PATH, null);
        return Boolean.parseBoolean(value);
    }

    /**
     * The projection array carries data rather than column names: the status as a decimal string
     * and the current time in whole seconds (milliseconds divided by 1000). For example, a status
     * of 1 sends {"1", "<seconds>"}.
     */
    public static void setTosReport(Context context, int reportStatus) {
        final String reportFlag = Integer.toString(reportStatus);
        final String timestamp = Long.toString(System.currentTimeMillis() / 1000);
        queryProvider(context, CONTENT_SET_TOS_REPORT, new String[]{reportFlag, timestamp});
    }

    public static void setTimaLocked(Context context) {
        queryProvider(context, CONTENT_SET_TIMA_LOCKED, null);
    }

    @SuppressWarnings("all")
    private static boolean startTrampolineWithAction(Context context, String action) {
        final String miClientPackage = Util.getMdmPackageName(context);
        final Intent intent = new Intent(action);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setClassName(miClientPackage, MICLIENT_TRAMPOLINE_ACTIVITY);
        // Returns false without launching anything when no activity matches the intent, which lets
        // callers choose a fallback.
        if (context.getPackageManager().resolveActivity(intent, 0) == null) {
            LogHelper.warn(TAG,
                           "startTrampolineWithAction: old version of MIClient that is not compatible completely with Android Q. " +
                           "Please update the client");
            return false;
        }
        context.startActivity(intent);
        return true;
    }

    /**
     * Returns false on any provider failure as well as on an explicit "false" reply.
     */
    public static boolean isTimaInUse(Context context) {
        final String value = queryProvider(context, CONTENT_USE_TIMA, null);
        return Boolean.parseBoolean(value);
    }
}
