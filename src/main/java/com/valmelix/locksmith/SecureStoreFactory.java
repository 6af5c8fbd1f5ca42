package com.valmelix.locksmith;

import android.content.Context;
import android.content.SharedPreferences;

import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;

/**
 * Creates the SecureStore over the key stores of PasswordKeyManager and a preferences file for the whitelist.
 */
public final class SecureStoreFactory {

    private static final Charset UTF_8 = Charset.forName("UTF-8");

    private SecureStoreFactory() {
    }

    public static SecureStore create(Context context) {
        final SharedPreferences whitelist = context.getSharedPreferences("whitelist", Context.MODE_PRIVATE);
        return new SecureStore() {
            @Override
            public void put(String packageName, byte[] value) {
                whitelist.edit().putString(packageName, new String(value, UTF_8)).commit();
            }

            @Override
            public void remove(String packageName) {
                whitelist.edit().remove(packageName).commit();
            }

            @Override
            public Map<String, String> getWhitelist() {
                Map<String, String> result = new HashMap<String, String>();
                for (Map.Entry<String, ?> entry : whitelist.getAll().entrySet()) {
                    result.put(entry.getKey(), String.valueOf(entry.getValue()));
                }
                return result;
            }

            @Override
            public boolean isPackageAllowed(String packageName) {
                return whitelist.contains(packageName);
            }

            @Override
            public boolean hasPassword() {
                return PasswordKeyManager.hasPasswordKey();
            }

            @Override
            public boolean isUnlocked() {
                return GlobalKeyHolder.INSTANCE.isUnlocked();
            }

            @Override
            public boolean unlockResult() {
                return PasswordKeyManager.hasExtVspKey();
            }

            @Override
            public boolean wipe() {
                PasswordKeyManager.deleteAll();
                return whitelist.edit().clear().commit();
            }
        };
    }
}
