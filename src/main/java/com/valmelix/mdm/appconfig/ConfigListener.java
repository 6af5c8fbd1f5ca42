package com.valmelix.mdm.appconfig;

/**
 * Receives notification of stored MDM config changes for an app and policy type.
 */
public interface ConfigListener {

    /**
     * Called when MDM config is updated.
     * 
     * @param oldConfig old AppConfig. May be null if this is the first config we've seen 
     *            for the app referenced by newConfig.
     * @param newConfig new AppConfig
     */
    void onConfigUpdated(AppConfig oldConfig, AppConfig newConfig);

    /**
     * Called when MDM config is added.
     *
     * @param newConfig new AppConfig
     */

    void onConfigAdded(AppConfig newConfig);
}
