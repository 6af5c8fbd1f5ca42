/*
 * Exposes a command interface to device-management callers: each query, insert, delete or
 * bulkInsert on a URI under one authority becomes an action on the local lock state, password
 * policy, app whitelist or policy database, and its result comes back as a small cursor or a row
 * count. The static matcher turns each path into an integer code, and query dispatches on that
 * code to private helpers that usually return a one-row MatrixCursor, or null for refusal or
 * failure. Every entry point except getType, update, onCreate and the analytics branch of insert
 * first checks the caller, comparing the Binder calling UID with the UID of an expected or trusted
 * package. The secure store is one static instance, created lazily by getSecureStore and rebuilt
 * by resetStores, and query makes sure it exists before dispatching. The static quarantine and
 * retire methods wipe that store along with accounts, directories and the policy database, and
 * they can be called from outside a provider call.
 */
package com.valmelix.locksmith;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.UriMatcher;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.util.Base64;
import android.util.Log;

import com.valmelix.locksmith.login.TermsOfServiceActivity;
import com.valmelix.locksmith.login.password.PasswordPrefs;
import com.valmelix.locksmith.login.password.PasswordSettings;
import com.valmelix.locksmith.storage.StorageException;
import com.valmelix.locksmith.ui.NotificationHelper;
import com.valmelix.locksmith.util.IntentCompatKt;
import com.valmelix.locksmith.util.PackageUtils;
import com.valmelix.locksmith.util.Util;
import com.valmelix.logger.LogHelper;
import com.valmelix.logger.LogService;
import com.valmelix.mdm.appconfig.AppConfig;
import com.valmelix.mdm.appconfig.AppConfigHelper;
import com.valmelix.mdm.appconfig.AppConfigItem;
import com.valmelix.mdm.appconfig.AppConfigService;
import com.valmelix.mdm.appconfig.DatabaseHelper;
import com.valmelix.mdm.appconfig.NameCodePair;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Map;

/**
 * Instances take their three stores from one shared helper, while secureStore, quarantining and
 * uriMatcher are static, so anything quarantine or resetStores changes is seen by every instance
 * and by the static methods.
 */
public class LockSmithDMProvider extends ContentProvider
{
    /**
     * All three store fields point at the same DatabaseHelper.INSTANCE; they differ only in which
     * interface each is seen through.
     */
    private final AppConfigStore policyManager;
    private final CertStore derivedCredentials;
    /**
     * Set to true only inside quarantine() and cleared at its end, so isQuarantining reports true
     * only while a wipe is in progress.
     */
    private static boolean quarantining;
    private final AppSessionStore sessionStore;
    /**
     * Null until getSecureStore first runs, and set back to null briefly by resetStores; most
     * query cases dereference it without a null check, relying on the getSecureStore call that
     * comes before dispatch.
     */
    private static SecureStore secureStore;
    private static UriMatcher uriMatcher;

    /**
     * Codes do not follow path order, and disable is 9 while retire is 4. Codes 38, 40 and 42 are
     * acted on only by insert and delete, so query sends them to its default branch. A path not
     * listed here matches as NO_MATCH (-1).
     */
    static
    {
        LockSmithDMProvider.uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        LockSmithDMProvider.uriMatcher.addURI("com.valmelix.locksmith.dmprovider", "has_password", 1);
        LockSmithDMProvider.uriMatcher.addURI("com.valmelix.locksmith.dmprovider", "verify_secret", 2);
        LockSmithDMProvider.uriMatcher.addURI("com.valmelix.locksmith.dmprovider", "lock", 3);
        LockSmithDMProvider.uriMatcher.addURI("com.valmelix.locksmith.dmprovider", "disable", 9);
        LockSmithDMProvider.uriMatcher.addURI("com.valmelix.locksmith.dmprovider", "retire", 4);
        LockSmithDMProvider.uriMatcher.addURI("com.valmelix.locksmith.dmprovider", "unlock", 5);
        LockSmithDMProvider.uriMatcher.addURI("com.valmelix.locksmith.dmprovider", "set_password_policy", 6);
        LockSmithDMProvider.uriMatcher.addURI("com.valmelix.locksmith.dmprovider", "query_vspkey", 7);
        LockSmithDMProvider.uriMatcher.addURI("com.valmelix.locksmith.dmprovider", "delete_vspkey", 8);
        LockSmithDMProvider.uriMatcher.addURI("com.valmelix.locksmith.dmprovider", "query_key_in_ram", 10);
        LockSmithDMProvider.uriMatcher.addURI("com.valmelix.locksmith.dmprovider", "launch_activity", 11);
        LockSmithDMProvider.uriMatcher.addURI("com.valmelix.locksmith.dmprovider", "can_enable", 12);
        LockSmithDMProvider.uriMatcher.addURI("com.valmelix.locksmith.dmprovider", "is_unlocked_heartbeat", 13);
        LockSmithDMProvider.uriMatcher.addURI("com.valmelix.locksmith.dmprovider", "app_list", 14);
        LockSmithDMProvider.uriMatcher.addURI("com.valmelix.locksmith.dmprovider", "wipe_check", 15);
        LockSmithDMProvider.uriMatcher.addURI("com.valmelix.locksmith.dmprovider", "appconfig_report", 16);
        LockSmithDMProvider.uriMatcher.addURI("com.valmelix.locksmith.dmprovider", "set_vsp_estimate", 17);
        LockSmithDMProvider.uriMatcher.addURI("com.valmelix.locksmith.dmprovider", "can_access_application", 18);
        LockSmithDMProvider.uriMatcher.addURI("com.valmelix.locksmith.dmprovider", "check_appconnect_checksum", 19);
        LockSmithDMProvider.uriMatcher.addURI("com.valmelix.locksmith.dmprovider", "app_sessions_info", 20);
        LockSmithDMProvider.uriMatcher.addURI("com.valmelix.locksmith.dmprovider", "encryption_mode", 21);
        LockSmithDMProvider.uriMatcher.addURI("com.valmelix.locksmith.dmprovider", "shutdown", 22);
        LockSmithDMProvider.uriMatcher.addURI("com.valmelix.locksmith.dmprovider", "clear_cached_policies", 23);
        LockSmithDMProvider.uriMatcher.addURI("com.valmelix.locksmith.dmprovider", "is_tima_used", 24);
        LockSmithDMProvider.uriMatcher.addURI("com.valmelix.locksmith.dmprovider", "agent_appconfig_report", 25);
        LockSmithDMProvider.uriMatcher.addURI("com.valmelix.locksmith.dmprovider", "set_config_logging", 26);
        LockSmithDMProvider.uriMatcher.addURI("com.valmelix.locksmith.dmprovider", "set_trace_logging", 27);
        LockSmithDMProvider.uriMatcher.addURI("com.valmelix.locksmith.dmprovider", "required_version", 28);
        LockSmithDMProvider.uriMatcher.addURI("com.valmelix.locksmith.dmprovider", "add_app_to_whitelist", 29);
        LockSmithDMProvider.uriMatcher.addURI("com.valmelix.locksmith.dmprovider", "remove_app_from_whitelist", 30);
        LockSmithDMProvider.uriMatcher.addURI("com.valmelix.locksmith.dmprovider", "set_lockdown_policy", 31);
        LockSmithDMProvider.uriMatcher.addURI("com.valmelix.locksmith.dmprovider", "install_cacert", 32);
        LockSmithDMProvider.uriMatcher.addURI("com.valmelix.locksmith.dmprovider", "uninstall_cacert", 33);
        LockSmithDMProvider.uriMatcher.addURI("com.valmelix.locksmith.dmprovider", "is_cacert_installed", 34);
        LockSmithDMProvider.uriMatcher.addURI("com.valmelix.locksmith.dmprovider", "get_installed_cacerts", 35);
        LockSmithDMProvider.uriMatcher.addURI("com.valmelix.locksmith.dmprovider", "uninstall_all_user_cacerts", 36);
        LockSmithDMProvider.uriMatcher.addURI("com.valmelix.locksmith.dmprovider", "install_key_pair", 37);
        LockSmithDMProvider.uriMatcher.addURI("com.valmelix.locksmith.dmprovider", "add_derived_credentials", 38);
        LockSmithDMProvider.uriMatcher.addURI("com.valmelix.locksmith.dmprovider", "get_derived_credentials", 39);
        LockSmithDMProvider.uriMatcher.addURI("com.valmelix.locksmith.dmprovider", "delete_derived_credentials", 40);
        LockSmithDMProvider.uriMatcher.addURI("com.valmelix.locksmith.dmprovider", "set_ac_debug_logging", 41);
        LockSmithDMProvider.uriMatcher.addURI("com.valmelix.locksmith.dmprovider", "set_terms_of_service_policy", 42);
    }

    /**
     * Assigning DatabaseHelper.INSTANCE to all three fields compiles only because that object
     * implements AppSessionStore, AppConfigStore and CertStore.
     */
    public LockSmithDMProvider()
    {
        this.sessionStore = DatabaseHelper.INSTANCE;
        this.policyManager = DatabaseHelper.INSTANCE;
        this.derivedCredentials = DatabaseHelper.INSTANCE;
    }

    /**
     * Needs two non-empty arguments: array[0] is the key and array[1] is stored as its UTF-8 bytes
     * in the secure store. UTF-8 is a charset every Java platform must support, so the catch
     * branch is not expected to run in practice.
     */
    private Cursor addAppToWhitelist(final String[] array)
    {
        if (!this.hasRequiredParams(array, 2, "addAppToWhitelist: returning null, incorrect parameters"))
        {
            return null;
        }
        try
        {
            LockSmithDMProvider.secureStore.put(array[0], array[1].getBytes("UTF-8"));
            return singleValueCursor("success", true);
        }
        catch (UnsupportedEncodingException ex)
        {
            ex.printStackTrace();
            return null;
        }
    }

    /**
     * A call from this app's own UID passes at once. Otherwise the named package must be trusted,
     * and the Binder calling UID must equal that package's installed UID, so claiming a trusted
     * package name is not enough. An uninstalled package name gives false. This reads the live
     * Binder identity, so it has to run before Binder.clearCallingIdentity.
     */
    public static boolean isCallingPackage(final Context context, final String packageName)
    {
        if (Binder.getCallingUid() == android.os.Process.myUid())
        {
            return true;
        }
        if (!isTrustedPackage(context, packageName))
        {
            return false;
        }
        try
        {
            final ApplicationInfo applicationInfo = context.getPackageManager().getApplicationInfo(packageName, PackageManager.GET_META_DATA);
            return Binder.getCallingUid() == applicationInfo.uid;
        }
        catch (PackageManager.NameNotFoundException ex)
        {
            return false;
        }
    }

    /**
     * Both conditions must hold: the package the platform reports as the caller equals the
     * expected one, and that package passes the UID check. Because equals is called on
     * expectedPackage, it must not be null.
     */
    public static boolean isExpectedCaller(final Context context, final String callingPackage, final String expectedPackage)
    {
        return expectedPackage.equals(callingPackage) && isCallingPackage(context, expectedPackage);
    }

    /**
     * Either check is enough: Util's MDM verification, or a package signed with the same
     * certificate as this app (SIGNATURE_MATCH).
     */
    public static boolean isTrustedPackage(final Context context, final String packageName)
    {
        final PackageManager packageManager = context.getPackageManager();
        return Util.isMdmPackageVerified(context, packageName) || packageManager.checkSignatures(context.getPackageName(), packageName) == PackageManager.SIGNATURE_MATCH;
    }

    /**
     * Builds one row per stored session, with the columns in the fixed order shown. A null session
     * list gives a null cursor, and an empty list gives a cursor with no rows.
     */
    private Cursor getAppSessionsInfo()
    {
        final ArrayList<AppConfigItem> sessions = this.sessionStore.loadSessions(this.getContext());
        if (sessions == null)
        {
            return null;
        }
        final MatrixCursor matrixCursor = new MatrixCursor(new String[] { "packageName", "sessionDurationSecs", "sessionStartTimeStr", "timezoneOffsetMins", "httpTrafficBytes" });
        for (final AppConfigItem session : sessions)
        {
            matrixCursor.addRow(new Object[] { session.getPackageName(), session.getSessionDurationSecs(), session.getSessionStartTimeStr(), session.getTimezoneOffsetMins(), session.getHttpTrafficBytes() });
        }
        return matrixCursor;
    }

    /**
     * Works like getAppConfigReport but reports only the pending action: PENDING_ENABLE maps to
     * the PENDING_ENABLE state, and every other action, including none, maps to PENDING_DISABLE,
     * with an empty error string. Policies whose package is not a key in the whitelist are deleted
     * from the database during the walk and produce no row.
     */
    private Cursor getAgentConfigReport()
    {
        final Map<NameCodePair, AppConfig> configs = this.policyManager.loadAll(this.getContext());
        if (configs == null)
        {
            LogHelper.info("LockSmithDMProvider", "Application policies are not available.");
            return null;
        }
        final MatrixCursor matrixCursor = new MatrixCursor(new String[] { "packageName", "uuid", "typeId", "state", "errorString" });
        final Map<String, String> whitelist = LockSmithDMProvider.secureStore.getWhitelist();
        for (final AppConfig appConfig : configs.values())
        {
            if (!whitelist.containsKey(appConfig.getPackageName()))
            {
                LogHelper.discard("LockSmithDMProvider", "Remove App policy for uninstalled app: " + appConfig.getPackageName());
                DatabaseHelper.INSTANCE.removePackagePolicies(this.getContext(), appConfig.getPackageName());
            }
            else
            {
                int code;
                if (appConfig.getPendingAction() == AppConfig.PendingAction.PENDING_ENABLE)
                {
                    code = AppConfig.FeatureState.PENDING_ENABLE.getCode();
                }
                else
                {
                    code = AppConfig.FeatureState.PENDING_DISABLE.getCode();
                }
                matrixCursor.addRow(new Object[] { appConfig.getPackageName(), appConfig.getUuid(), appConfig.getTypeId(), code, "" });
                this.logAppPolicyReport("AgentConfigReport", appConfig, code, "");
            }
        }
        return matrixCursor;
    }

    /**
     * Produces one row per whitelisted policy, with a state code and an error string worked out
     * from the stored status. Policies for packages missing from the whitelist are deleted through
     * DatabaseHelper instead of being reported.
     */
    private Cursor getAppConfigReport()
    {
        final Map<NameCodePair, AppConfig> configs = this.policyManager.loadAll(this.getContext());
        if (configs == null)
        {
            LogHelper.info("LockSmithDMProvider", "Application policies are not available.");
            return null;
        }
        final MatrixCursor matrixCursor = new MatrixCursor(new String[] { "packageName", "uuid", "typeId", "state", "errorString" });
        final Map<String, String> whitelist = LockSmithDMProvider.secureStore.getWhitelist();
        for (final AppConfig appConfig : configs.values())
        {
            if (!whitelist.containsKey(appConfig.getPackageName()))
            {
                LogHelper.discard("LockSmithDMProvider", "Remove App policy for uninstalled app: " + appConfig.getPackageName());
                DatabaseHelper.INSTANCE.removePackagePolicies(this.getContext(), appConfig.getPackageName());
            }
            else
            {
                final AppConfig.ConfigStatus status = appConfig.getStatus();
                final int typeId = appConfig.getTypeId();
                AppConfig.ConfigStatus effectiveStatus = status;
                // These policy types and this app's own policies count as applied
                if (typeId == AppConfig.PolicyType.AUTH_POLICY.getCode() || typeId == AppConfig.PolicyType.SCREEN_CAPTURE_POLICY.getCode() || typeId == AppConfig.PolicyType.TUNNELING_POLICY.getCode())
                {
                    effectiveStatus = AppConfig.ConfigStatus.CONFIG_APPLIED_SUCCESS;
                }
                else
                {
                    final Context appContext = LockSmithWrapper.appContext;
                    if (appContext != null && appContext.getPackageName().equals(appConfig.getPackageName()))
                    {
                        effectiveStatus = AppConfig.ConfigStatus.CONFIG_APPLIED_SUCCESS;
                    }
                }
                int code = 0;
                String signature = null;
                // For example, a policy of another type in NEW_CONFIG or CONFIG_SENT_TO_APP hits
                // continue, which skips to the next policy in the loop, so it gets neither a row
                // nor a log line. An AUTH_POLICY entry in NEW_CONFIG is forced to applied first,
                // so it is reported as ENABLED or DISABLED.
                switch (effectiveStatus)
                {
                    case CONFIG_SENT_TO_APP:
                    case NEW_CONFIG:
                        continue;
                    case CONFIG_APPLIED_SUCCESS:
                        if (appConfig.getPendingAction() == AppConfig.PendingAction.PENDING_ENABLE)
                        {
                            code = AppConfig.FeatureState.ENABLED.getCode();
                            signature = "";
                            break;
                        }
                        code = AppConfig.FeatureState.DISABLED.getCode();
                        signature = "";
                        break;
                    case CONFIG_APPLIED_ERROR:
                        code = AppConfig.FeatureState.ERROR.getCode();
                        signature = appConfig.getErrorString();
                        break;
                    // Any status not listed throws and aborts the whole report, not just that one
                    // policy.
                    default:
                        throw new RuntimeException("Unexpected state: " + appConfig.getStatus());
                }
                matrixCursor.addRow(new Object[] { appConfig.getPackageName(), appConfig.getUuid(), typeId, code, signature });
                this.logAppPolicyReport("AppConfigReport", appConfig, code, signature);
            }
        }
        return matrixCursor;
    }

    /**
     * Handles codes 32 to 37 by logging the code; args is ignored, and callers of these URIs
     * always get a null cursor.
     */
    private Cursor handleCertificateCommand(final int code, final String[] args)
    {
        LogHelper.warn("LockSmithDMProvider", "Received certificate command for AppConnect: " + code);
        return null;
    }

    /**
     * Creates the store once and reuses it until resetStores clears it; the context argument
     * matters only on the call that creates it.
     */
    public static SecureStore getSecureStore(final Context context)
    {
        if (LockSmithDMProvider.secureStore == null)
        {
            LockSmithDMProvider.secureStore = SecureStoreFactory.create(context);
        }
        return LockSmithDMProvider.secureStore;
    }

    /**
     * Returns true as soon as any package in CertStore.trustedPackages passes isCallingPackage; an
     * empty list gives false.
     */
    private static boolean isCallerTrusted(final Context context)
    {
        final String[] trustedPackages = CertStore.trustedPackages;
        for (int length = trustedPackages.length, i = 0; i < length; ++i)
        {
            if (isCallingPackage(context, trustedPackages[i]))
            {
                return true;
            }
        }
        return false;
    }

    public static boolean isQuarantining()
    {
        return LockSmithDMProvider.quarantining;
    }

    /**
     * Dropping and recreating the store makes later calls see the newly saved policy. The listener
     * is notified only after the new store exists, so code reacting to the change does not find
     * the store null.
     */
    private void resetStores()
    {
        LockSmithDMProvider.secureStore = null;
        getSecureStore(this.getContext());
        PasswordKeyManager.getListener().notifyChanged();
    }

    /**
     * Logs only when the config-logging preference is on, which query code 26 sets.
     */
    private void logAppPolicyReport(final String reportName, final AppConfig appConfig, final int state, final String error)
    {
        if (LocksmithPreferences.isConfigLogging(this.getContext()))
        {
            LogHelper.discard("LockSmithDMProvider", String.format("Adding to %s: Package: %s, UUID: %s, TypeId: %d, State: %d, Error: %s", reportName, appConfig.getPackageName(), appConfig.getUuid(), appConfig.getTypeId(), state, error));
        }
    }

    /**
     * Makes sure the static store exists before wiping it, since this can be called without any
     * provider call having run. The flag covers the whole sequence: clipboard, accounts,
     * passthrough state, store wipe, directory deletion, database reset, app shutdown and package
     * cache. Only the store's wipe result is returned; the later steps report nothing.
     */
    public static boolean quarantine()
    {
        LogHelper.discard("LockSmithDMProvider", "quarantine() called!");
        if (LockSmithDMProvider.secureStore == null)
        {
            getSecureStore(LockSmithWrapper.appContext);
        }
        LockSmithDMProvider.quarantining = true;
        ClipboardProvider.clearClipboard();
        removeValmelixAccounts();
        AbstractInternalActivity.updatePassthroughEnabledState(LockSmithWrapper.appContext);
        final boolean wipe = LockSmithDMProvider.secureStore.wipe();
        Util.deleteRecursively(Util.appConnectDir);
        Util.deleteRecursively(LogService.getLogDir(LockSmithWrapper.appContext));
        DatabaseHelper.INSTANCE.resetDatabase(LockSmithWrapper.appContext);
        PasswordKeyManager.shutdownApp(false);
        PackageUtils.clearPackageCache();
        LockSmithDMProvider.quarantining = false;
        return wipe;
    }

    /**
     * Needs one non-empty argument, the key to remove from the secure store, and reports success
     * whatever remove did.
     */
    private Cursor removeAppFromWhitelist(final String[] array)
    {
        if (!this.hasRequiredParams(array, 1, "removeAppFromWhitelist: returning null, incorrect parameters"))
        {
            return null;
        }
        LockSmithDMProvider.secureStore.remove(array[0]);
        return singleValueCursor("success", true);
    }

    /**
     * Removes every account whose type starts with the prefix checked below. On API 22 and above
     * the four-argument removeAccount is used, and older releases use the three-argument form.
     * Callbacks and handler are null, so the removals are started but their results are not
     * awaited.
     */
    public static void removeValmelixAccounts()
    {
        final AccountManager accountManager = AccountManager.get(LockSmithWrapper.appContext);
        final Account[] accounts = accountManager.getAccounts();
        if (accounts != null)
        {
            for (final Account account : accounts)
            {
                final String type = account.type;
                if (type != null && type.startsWith("valmelix."))
                {
                    LogHelper.discard("LockSmithDMProvider", "Removing account : " + account);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1)
                    {
                        accountManager.removeAccount(account, null, null, null);
                    }
                    else
                    {
                        accountManager.removeAccount(account, null, null);
                    }
                }
            }
        }
    }

    /**
     * Returns one column and one row holding the value as given, for example a Boolean, instead of
     * the string used by successCursor.
     */
    private Cursor singleValueCursor(final String column, final Object value)
    {
        final MatrixCursor matrixCursor = new MatrixCursor(new String[] { column });
        matrixCursor.addRow(new Object[] { value });
        return matrixCursor;
    }

    /**
     * The Exception is created only so its stack trace can be logged to show who triggered retire.
     * The rest runs after quarantine: the config cache is cleared and logger state is reset last.
     * The return value is quarantine's wipe result.
     */
    public static boolean retire()
    {
        LogHelper.discard("LockSmithDMProvider", "retire() called! ******* DEBUG-INFO - following is NOT a real exception. Just used for stack trace logging *******");
        LogHelper.discard("LockSmithDMProvider", Log.getStackTraceString(new Exception()));
        final boolean wiped = quarantine();
        GlobalKeyHolder.INSTANCE.clearConfigCache();
        LogHelper.reset();
        LogCollector.clear();
        return wiped;
    }

    /**
     * Stores the string "true", where singleValueCursor("success", true) stores a Boolean.
     */
    private Cursor successCursor()
    {
        final MatrixCursor matrixCursor = new MatrixCursor(new String[] { "success" });
        matrixCursor.addRow(new String[] { "true" });
        return matrixCursor;
    }

    /**
     * array[0] is the secret, and a false result from loadExtVspKey refuses the unlock with null.
     * array[1] is optional: only a value that parses as "true" (case-insensitive) sets
     * forgot-passcode in progress, and a missing or other value clears it.
     */
    private Cursor unlock(final String[] array)
    {
        if (!this.hasRequiredParams(array, 1, "secret is not received, ignoring unlock request"))
        {
            return null;
        }
        if (!PasswordKeyManager.loadExtVspKey(array[0]))
        {
            LogHelper.discard("LockSmithDMProvider", "secret is not valid, ignoring unlock request");
            return null;
        }
        PasswordKeyManager.setForgotPasscodeInProgress(array.length > 1 && Boolean.parseBoolean(array[1]));
        return singleValueCursor("success", LockSmithDMProvider.secureStore.unlockResult());
    }

    /**
     * The old timeout and complexity flag are read before loadFromXml, because that call
     * overwrites the shared PasswordSettings and the comparison below needs both old and new
     * values.
     */
    private Cursor applyAppConnectPolicy(final String[] array)
    {
        if (!this.hasRequiredParams(array, 1, "return null, app connect policy is not received."))
        {
            return null;
        }
        final long lockoutTimeoutMillis = PasswordSettings.getInstance().getLockoutTimeoutMillis();
        final boolean complexityEnabled = PasswordSettings.getInstance().isComplexityEnabled();
        final Context context = this.getContext();
        LocksmithPreferences.setAppconnectPolicy(context, array[0]);
        PasswordSettings.getInstance().loadFromXml(array[0]);
        final long newLockoutTimeoutMillis = PasswordSettings.getInstance().getLockoutTimeoutMillis();
        final boolean newComplexityEnabled = PasswordSettings.getInstance().isComplexityEnabled();
        // Without any timeout use the stored one; keep the old timeout if the new policy has none
        long timeout;
        // Worked cases in milliseconds: old 0 and new 0 use the stored inactivity preference,
        // parsed as a long; old 300000 and new 0 keep 300000; old 0 and new 600000 take 600000;
        // old 300000 and new 600000 also take 600000.
        if (lockoutTimeoutMillis == 0L && newLockoutTimeoutMillis == 0L)
        {
            timeout = Long.parseLong(PasswordPrefs.getInactivityTimeout());
        }
        else if (lockoutTimeoutMillis > 0L && newLockoutTimeoutMillis == 0L)
        {
            timeout = lockoutTimeoutMillis;
        }
        else
        {
            timeout = newLockoutTimeoutMillis;
        }
        PasswordPrefs.setInactivityTimeout(timeout);
        GlobalKeyHolder.INSTANCE.scheduleTimeout(timeout);
        // Logout is forced only when complexity goes from off to on, so a policy that keeps or
        // removes complexity leaves the session alone.
        if (!complexityEnabled && newComplexityEnabled)
        {
            LogHelper.discard("LockSmithDMProvider", "Logging out SAM to force password creation.");
            PasswordKeyManager.doLogout(true, true);
        }
        // The later steps run only after the new timeout is saved and scheduled, so the features
        // update, store rebuild and browser state use the new policy.
        CoreService.sendFeaturesUpdate();
        this.resetStores();
        AbstractInternalActivity.updateBrowserEnabledState(context);
        return this.successCursor();
    }

    /**
     * Handles code 31. It saves the lockdown policy string and rebuilds the stores, but unlike
     * applyAppConnectPolicy it does not parse anything into PasswordSettings or touch timeouts.
     */
    private Cursor setAppConnectConfig(final String[] array)
    {
        if (!this.hasRequiredParams(array, 1, "return null, app connect policy is not received."))
        {
            return null;
        }
        final Context context = this.getContext();
        LocksmithPreferences.setLockdownPolicy(context, array[0]);
        this.resetStores();
        AbstractInternalActivity.updateBrowserEnabledState(context);
        return this.successCursor();
    }

    /**
     * The new version is saved before the compatibility check, which then reads it from
     * preferences. Given "abc", parseInt throws first, so nothing is saved and null is returned.
     */
    private Cursor checkRequiredVersion(final String[] array)
    {
        try
        {
            LocksmithPreferences.setRequiredVersion(this.getContext(), Integer.parseInt(array[0]));
            if (!Util.isVersionCompatible(this.getContext()))
            {
                PasswordKeyManager.shutdown();
            }
        }
        catch (NumberFormatException ex)
        {
            LogHelper.error("LockSmithDMProvider", "invalid version code: " + ex.getLocalizedMessage());
            return null;
        }
        return this.successCursor();
    }

    /**
     * Checks only the first count entries for null or empty strings, and extra entries are
     * ignored. For example, count 2 with {"a", ""} fails, while count 1 with the same array
     * passes. A null message turns off logging.
     */
    private boolean hasRequiredParams(final String[] args, final int count, final String message)
    {
        if (args == null || args.length < count)
        {
            if (message != null)
            {
                LogHelper.discard("LockSmithDMProvider", message);
            }
            return false;
        }
        for (int i = 0; i < count; ++i)
        {
            if (args[i] == null || args[i].length() == 0)
            {
                if (message != null)
                {
                    LogHelper.discard("LockSmithDMProvider", message);
                }
                return false;
            }
        }
        return true;
    }

    /**
     * The argument is Base64 text decoded to raw bytes before verification. A false result or a
     * StorageException both give null, so callers cannot tell a wrong secret from a storage
     * failure.
     */
    private Cursor verifySecret(final String[] array)
    {
        if (!this.hasRequiredParams(array, 1, "returning null, secret is not received"))
        {
            return null;
        }
        final byte[] secret = Base64.decode(array[0], Base64.NO_PADDING | Base64.NO_WRAP);
        try
        {
            if (PasswordKeyManager.verifyExtVspKey(secret))
            {
                return this.successCursor();
            }
        }
        catch (StorageException ex)
        {
            LogHelper.discard("LockSmithDMProvider", "SecureKeyException when verifying secret : " + ex.getMessage());
        }
        return null;
    }

    /**
     * A wipe is due only when the timeout is positive, a last contact is known (-1 means none),
     * and the time since contact is strictly longer than the timeout. For example, a 86400000 ms
     * timeout with the last contact 90000000 ms ago gives true, and exactly 86400000 ms gives
     * false.
     */
    public static boolean isWipeDue(final Context context)
    {
        LogHelper.discard("LockSmithDMProvider", "wipeCheck at " + new Date(System.currentTimeMillis()).toString());
        final long wipeTimeoutMillis = PasswordKeyManager.getSetupHelper(context).getOutOfContactWipeTimeoutMs();
        final long lastContactTime = MiClientConnector.getLastContactTime();
        boolean wipeDue = false;
        if (wipeTimeoutMillis > 0L && lastContactTime != -1L)
        {
            if (System.currentTimeMillis() - lastContactTime > wipeTimeoutMillis)
            {
                wipeDue = true;
            }
            LogHelper.discard("LockSmithDMProvider", "Wipe timeout: " + wipeTimeoutMillis + " result : " + wipeDue);
        }
        return wipeDue;
    }

    /**
     * Returns 0 when the caller check fails, the URI is null, or shutdown is in progress. For the
     * app-config authority, every ContentValues is forwarded in one intent to AppConfigService and
     * 1 is returned, not the number of values; other authorities give 0.
     */
    @Override
    public int bulkInsert(final Uri uri, final ContentValues[] values)
    {
        int result = 0;
        String callingPackage;
        if (this.getCallingPackage() != null)
        {
            callingPackage = this.getCallingPackage();
        }
        else
        {
            callingPackage = "";
        }
        if (!isExpectedCaller(this.getContext(), callingPackage, Util.resolveExpectedPackage(this.getContext(), callingPackage)) || uri == null || PasswordKeyManager.isShuttingDown())
        {
            return result;
        }
        if ("com.valmelix.mdm.appconfig".equals(uri.getAuthority()))
        {
            final Intent intent = new Intent("com.elrero.CONFIG_CHANGED");
            intent.setClass(this.getContext(), AppConfigService.class);
            final ArrayList<ContentValues> list = new ArrayList<ContentValues>();
            Collections.addAll(list, values);
            intent.putParcelableArrayListExtra("config", list);
            IntentCompatKt.startServiceCompat(this.getContext(), intent);
            result = 1;
        }
        return result;
    }

    /**
     * Only code 40 deletes anything, and only for a trusted caller. It returns 1 whether or not
     * any rows matched, and every other URI gives 0.
     */
    @Override
    public int delete(final Uri uri, final String selection, final String[] selectionArgs)
    {
        if (LockSmithDMProvider.uriMatcher.match(uri) == 40)
        {
            if (!isCallerTrusted(this.getContext()))
            {
                LogHelper.error("LockSmithDMProvider", "check caller failed for " + this.getContext().getPackageName());
                return 0;
            }
            this.derivedCredentials.deleteDerivedCredentials(this.getContext(), selection, selectionArgs);
            return 1;
        }
        return 0;
    }

    @Override
    public String getType(final Uri uri)
    {
        return null;
    }

    /**
     * A non-null URI comes back only from the code 38 branch; the terms-of-service, analytics and
     * unmatched paths all end with null, and shutdown refuses everything.
     */
    @Override
    public Uri insert(final Uri uri, final ContentValues contentValues)
    {
        final Context context = this.getContext();
        if (PasswordKeyManager.isShuttingDown())
        {
            return null;
        }
        Uri build = null;
        if (LockSmithDMProvider.uriMatcher.match(uri) == 38)
        {
            if (!isCallerTrusted(context))
            {
                LogHelper.error("LockSmithDMProvider", "check caller failed for " + context.getPackageName());
                return null;
            }
            // The returned URI ends with the new row id, for example row 7 gives the path
            // add_derived_credentials/7 under this provider's authority.
            final long rowId = this.derivedCredentials.insertDerivedCredential(context, contentValues);
            NotificationHelper.getInstance().cancel(NotificationHelper.NotificationId.CREDENTIALS_NOTIFICATION_ID);
            final Intent intent = new Intent("com.elrero.ALL_CONFIG_CHANGED");
            intent.setClass(context, AppConfigService.class);
            IntentCompatKt.startServiceCompat(context, intent);
            return new Uri.Builder().scheme("content").authority("com.valmelix.locksmith.dmprovider").appendPath("add_derived_credentials").appendPath(String.valueOf(rowId)).build();
        }
        if (LockSmithDMProvider.uriMatcher.match(uri) == 42)
        {
            final String callingPackage = this.getCallingPackage() != null ? this.getCallingPackage() : "";
            if (!isExpectedCaller(context, callingPackage, Util.resolveExpectedPackage(context, callingPackage)))
            {
                LogHelper.error("LockSmithDMProvider", "Check caller failed, caller: " + callingPackage + ", expected pkg: " + Util.getMdmPackageName(context));
                return null;
            }
            // STATE and PROMPT_TYPE are read as Integer and unboxed into int.
            final int state = contentValues.getAsInteger("STATE");
            final int promptType = contentValues.getAsInteger("PROMPT_TYPE");
            final String text = contentValues.getAsString("TEXT");
            TermsOfServiceActivity.setTosPolicy(LockSmithWrapper.appContext, state, promptType, text);
        }
        else
        {
            // This branch forwards the values to AppConfigService as session info without running
            // any caller check.
            if ("com.valmelix.mdm.appanalytics".equals(uri.getAuthority()))
            {
                final Intent intent2 = new Intent("valmelix.com.elrero.ADD_SESSION_INFO");
                intent2.setClass(context, AppConfigService.class);
                intent2.putExtra("sessionInfo", contentValues);
                IntentCompatKt.startServiceCompat(context, intent2);
                return null;
            }
        }
        return build;
    }

    /**
     * Initializes the wrapper and container only when the MDM status is SUCCESS or
     * SELF_VERSION_MISMATCH; any other status skips all setup and returns false.
     */
    @Override
    public boolean onCreate()
    {
        final Util.MdmStatus mdmStatus = Util.getMdmStatus(this.getContext());
        if (mdmStatus == Util.MdmStatus.SUCCESS || mdmStatus == Util.MdmStatus.SELF_VERSION_MISMATCH)
        {
            LockSmithWrapper.init(this.getContext().getApplicationContext());
            AppConnectContainer.getInstance(this.getContext().getApplicationContext());
            CoreService.sendLogOut();
            return true;
        }
        return false;
    }

    /**
     * A caller passes if it is the expected package or any trusted package. After that the calling
     * identity is cleared, the store is made ready, and the code from the URI picks the handler.
     */
    @Override
    public Cursor query(final Uri uri, final String[] array, final String selection, final String[] selectionArgs, final String sortOrder)
    {
        LogHelper.discard("LockSmithDMProvider", "query uri: " + uri);
        String callingPackage;
        if (this.getCallingPackage() != null)
        {
            callingPackage = this.getCallingPackage();
        }
        else
        {
            callingPackage = "";
        }
        final boolean expectedCaller = isExpectedCaller(this.getContext(), callingPackage, Util.resolveExpectedPackage(this.getContext(), callingPackage));
        if (!expectedCaller && !isCallerTrusted(this.getContext()))
        {
            LogHelper.error("LockSmithDMProvider", "Check caller failed, caller: " + this.getCallingPackage() + ", expected pkg: " + Util.getMdmPackageName(this.getContext()));
            return null;
        }
        // This must come after the caller checks, because they read Binder.getCallingUid, which
        // reports this app's own UID once the identity is cleared. The finally block restores it
        // on every return and exception.
        final long identityToken = Binder.clearCallingIdentity();
        // Makes sure the static store exists before any case uses it, since cases 3, 9, 22, 29 and
        // 30 dereference it directly.
        getSecureStore(this.getContext());
        try
        {
            switch (LockSmithDMProvider.uriMatcher.match(uri))
            {
                case 1:
                {
                    return this.singleValueCursor("has_password", LockSmithDMProvider.secureStore != null && LockSmithDMProvider.secureStore.hasPassword());
                }
                case 2:
                {
                    return this.verifySecret(array);
                }
                case 3:
                // Lock and shutdown share one handler that only reports whether the store is
                // unlocked, returning null when it is locked.
                case 22:
                {
                    return LockSmithDMProvider.secureStore.isUnlocked() ? this.successCursor() : null;
                }
                case 4:
                {
                    // retire's wipe result is ignored here, so this case reports success either
                    // way.
                    retire();
                    return this.successCursor();
                }
                case 5:
                {
                    return this.unlock(array);
                }
                case 6:
                {
                    return this.applyAppConnectPolicy(array);
                }
                case 7:
                {
                    final MatrixCursor matrixCursor = new MatrixCursor(new String[] { "vspkey" });
                    // The row holds whatever getSessionToken returns, under the column name
                    // vspkey.
                    matrixCursor.addRow(new String[] { PasswordKeyManager.getSessionToken() });
                    return matrixCursor;
                }
                case 8:
                {
                    return this.successCursor();
                }
                case 9:
                {
                    // Success when the store allows the package name MIClient; otherwise null.
                    return LockSmithDMProvider.secureStore.isPackageAllowed("MIClient") ? this.successCursor() : null;
                }
                case 10:
                {
                    return this.singleValueCursor("key_in_ram", GlobalKeyHolder.INSTANCE.getCachedKey(false) != null);
                }
                case 11:
                {
                    if (!this.hasRequiredParams(array, 2, null))
                    {
                        return null;
                    }
                    final Intent intent = new Intent();
                    // NEW_TASK is needed because the provider's context is not an Activity, and
                    // Android requires that flag to start an activity from a non-activity context.
                    intent.setClassName(array[0], array[1]);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    this.getContext().startActivity(intent);
                    return this.successCursor();
                }
                case 12:
                {
                    // False only when there is no key but a verify file exists; every other
                    // combination gives true.
                    return this.singleValueCursor("can_enable", !(!PasswordKeyManager.hasVspKey() && PasswordKeyManager.hasVerifyFile()));
                }
                case 13:
                {
                    return this.singleValueCursor("is_unlocked", LockSmithWrapper.acquireKey(null, false, true) != null);
                }
                case 14:
                {
                    LogHelper.discard("LockSmithDMProvider", "Received app list: not supported");
                    return null;
                }
                case 15:
                {
                    // Retires the app when the out-of-contact timeout has passed, and returns
                    // success whether or not a wipe ran.
                    if (isWipeDue(this.getContext()))
                    {
                        retire();
                    }
                    return this.successCursor();
                }
                case 16:
                {
                    return this.getAppConfigReport();
                }
                case 17:
                {
                    // array[0] must be a decimal integer.
                    LocksmithPreferences.setVspEstimate(this.getContext(), Integer.parseInt(array[0]));
                    return this.successCursor();
                }
                case 18:
                {
                    if (!this.hasRequiredParams(array, 1, "returning null, packageName is not received"))
                    {
                        return null;
                    }
                    // The can_access column holds whatever isPolicyAbsent returns for the package.
                    return this.singleValueCursor("can_access", AppConfigHelper.isPolicyAbsent(this.getContext(), array[0]));
                }
                case 19:
                {
                    // Unlike hasRequiredParams, this only checks the array length, so an empty
                    // string still goes on to verifyStoredPassword.
                    if (array == null || array.length < 1)
                    {
                        return null;
                    }
                    return this.singleValueCursor("match", PasswordKeyManager.verifyStoredPassword(this.getContext(), array[0]));
                }
                case 20:
                {
                    return this.getAppSessionsInfo();
                }
                case 21:
                {
                    // The key length is multiplied by 8 before the text is joined on, so a length
                    // of 32 gives "AES-256".
                    return this.singleValueCursor("encryption_mode", "AES-" + PasswordKeyManager.getKeyLength() * 8);
                }
                case 23:
                {
                    GlobalKeyHolder.INSTANCE.clearConfigCache();
                    return this.successCursor();
                }
                case 24:
                {
                    return this.singleValueCursor("is_tima_used", PasswordKeyManager.hasTimaKey());
                }
                case 25:
                {
                    return this.getAgentConfigReport();
                }
                case 26:
                {
                    // Boolean.parseBoolean is true only for "true" in any case, so any other
                    // string, or a null element, turns config logging off.
                    LocksmithPreferences.setConfigLogging(this.getContext(), Boolean.parseBoolean(array[0]));
                    return this.successCursor();
                }
                case 27:
                {
                    LocksmithPreferences.setTraceLogging(this.getContext(), Boolean.parseBoolean(array[0]));
                    // Because the broadcast requires a permission, only receivers holding
                    // ACCESS_KEY get it.
                    this.getContext().sendBroadcast(new Intent("com.elrero.CONFIG_UPDATED"), "com.valmelix.locksmith.permission.ACCESS_KEY");
                    return this.successCursor();
                }
                case 28:
                {
                    return this.checkRequiredVersion(array);
                }
                case 29:
                {
                    return this.addAppToWhitelist(array);
                }
                case 30:
                {
                    return this.removeAppFromWhitelist(array);
                }
                case 31:
                {
                    return this.setAppConnectConfig(array);
                }
                case 32:
                case 33:
                case 34:
                case 35:
                case 36:
                case 37:
                {
                    // The code is matched again and passed on so the handler can log which
                    // certificate command arrived.
                    return this.handleCertificateCommand(LockSmithDMProvider.uriMatcher.match(uri), array);
                }
                case 39:
                {
                    LogHelper.warn("CredentialsResolver", "query GET_DERIVED_CREDENTIALS");
                    return this.derivedCredentials.getDerivedCredentials(this.getContext());
                }
                case 41:
                {
                    // Saves the preference and also turns verbose logging on or off at once, so
                    // the change applies without waiting for a restart.
                    final boolean enabled = Boolean.parseBoolean(array[0]);
                    LocksmithPreferences.setAcDebugLogging(this.getContext(), enabled);
                    LogHelper.setVerbose(enabled);
                    return this.successCursor();
                }
                default:
                {
                    // Unlisted codes, including 38, 40 and 42, which insert and delete handle, end
                    // here and return null after the identity is restored.
                    LogHelper.error("LockSmithDMProvider", "unidentified query uri");
                    break;
                }
            }
        }
        finally
        {
            Binder.restoreCallingIdentity(identityToken);
        }
        return null;
    }

    /**
     * Updates are not supported; every call changes nothing and returns 0.
     */
    @Override
    public int update(final Uri uri, final ContentValues contentValues, final String selection, final String[] selectionArgs)
    {
        return 0;
    }
}
