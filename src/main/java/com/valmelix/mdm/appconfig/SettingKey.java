/*
 * Names one setting by policy type plus bundle key and serves as the map key for dispatcher
 * listeners. equals needs the exact class, the same enum constant and an equal key string.
 * hashCode combines the same two fields through Arrays.hashCode, so equal keys hash alike.
 */
package com.valmelix.mdm.appconfig;

import java.util.Arrays;

final class SettingKey {
    private final AppConfig.PolicyType policyType;
    private final String key;

    static SettingKey of(AppConfig.PolicyType policyType, String key) {
        return new SettingKey(policyType, key);
    }

    static SettingKey appConfigKey(String key) {
        return of(AppConfig.PolicyType.APP_CONFIG_POLICY, key);
    }

    private static int hashOf(Object... objects) {
        return Arrays.hashCode(objects);
    }

    private SettingKey(AppConfig.PolicyType policyType, String key) {
        this.policyType = policyType;
        this.key = key;
    }

    public String getKey() {
        return key;
    }

    public AppConfig.PolicyType getPolicyType() {
        return policyType;
    }

    @Override
    public boolean equals(Object o) {
        boolean eq = false;
        // The exact-class check means a subclass instance is never equal to a SettingKey.
        if (o != null && (o.getClass().equals(SettingKey.class))) {
            SettingKey k = (SettingKey) o;
            eq = this.policyType == k.policyType && this.key.equals(k.key);
        }
        return eq;
    }

    @Override
    public int hashCode() {
        return hashOf(policyType, key);
    }

    @Override
    public String toString() {
        return policyType.toString() + ":" + key;
    }
}
