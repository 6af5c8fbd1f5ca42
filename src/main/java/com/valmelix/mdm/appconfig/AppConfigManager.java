/*
 * Keeps one process-wide manager that registers a fixed set of app-config items with a dispatcher,
 * and with an analytics component built on top of that dispatcher. getInstance builds the manager
 * from the first store it receives. applyDefaults then runs its registration once. It initializes
 * analytics first, and then hands each item to analytics and to the dispatcher in turn.
 * setLockEnabled and reset only forward to analytics.
 */
package com.valmelix.mdm.appconfig;

import android.content.Context;

import com.valmelix.locksmith.AppConfigStore;

public final class AppConfigManager {
	private static AppConfigManager
		instance;
	public static final SettingKey
		ignoreAutoLockKey = SettingKey.appConfigKey("AC_IGNORE_AUTO_LOCK_ALLOWED"),
		certAuthServicesKey = SettingKey.appConfigKey("ES_CERT_AUTH_SERVICES"),
		publicKeyKey = SettingKey.appConfigKey("AC_PUBLIC_KEY"),
		shareContentKey = SettingKey.appConfigKey("MI_AC_SHARE_CONTENT"),
		usbUnencryptedAccessKey = SettingKey.appConfigKey("MI_AC_ENABLE_USB_UNENCRYPTED_ACCESS"),
		tlsFallbackKey = SettingKey.appConfigKey("MI_AC_ENABLE_TLS_FALLBACK"),
		logoutScreenOffKey = SettingKey.appConfigKey("MI_AC_LOGOUT_WHEN_SCREEN_OFF"),
		customKeyboardKey = SettingKey.appConfigKey("MI_DISABLE_CUSTOM_KEYBOARD"),
		tcpIdleTimeoutKey = SettingKey.appConfigKey("MI_AC_TCP_IDLE_TIMEOUT_MS"),
		defaultCertKey = SettingKey.appConfigKey("ES_DEFAULT_CERT");

	private final AppConfigDispatcher dispatcher;
	private final AppConfigAnalytics analytics;
	private boolean
		initialized;

	/**
	 * Items that are user-editable are registered under this app's package name, and all others
	 * pass a null package. Analytics learns about the item before the dispatcher can start calling
	 * it.
	 */
	private void applyConfigItem(Context context, ConfigItem item) {
		String pkg = item.isUserEditable() ? context.getPackageName() : null;
		analytics.registerFeature(item);
		dispatcher.addListener(context, pkg, item.getKey(), item);
	}

	private AppConfigManager(AppConfigStore store) {
		dispatcher = AppConfigDispatcher.create(store);
		analytics = AppConfigAnalytics.create(dispatcher);
	}

	/**
	 * The method is synchronized so that racing first callers build one instance. The store is
	 * used only by the call that creates the instance, and later arguments are ignored.
	 */
	public static synchronized AppConfigManager getInstance(AppConfigStore store) {
		if (instance == null) {
			instance = new AppConfigManager(store);
		}
		return instance;
	}

	AppConfigDispatcher getDispatcher() {
		return dispatcher;
	}

	public void applyDefaults(Context context) {
		// The flag is set under the lock, but the registration runs after the lock is released. A
		// second caller therefore returns at once, even while the first caller is still
		// registering items.
		synchronized (this) {
			if (initialized) {
				return;
			}
			initialized = true;
		}
		// Analytics must be initialized before any item is registered with it.
		analytics.init(context);
		// The constructor arguments are name, user-editable, enabled, an optional default value
		// and key. Items built with enabled false, such as the certificate and public-key items,
		// always resolve to null.
		applyConfigItem(context, new ConfigItem("TLS fallback", false, true, "false", tlsFallbackKey));
		applyConfigItem(context, new ConfigItem("Log out when screen off", false, true, logoutScreenOffKey));
		applyConfigItem(context, new ConfigItem("Custom Keyboard", false, true, "false", customKeyboardKey));
		applyConfigItem(context, new ConfigItem("Ignore Auto Lock", true, true, ignoreAutoLockKey));
		applyConfigItem(context, new ConfigItem("Set TCP Idle Timeout", false, true, tcpIdleTimeoutKey));
		applyConfigItem(context, new ConfigItem("Certificate Authentication", false, false, certAuthServicesKey));
		applyConfigItem(context, new ConfigItem("Certificate Default", false, false, defaultCertKey));
		applyConfigItem(context, new ConfigItem("Enterprise Public Key", true, false, publicKeyKey));
		applyConfigItem(context, new ConfigItem("Share Content to All Apps", true,   true, shareContentKey));
		applyConfigItem(context, new ConfigItem("Allow unencrypted access to USB drive", true,   true, "false", usbUnencryptedAccessKey));
	}

	public void setLockEnabled(boolean enabled) {
		analytics.setFeaturesEnabled(enabled);
	}

	public void reset() {
		analytics.clearPendingTasks();
	}
}
