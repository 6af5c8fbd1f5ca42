package com.valmelix.locksmith;

import java.util.Map;

/**
 * The container's state as the MDM client sees it: the whitelist of apps, the password and the lock.
 */
public interface SecureStore {

    /** Adds an app to the whitelist, or replaces its value. */
    void put(String packageName, byte[] value);

    void remove(String packageName);

    /** The whitelisted apps and their values. */
    Map<String, String> getWhitelist();

    boolean isPackageAllowed(String packageName);

    boolean hasPassword();

    boolean isUnlocked();

    /** Whether the external key of the last unlock command is loaded. */
    boolean unlockResult();

    /** Deletes the keys, the password and the whitelist. */
    boolean wipe();
}
