/*
 * Static helpers for fingerprint login: device checks through KeyguardManager and
 * FingerprintManagerCompat, the saved setup choice through FingerprintPrefs, and the chosen login
 * mode through PasswordSettings and PasswordPolicyDigest. Nothing is cached; each call asks the
 * system or storage again.
 */
package com.valmelix.locksmith.login.biometric.fingerprint;

import android.annotation.TargetApi;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;

import androidx.annotation.NonNull;
import androidx.core.hardware.fingerprint.FingerprintManagerCompat;

import com.valmelix.locksmith.login.password.PasswordPolicyDigest;
import com.valmelix.locksmith.login.password.PasswordSettings;

public final class FingerprintUtils {

    @TargetApi(16)
    public static boolean isDeviceSecure(@NonNull Context context) {
        final KeyguardManager keyguardManager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        return keyguardManager.isKeyguardSecure();
    }

    public static boolean hasEnrolled(@NonNull Context context) {
        final FingerprintManagerCompat fingerprintManagerCompat = FingerprintManagerCompat.from(context);
        return fingerprintManagerCompat.hasEnrolledFingerprints();
    }

    public static boolean isHardwareSupported(@NonNull Context context) {
        final FingerprintManagerCompat fingerprintManagerCompat = FingerprintManagerCompat.from(context);
        return fingerprintManagerCompat.isHardwareDetected();
    }

    public static boolean isFingerprintEnabled() {
        // Only YES counts as enabled; UNKNOWN, NO and LATER all give false.
        return FingerprintPrefs.getSetupOption() == SetupOption.YES;
    }

    public static void declineSetup() {
        FingerprintPrefs.setSetupOption(SetupOption.NO);
    }

    public static void openSecuritySettings(@NonNull Context context) {
        context.startActivity(new Intent(Settings.ACTION_SECURITY_SETTINGS));
    }

    /**
     * Reads the mode from the current PasswordSettings, whereas isFingerprintInUse reads the
     * mechanism of the digest stored in preferences, so the two consult different sources.
     */
    public static boolean isFingerprintSelected()
    {
        PasswordSettings settings = PasswordSettings.getInstance();
        return settings.getMode() == PasswordSettings.PasswordMode.FINGERPRINT;
    }

    public static boolean isFingerprintInUse()
    {
        PasswordPolicyDigest policy = PasswordPolicyDigest.fromPreferences();
        return policy.getAuthenticationMechanism() == PasswordSettings.PasswordMode.FINGERPRINT;
    }

    /**
     * The int passed to each constant is not kept; FingerprintPrefs persists the constant's name
     * instead.
     */
    public static enum SetupOption
    {
        UNKNOWN(-1),
        YES(0),
        NO(1),
        LATER(2);
        private SetupOption(int v) {
        }
    }
}
