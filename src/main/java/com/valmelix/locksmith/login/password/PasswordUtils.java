/*
 * Compares the policy digest saved in preferences with one built from the current policy, and
 * clears password arrays.
 */
package com.valmelix.locksmith.login.password;

import java.util.Arrays;

public final class PasswordUtils {

    public static boolean isCredentialChanged()
    {
        PasswordPolicyDigest lastUsed = PasswordPolicyDigest.fromPreferences();
        PasswordPolicyDigest current = new PasswordPolicyDigest(PasswordPolicyDigest.Source.CURRENT);
        // Only the authentication mechanism is compared here; isCredentialMismatch compares the
        // whole digest with isSameAs.
        return current.getAuthenticationMechanism() != lastUsed.getAuthenticationMechanism();
    }

    public static boolean isCredentialMismatch()
    {
        PasswordPolicyDigest digest = PasswordPolicyDigest.fromPreferences();
        return !digest.isSameAs(new PasswordPolicyDigest(PasswordPolicyDigest.Source.CURRENT));
    }

    public static void wipe(char[] chars)
    {
        // Overwrites every character with zero in place; a null array throws NullPointerException.
        Arrays.fill(chars, (char) 0);
    }
}
