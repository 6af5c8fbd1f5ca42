/*
 * Turns stored config changes into per-setting events for registered listeners. onConfigAdded and
 * onConfigUpdated first cache the new config's Bundle under its package and type id, then
 * diffConfigs compares the old and new Bundles key by key and sends added, changed or removed
 * events. Listeners register for a package and a SettingKey, or with a null package to hear that
 * key for every package, and get the current values at once as KVP_LOADED. The bundle cache is
 * filled from the store lazily on first read, and the listener map, cache and counter are guarded
 * by the dispatcher's own lock.
 */
package com.valmelix.mdm.appconfig;

import android.content.Context;
import android.os.Bundle;

import com.valmelix.locksmith.AppConfigStore;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class AppConfigDispatcher implements ConfigListener {

    private final AppConfigStore store;

    /**
     * package -> setting key -> list of listeners
     */
    private Map<String, Map<SettingKey, List<KeyValueListener>>> listeners = new HashMap<String, Map<SettingKey, List<KeyValueListener>>>();
    /**
     * Set after the first loadAll even when it returned null, so the store is read at most once
     * per dispatcher.
     */
    private boolean loaded;
    /**
     * Counts notifyListeners calls, one for each event, not one for each listener reached.
     */
    private int notifyCount;

    /**
     * Keyed by package and type id. Values are never null, because a config with no parsable
     * bundle is cached as an empty Bundle.
     */
    private final HashMap<NameCodePair, Bundle> bundleCache = new HashMap<NameCodePair, Bundle>();

    private AppConfigDispatcher(AppConfigStore store) {
        this.store = store;
    }

    public interface KeyValueListener {
        void onEvent(ConfigEvent event, String pkg, SettingKey settingKey, Object oldValue, Object newValue);
    }

    public enum ConfigEvent {
        KVP_LOADED, KVP_ADDED, KVP_REMOVED, KVP_CHANGED
    }

    /**
     * Example: old {a=1, b=2} and new {a=1, b=3, c=4} give a KVP_ADDED for c and a KVP_CHANGED for
     * b (2 to 3), and nothing for a. Keys found only in the old bundle give KVP_REMOVED. An
     * unknown type id stops here without any event.
     */
    private void diffConfigs(AppConfig oldConfig, AppConfig newConfig) {
        Bundle oldBundle = oldConfig == null? null: oldConfig.getConfig();
        Bundle newBundle = newConfig.getConfig();
        Set<String> oldKeys = oldBundle == null? Collections.<String>emptySet(): oldBundle.keySet();
        Set<String> newKeys = newBundle == null? Collections.<String>emptySet(): newBundle.keySet();
        String pkg = newConfig.getPackageName();

        AppConfig.PolicyType type = AppConfig.PolicyType.fromCode(newConfig.getTypeId());
        if (type == null) return;

        for (String key : newKeys) {
            if (!oldKeys.contains(key)) {
                notifyAdded(pkg, SettingKey.of(type, key), newBundle.get(key));
            } else {
                Object oldValue = oldBundle.get(key);
                Object newValue = newBundle.get(key);
                boolean sameVal = oldValue == null? newValue == null: oldValue.equals(newValue);
                if (!sameVal) {
                    notifyChanged(pkg, SettingKey.of(type, key), oldValue, newValue);
                }
            }
        }

        for (String key: oldKeys) {
            if (!newKeys.contains(key)) {
                notifyRemoved(pkg, SettingKey.of(type, key));
            }
        }
    }

    public static AppConfigDispatcher create(AppConfigStore store) {
        return new AppConfigDispatcher(store);
    }

    private synchronized void loadCachedConfigs(Context context) {
        if (!loaded) {
            HashMap<NameCodePair, AppConfig> configs = store.loadAll(context);
            if (configs != null) {
                for (Map.Entry<NameCodePair, AppConfig> e : configs.entrySet()) {
                    cacheConfig(e.getValue());
                }
            }
            loaded = true;
        }
    }

    /**
     * Creates and stores empty entries on lookup, so even notifying a key nobody listens to leaves
     * an empty list behind. It returns the live list, not a copy. The null package is the
     * HashMap's null key, which holds the generic listeners.
     */
    private synchronized List<KeyValueListener> listenersFor(String pkg, SettingKey key) {
        Map<SettingKey, List<KeyValueListener>> map = listeners.get(pkg);
        if (map == null) {
            map = new HashMap<SettingKey, List<KeyValueListener>>();
            listeners.put(pkg, map);
        }

        List<KeyValueListener> list = map.get(key);
        if (list == null) {
            list = new ArrayList<KeyValueListener>();
            map.put(key, list);
        }

        return list;
    }

    private synchronized Bundle loadBundle(Context context, NameCodePair key) {
        loadCachedConfigs(context);
        return bundleCache.get(key);
    }

    private void notifyAdded(String pkg, SettingKey key, Object newValue) {
        notifyListeners(ConfigEvent.KVP_ADDED, pkg, key, null, newValue);
    }

    private void notifyChanged(String pkg, SettingKey key, Object oldValue, Object newValue) {
        notifyListeners(ConfigEvent.KVP_CHANGED, pkg, key, oldValue, newValue);
    }

    /**
     * Package-specific listeners run first, then the generic ones. When pkg is null the first list
     * already is the generic one, so the second pass is skipped to avoid delivering twice.
     * Callbacks run while the dispatcher lock is held.
     */
    private synchronized void notifyListeners(ConfigEvent event, String pkg, SettingKey key, Object oldValue, Object newValue) {
        notifyCount++;

        List<KeyValueListener> specific = listenersFor(pkg, key);
        dispatchEvent(event, pkg, key, oldValue, newValue, specific);

        if (pkg != null) {
            List<KeyValueListener> generic = listenersFor(null, key);
            dispatchEvent(event, pkg, key, oldValue, newValue, generic);
        }
    }

    private void dispatchEvent(ConfigEvent event, String pkg, SettingKey key, Object oldValue, Object newValue, List<KeyValueListener> listeners) {
        for (KeyValueListener l : listeners) {
            l.onEvent(event, pkg, key, oldValue, newValue);
        }
    }

    /**
     * Keeps only cached entries whose type code matches the key's policy type, whose package is
     * not null and whose bundle contains the key. deliverTo then reads the value again through
     * readValue.
     */
    private void deliverToAllPackages(Context context, SettingKey key, KeyValueListener listener) {
        loadCachedConfigs(context);
        for (Map.Entry<NameCodePair, Bundle> e: bundleCache.entrySet()) {
            if (e.getKey().getCode() != key.getPolicyType().getCode()) {
                continue;
            }
            String pkg = e.getKey().getName();
            if (pkg == null) {
                continue;
            }
            if (!e.getValue().containsKey(key.getKey())) {
                continue;
            }
            deliverTo(context, pkg, key, listener);
        }
    }

    /**
     * A null package means every package that has the key. A missing or null value sends no event.
     */
    private void deliverTo(Context context, String pkg, SettingKey key, KeyValueListener listener) {
        if (pkg != null) {
            Object value = readValue(context, pkg, key);
            if (value != null) {
                listener.onEvent(ConfigEvent.KVP_LOADED, pkg, key, null, value);
            }
        } else {
            deliverToAllPackages(context, key, listener);
        }
    }


    private void notifyRemoved(String pkg, SettingKey key) {
        notifyListeners(ConfigEvent.KVP_REMOVED, pkg, key, null, null);
    }

    /**
     * Goes through loadBundle, so the first read of any package loads the whole store into the
     * cache.
     */
    private Object readValue(Context context, String pkg, SettingKey key) {
        if (pkg == null) return null;
        Bundle bundle = loadBundle(context, new NameCodePair(pkg, key.getPolicyType().getCode()));
        return bundle == null ? null : bundle.get(key.getKey());
    }

    /**
     * Replaces any earlier bundle for the same key. A null config or unparsable bytes store an
     * empty Bundle.
     */
    private synchronized Bundle cacheBundle(NameCodePair key, AppConfig config) {
        Bundle bundle = config == null ? null : config.getConfig();
        if (bundle == null) {
            bundle = new Bundle();
        }
        bundleCache.put(key, bundle);
        return bundle;
    }

    private void cacheConfig(AppConfig config) {
        if (config == null) return;
        cacheBundle(new NameCodePair(config.getPackageName(), config.getTypeId()), config);
    }

    /**
     * The cache is updated before diffing, so the new bundle is already cached when listeners
     * receive events.
     */
    @Override
    public void onConfigUpdated(AppConfig oldConfig, AppConfig newConfig) {
        cacheConfig(newConfig);
        diffConfigs(oldConfig, newConfig);
    }

    @Override
    public void onConfigAdded(AppConfig newConfig) {
        cacheConfig(newConfig);
        diffConfigs(null, newConfig);
    }

    /**
     * The counter is guarded by the same lock as the increment in notifyListeners.
     */
    public synchronized void resetNotifyCount() {
        notifyCount = 0;
    }

    public synchronized int getNotifyCount() {
        return notifyCount;
    }

    /**
     * Registers first and then sends current values, all under the dispatcher lock, so a
     * concurrent update cannot slip in between.
     */
    public synchronized void addListener(Context context, String pkg, SettingKey key, KeyValueListener listener) {
        List<KeyValueListener> list = listenersFor(pkg, key);
        list.add(listener);
        deliverTo(context, pkg, key, listener);
    }
}
