/*
 * Singleton gate that grants or withholds container access by driving PasswordKeyManager to log
 * out, lock, unlock or block. Construction registers the instance as PasswordKeyManager's
 * listener, then sends a logout through CoreService, so a new instance starts logged out. When
 * notifyChanged reports a policy change, needsUnlock is checked and resumeLock logs out if the
 * session no longer qualifies. The blocked flag only feeds isReady.
 */
package com.valmelix.locksmith;

import android.content.Context;
import android.content.Intent;

import com.valmelix.logger.LogHelper;
import com.valmelix.locksmith.login.password.userinterface.EnterPasswordActivity;
import com.valmelix.locksmith.login.password.userinterface.ForgotPasswordToNoPasswordTransitionAlert;
import com.valmelix.locksmith.login.password.PasswordSettings;
import com.valmelix.locksmith.storage.TimaKeyException;
import com.valmelix.locksmith.util.PackageUtils;

import java.util.HashMap;
import java.util.Map;

public class AppConnectContainer implements ContainerGate, SessionListener {

    private static AppConnectContainer instance;
    private Context context;
    /**
     * Set to true only in blockContainer and not cleared anywhere in this class; isReady returns
     * its inverse.
     */
    private boolean blocked;

    protected AppConnectContainer(Context context) {
        this.context = context;

        PasswordKeyManager.setListener(this);

        CoreService.sendLogOut();
    }

    /**
     * Synchronized so concurrent first calls build one instance; on later calls the context
     * argument is ignored and the first context is kept.
     */
    public static synchronized AppConnectContainer getInstance(Context context) {
        if (instance == null) {
            instance = new AppConnectContainer(context);

        }
        return instance;
    }

    @Override
    public boolean blockContainer(String key) {
        LogHelper.warn("LockSmith", "Blocking container access: " + key);

        // The session key is cleared before the manager is shut down; the method reports false
        // whatever the key.
        PasswordKeyManager.clearSessionKey();
        PasswordKeyManager.shutdown();

        blocked = true;

        return false;
    }

    @Override
    public boolean allowContainerKey(String key, byte[] testKey) {
        return true;
    }

    @Override
    public boolean allowContainer(String key) {
        return true;
    }

    @Override
    public boolean isReady() {
        return !blocked;
    }

    @Override
    public Map<String, String> getContainerKeys() {
        Map<String, String> result = new HashMap<String, String>();

        // Each trusted package maps to null, so only the key set carries data; a name listed twice
        // yields one entry.
        for (String packageName : PackageUtils.listTrustedPackages(getContext())) {
            result.put(packageName, null);
        }

        return result;
    }

    @Override
    public boolean resumeLock() {
        PasswordKeyManager.doLogout(true, true);
        return true;
    }

    @Override
    public boolean unlock() {
        // Read before the session key is cleared, and used only to decide whether the transition
        // alert is shown.
        boolean forgotPasswordPending = PasswordKeyManager.isForgotPasscodeInProgress();
        PasswordKeyManager.clearSessionKey();
        // A container that exists is unlocked with its password (the unlock screen logs in with a generated one);
        // a new passcode is made only for a new container or with the MDM client's key after a forgotten passcode.
        if (PasswordSettings.getInstance().isComplexityEnabled()
                || (PasswordKeyManager.hasVerifyFile() && !PasswordKeyManager.hasExtVspKey())) {
            // Password path: log out and open the password screen; FLAG_ACTIVITY_NEW_TASK is
            // needed to start an activity from a non-activity context. True here means the screen
            // was started, not that access was granted.
            PasswordKeyManager.doLogout(true, true);
            Intent intent = new Intent(getContext(), EnterPasswordActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getContext().startActivity(intent);
            return true;
        }

        LogHelper.d("AppConnectContainer", "Passcode not required. Enabling access in unlock");
        try {
            LogHelper.d("AppConnectContainer", "Regenerating a new passcode on unlock");
            // Shown before the new passcode is made, only when a forgotten-passcode flow was in
            // progress on entry.
            if (forgotPasswordPending) {
                Intent intent = new Intent(getContext(), ForgotPasswordToNoPasswordTransitionAlert.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                getContext().startActivity(intent);
            }
            char[] passcode = PasswordKeyManager.createAndroidIdPassword();
            // With an external key the generated passcode enables access; otherwise it becomes a
            // new password. Both calls use the UNKNOWN complexity value.
            if (PasswordKeyManager.hasExtVspKey()) {
                PasswordKeyManager.enableAccess(getContext(), passcode, PasswordSettings.ComplexityRule.UNKNOWN.getValue(), false);
            } else {
                PasswordKeyManager.createPassword(getContext(), passcode, PasswordSettings.ComplexityRule.UNKNOWN.getValue(), false);
            }
            return true;
        } catch (TimaKeyException e) {
            LogHelper.error("AppConnectContainer", "TIMAKeyException in unlock");
        }
        return false;
    }

    @Override
    public boolean needsUnlock() {
        // Not unlocked always needs unlock; unlocked with complexity off needs none; with
        // complexity on, a missing password key needs unlock and an existing one needs it only
        // while a forgotten-passcode flow runs.
        if (!GlobalKeyHolder.INSTANCE.isUnlocked()) {
            return true;
        }
        if (PasswordSettings.getInstance().isComplexityEnabled()) {
            if (PasswordKeyManager.hasPasswordKey()) {
                return PasswordKeyManager.isForgotPasscodeInProgress();
            }
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void onPause() {
        // NOP
    }

    /** A policy changed: lock when the session no longer meets it. */
    @Override
    public void notifyChanged() {
        if (needsUnlock()) {
            resumeLock();
        }
    }

    public Context getContext() {
        return this.context;
    }
}
