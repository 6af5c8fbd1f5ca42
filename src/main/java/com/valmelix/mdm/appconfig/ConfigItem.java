/*
 * Tracks the values of one setting key per app id, as reported by dispatcher events, and passes
 * each change on to its registered listeners. Each event for this key moves the stored value into
 * previousValues before the new value replaces it. resolveValue then combines the enabled flag and
 * the default with a raw value.
 */
package com.valmelix.mdm.appconfig;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ConfigItem implements AppConfigDispatcher.KeyValueListener {
	public static interface Listener {
		public abstract void onItemChanged(ConfigItem item, String appId, SettingKey key, Object newValue, boolean appliedInFirstFetch);
	}
	private final List<Listener> listeners = new ArrayList<Listener>();
	private final boolean
		userEditable;
	private final SettingKey
		key;
	private boolean
		enabled;
	private Object
		defaultValue;
	private final Map<String, Object>
		previousValues = new HashMap<String, Object>(),
		values = new HashMap<String, Object>();

	private void notifyListeners(String appId, SettingKey key, Object newValue, boolean appliedInFirstFetch) {
		for (Listener listener : listeners) {
			listener.onItemChanged(this, appId, key, newValue, appliedInFirstFetch);
		}
	}

	ConfigItem(String name, boolean userEditable, boolean enabled, SettingKey key) {
		this(name, userEditable, enabled, null, key);
	}

	ConfigItem(String name, boolean userEditable, boolean enabled, Object defaultValue, SettingKey key) {
		this.userEditable = userEditable;
		this.key = key;
		this.enabled = enabled;
		this.defaultValue = defaultValue;
	}

	public void addListener(Listener l) {
		listeners.add(l);
	}

	@Override
	public void onEvent(AppConfigDispatcher.ConfigEvent evt, String appId, SettingKey key, Object oldValue, Object newValue) {
		// Events for any other key are dropped, and neither the maps nor the listeners are
		// touched.
		if (!key.equals(getKey())) {
			return;
		}
		previousValues.put(appId, values.get(appId));
		values.put(appId, newValue);
		// Listeners are told that the value was applied in the first fetch only when the event is
		// KVP_LOADED.
		notifyListeners(appId, key, newValue, evt == AppConfigDispatcher.ConfigEvent.KVP_LOADED);
	}

	SettingKey getKey() {
		return key;
	}

	/**
	 * Returns a read-only view that is backed by the live map, so later events show through it.
	 */
	Map<String, Object> getValues() {
		return Collections.unmodifiableMap(values);
	}

	/**
	 * For example, an item that is enabled with default "false" returns "false" for a null value
	 * and "true" for "true". A disabled item returns null in every case.
	 */
	public Object resolveValue(Object value) {
		if (!enabled) {
			return null;
		}
		if (value == null) {
			return defaultValue;
		}
		return value;
	}

	boolean hasValue(String packageName) {
		// A stored null counts the same as having no entry at all.
		return values.get(packageName) != null;
	}

	boolean isUserEditable() {
		return userEditable;
	}

	boolean isEnabled() {
		return enabled;
	}
}
