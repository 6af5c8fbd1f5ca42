/*
 * Stores the user's fingerprint setup choice as the SetupOption constant's name in the private
 * "fingerprint_sp" preferences of the application context.
 */
package com.valmelix.locksmith.login.biometric.fingerprint;

import android.content.Context;
import android.content.SharedPreferences;

import com.valmelix.locksmith.LockSmithWrapper;

public final class FingerprintPrefs {

    private static SharedPreferences getPrefs() {
        return LockSmithWrapper.getAppContext().getSharedPreferences("fingerprint_sp",
                Context.MODE_PRIVATE);
    }

    public static FingerprintUtils.SetupOption getSetupOption() {
        // Returns UNKNOWN when nothing is stored yet; a stored value must be a SetupOption name or
        // valueOf throws.
        return FingerprintUtils.SetupOption.valueOf(getPrefs().getString("fingerprint_setup_user_option", FingerprintUtils.SetupOption.UNKNOWN.toString()));
    }

    public static void setSetupOption(FingerprintUtils.SetupOption setupOption) {
        final SharedPreferences.Editor editor = getPrefs().edit();
        editor.putString("fingerprint_setup_user_option", setupOption.toString());
        // commit writes synchronously, so the choice is saved before the method returns.
        editor.commit();
    }

    static {
        initialize();
    }

    private static void initialize(){}
}
