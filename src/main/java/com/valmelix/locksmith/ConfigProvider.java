/*
 * Serves app configuration and LockSmith status values to other apps through query URIs under the
 * "com.valmelix.config" authority, plus a "call" method that returns the same app config as a
 * Bundle. Each query URI maps to a fixed code, and the first projection element carries that
 * query's argument. Config bundles are loaded from the policy store, enriched by AppConfigHelper
 * and then flattened into four-column rows. Tunneling queries also write the policy back with an
 * applied status. Inserts, updates and deletes do nothing.
 */
package com.valmelix.locksmith;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.util.Base64;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.valmelix.locksmith.util.Util;
import com.valmelix.logger.LogHelper;
import com.valmelix.mdm.appconfig.AppConfig;
import com.valmelix.mdm.appconfig.AppConfigHelper;
import com.valmelix.mdm.appconfig.DatabaseHelper;
import com.valmelix.mdm.appconfig.NameCodePair;

import java.util.ArrayList;
import java.util.Map;

/** ContentProvider exposing app configs and LockSmith status values to client applications. */
public class ConfigProvider extends ContentProvider {
    /**
     * Content URI for the app config query, which the matcher below maps to code 11.
     */
    public static final Uri appConfigUri = Uri.parse("content://com.valmelix.config/appConfig");

    /**
     * Store that policies are loaded from and saved back to; the constructor binds it to
     * DatabaseHelper.INSTANCE.
     */
    private final AppConfigStore appConfigClient;
    private static UriMatcher uriMatcher;

    public ConfigProvider() {
        appConfigClient = DatabaseHelper.INSTANCE;
    }


    static {
        // Each path maps to the code that query switches on; any other path gives NO_MATCH and a
        // null cursor.
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        uriMatcher.addURI("com.valmelix.config", "tunneling", 1);
        uriMatcher.addURI("com.valmelix.config", "retireInProgress", 2);
        uriMatcher.addURI("com.valmelix.config", "isLockSmithValid", 3);
        uriMatcher.addURI("com.valmelix.config", "innerTunnelCert", 4);
        uriMatcher.addURI("com.valmelix.config", "esCertAuthServices", 5);
        uriMatcher.addURI("com.valmelix.config", "isTraceLoggingEnabled", 6);
        uriMatcher.addURI("com.valmelix.config", "ignoreAutoLockAllowed", 7);
        uriMatcher.addURI("com.valmelix.config", "verifyMDMClientPackage", 8);
        uriMatcher.addURI("com.valmelix.config", "verifyUid", 9);
        uriMatcher.addURI("com.valmelix.config", "whitelistedApps", 10);
        uriMatcher.addURI("com.valmelix.config", "appConfig", 11);
    }
    /**
     * Flattens a bundle into (type, index, key, value) rows. A scalar entry becomes one row with a
     * null type and index 0. For example, a key "certs" holding two bundles with two keys each
     * gives four rows indexed 0, 0, 1, 1.
     */
    private void addBundleToCursor(Bundle bundle, MatrixCursor cursor) {
        if (bundle == null) {
            return;
        }
        for (String key : bundle.keySet()) {
            Object value = bundle.get(key);
            if (value instanceof ArrayList) {
                // In a string list each item takes the next index, but all subkeys of one bundle
                // item share an index that only advances after that bundle is written.
                int i = 0;
                for (Object item : (ArrayList<?>)value) {
                    if (!(item instanceof Bundle)) {
                        // a string array: one row per string
                        cursor.addRow(new Object[] { key, i++, null, item });
                        continue;
                    }
                    Bundle configPair = (Bundle)item;
                    for (String subkey : configPair.keySet()) {
                        Object subvalue = configPair.get(subkey);
                        // Certificate bytes are Base64-encoded so the cursor holds text; the same
                        // applies to top-level "clientCert" below.
                        if ("sentryCert".equals(subkey)) {
                            subvalue = Base64.encodeToString((byte[])subvalue, Base64.DEFAULT);
                        }
                        cursor.addRow(new Object[] { key, i, subkey, subvalue });
                    }
                    i += 1;
                }
            } else {
                if ("clientCert".equals(key)) {
                    value = Base64.encodeToString((byte[])value, Base64.DEFAULT);
                }
                cursor.addRow(new Object[] { null, 0, key, value });
            }
        }
    }

    /**
     * Loads the APP_CONFIG_POLICY record for the package. If it has a bundle, email, docs, tunnel
     * and cert-tag settings are injected into that same bundle in place. Returns null when there
     * is no record. The Divide upgrade flag is set whenever a record exists, even one without a
     * bundle.
     */
    private Bundle loadAppConfig(String packageName) {
        AppConfig appCfg;
        Context context = getContext();
        appCfg = this.appConfigClient.load(context, new NameCodePair(packageName, AppConfig.PolicyType.APP_CONFIG_POLICY.getCode()));
        if (appCfg != null) {
            Bundle bundle = appCfg.getConfig();
            if (bundle != null) {
                AppConfigHelper.injectEmailConfig(context, packageName, bundle);
                AppConfigHelper.injectDocsAtWorkConfig(context, packageName, bundle);
                AppConfigHelper.injectTunnelBundle(context, packageName, bundle);
                AppConfigHelper.injectCertTags(context, bundle);
            }
            if ("valmelix.com.enterproid.divide.pim".equals(packageName)) {
                LocksmithPreferences.setDivideUpgradeFlag(context, true);
            }
            return bundle;
        }
        return null;
    }

    /**
     * Each successful lookup marks the tunneling policy CONFIG_APPLIED_SUCCESS and saves it before
     * returning the rows, so a query has a side effect. Returns null when no policy exists.
     */
    private MatrixCursor applyTunnelingConfig(String packageName) {
        Context context = getContext();
        AppConfig config = this.appConfigClient.load(context, new NameCodePair(packageName, AppConfig.PolicyType.TUNNELING_POLICY.getCode()));
        if (config != null) {
            config.setStatus(AppConfig.ConfigStatus.CONFIG_APPLIED_SUCCESS);
            this.appConfigClient.save(context, config);
            return bundleToCursor(config.getConfig());
        }
        return null;
    }

    /**
     * Returns two rows, certificate first and password second. An all-digit first element shifts
     * package and tag to positions 1 and 2 and uses getCertPassword. For example,
     * ["42","com.x","tag"] takes this branch, while ["com.x","tag"] takes the else branch with
     * getCertPasswordString.
     */
    private MatrixCursor buildCertCursor(String[] args) {
        MatrixCursor ret =  new MatrixCursor(new String[]{"result"});
        if (args[0].matches("\\d+")) {
            String clientPackage = args[1];
            String keyAliasTag = args[2];
            ret.addRow(new Object[]{AppConfigHelper.getCert(getContext(), clientPackage, keyAliasTag)});
            ret.addRow(new Object[]{AppConfigHelper.getCertPassword(getContext(), clientPackage, keyAliasTag)});
        } else {
            String clientPackage = args[0];
            String keyAliasTag = args[1];
            ret.addRow(new Object[]{AppConfigHelper.getCert(getContext(), clientPackage, keyAliasTag)});
            ret.addRow(new Object[]{AppConfigHelper.getCertPasswordString(getContext(), clientPackage, keyAliasTag)});
        }
        return ret;
    }

    /**
     * Returns null for a null bundle, which happens when loadAppConfig finds no record.
     */
    private MatrixCursor bundleToCursor(@NonNull Bundle result) {
        if (result != null) {
            MatrixCursor cursor = new MatrixCursor(new String[]{"type", "index", "key", "value"});
            addBundleToCursor(result, cursor);
            return cursor;
        }
        return null;
    }



    /**
     * Only "appConfig" is handled, and it returns the enriched bundle directly instead of cursor
     * rows; any other method is logged and yields null.
     */
    public Bundle call(String method, String arg, Bundle extras) {
        switch (method) {
            case "appConfig":
                return loadAppConfig(arg);
            default:
                LogHelper.error("ConfigProvider", "Requested incorrect method " + method + " for package name " + arg);
                return null;
        }
    }



    /**
     * Sets up LockSmithWrapper with the application context, which the validity query later reads
     * through LockSmithWrapper.appContext.
     */
    public boolean onCreate() {
        LockSmithWrapper.init(getContext().getApplicationContext());
        return true;
    }

    /**
     * The provider accepts no writes: insert gives null, and update and delete report zero rows.
     */
    @Nullable
    public Uri insert(@NonNull Uri uri, @Nullable ContentValues values) {
        return null;
    }

    /**
     * projection[0] is an input argument, usually a package name, not a column name. Selection and
     * sort order are ignored, and a missing or null first element returns null for every URI.
     */
    @Nullable
    public Cursor query(@NonNull Uri uri, @Nullable String[] projection, @Nullable String selection, @Nullable String[] selectionArgs, @Nullable String sortOrder) {
        if (projection != null && projection.length >= 1 && projection[0] != null) {
            String arg = projection[0];
            switch (uriMatcher.match(uri)) {
                case 1:
                    return applyTunnelingConfig(arg);
                case 2:
                    // Reports "true" when quarantining, or when no verify file exists yet.
                    MatrixCursor cursor = new MatrixCursor(new String[]{"result"});
                    cursor.addRow(new String[]{Boolean.toString(LockSmithDMProvider.isQuarantining() || !PasswordKeyManager.hasVerifyFile())});
                    return cursor;
                case 3:
                    MatrixCursor lsValid = new MatrixCursor(new String[]{"result"});
                    // Only SELF_INVALID reports "false"; every other MDM status counts as valid.
                    if (Util.getMdmStatusNotifying(LockSmithWrapper.appContext, false) == Util.MdmStatus.SELF_INVALID) {
                        lsValid.addRow(new String[]{Boolean.toString(false)});
                    } else {
                        lsValid.addRow(new String[]{Boolean.toString(true)});
                    }
                    return lsValid;
                case 4:
                    // The whole projection is passed because the certificate lookup reads two or
                    // three elements.
                    return buildCertCursor(projection);
                case 5:
                    MatrixCursor certAuthServices = new MatrixCursor(new String[]{"result"});
                    certAuthServices.addRow(new String[]{AppConfigHelper.getCertAuthServices(getContext(), arg)});
                    return certAuthServices;
                case 6:
                    MatrixCursor ret = new MatrixCursor(new String[]{"result"});
                    ret.addRow(new String[]{Boolean.toString(LocksmithPreferences.isTraceLogging(getContext()))});
                    return ret;
                case 7:
                    MatrixCursor ignoreAutoLockCursor = new MatrixCursor(new String[]{"result"});
                    ignoreAutoLockCursor.addRow(new String[]{AppConfigHelper.getAutoLockIgnore(getContext(), arg)});
                    return ignoreAutoLockCursor;
                case 8:
                    boolean isValid = arg != null && arg.equals(Util.getMdmPackageName(getContext()));
                    MatrixCursor valid = new MatrixCursor(new String[]{"result"});
                    valid.addRow(new String[]{Boolean.toString(isValid)});
                    return valid;
                case 9:
                    // Stays false when enforceAccessKey throws a SecurityException or the argument
                    // isn't an integer, for example "abc".
                    boolean result = false;
                    try {
                        Util.enforceAccessKey(getContext(), Integer.parseInt(arg));
                        result = true;
                    } catch (SecurityException e) {
                    } catch (NumberFormatException e) {
                    }
                    MatrixCursor verifyUid = new MatrixCursor(new String[]{"result"});
                    verifyUid.addRow(new String[]{Boolean.toString(result)});
                    return verifyUid;
                case 10:
                    // One key/value row per whitelist entry; an empty whitelist gives an empty
                    // cursor rather than null.
                    Map<String, String> store = LockSmithDMProvider.getSecureStore(getContext()).getWhitelist();
                    MatrixCursor whitelist = new MatrixCursor(new String[]{"key", "value"});
                    for (Map.Entry<String, String> entry : store.entrySet()) {
                        whitelist.addRow(new String[]{entry.getKey(), entry.getValue()});
                    }
                    return whitelist;
                case 11:
                    // The same data as call("appConfig"), flattened into rows.
                    return bundleToCursor(loadAppConfig(arg));
                default:
                    return null;
            }
        }
        return null;
    }

    public int update(@NonNull Uri uri, @Nullable ContentValues values, @Nullable String selection, @Nullable String[] selectionArgs) {
        return 0;
    }

    public int delete(@NonNull Uri uri, @Nullable String selection, @Nullable String[] selectionArgs) {
        return 0;
    }

    /**
     * No MIME type is reported for any URI.
     */
    @Nullable
    public String getType(@NonNull Uri uri) {
        return null;
    }
}
