/*
 * Operations PasswordPolicy needs from a password history: ages in days, reuse checks and
 * recording a new password.
 */
package com.valmelix.locksmith.login.password;

import android.content.Context;

public interface PasswordHistoryStore {


    int getLatestPasswordAgeInDays(Context context);

    int getPasswordAgeInDays(Context context, char[] password);

    boolean hasHistoryConflict(Context context, char[] password, char[] unwrappingPassword);

    boolean addToHistory(Context context, char[] password);
}
