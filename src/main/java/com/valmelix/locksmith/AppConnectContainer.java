package com.valmelix.locksmith;

import android.content.Context;
import android.content.Intent;

import com.valmelix.logger.LogHelper;
import com.valmelix.locksmith.login.passcode.policy.PasscodePolicy;
import com.valmelix.locksmith.login.password.userinterface.EnterPasswordActivity;
import com.valmelix.locksmith.login.password.userinterface.ForgotPasswordToNoPasswordTransitionAlert;
import com.valmelix.locksmith.security.TIMAKeyException;
import com.valmelix.locksmith.util.PackageUtils;

import java.util.HashMap;
import java.util.Map;

public class AppConnectContainer implements ContainerGate, SessionListener {

    private static AppConnectContainer instance;
    private Context context;

    protected AppConnectContainer(Context context) {
        this.context = context;

        LockSmithCore.setContainer(this);

        CoreService.ensureStarted();
    }

    public static synchronized AppConnectContainer getInstance(Context context) {
        if (instance == null) {
            instance = new AppConnectContainer(context);

        }
        return instance;
    }

    @Override
    public boolean blockContainer(String key) {
        LogHelper.warn("LockSmith", "Blocking container access: " + key);

        LockSmithCore.closeSession();
        LockSmithCore.shutdownSession();

        LockSmithCore.setBlocked(true);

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
        LockSmithCore.waitUntilReady();

        return true;
    }

    @Override
    public Map<String, String> getContainerKeys() {
        Map<String, String> result = new HashMap<String, String>();

        for (String packageName : PackageUtils.listTrustedPackages(getContext())) {
            result.put(packageName, null);
        }

        return result;
    }

    @Override
    public boolean resumeLock() {
        LockSmithCore.lock(true, true);
        return true;
    }

    @Override
    public boolean unlock() {
        boolean forgotPasswordPending = LockSmithCore.isForgotPasswordPending();
        LockSmithCore.closeSession();
        if (PasscodePolicy.getInstance().isPasscodeRequired()) {
            LockSmithCore.lock(true, true);
            Intent intent = new Intent(getContext(), EnterPasswordActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getContext().startActivity(intent);
            return true;
        }

        LogHelper.d("AppConnectContainer", "Passcode not required. Enabling access in unlock");
        try {
            LogHelper.d("AppConnectContainer", "Regenerating a new passcode on unlock");
            if (forgotPasswordPending) {
                Intent intent = new Intent(getContext(), ForgotPasswordToNoPasswordTransitionAlert.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                getContext().startActivity(intent);
            }
            char[] passcode = LockSmithCore.generatePasscode();
            LockSmithCore.setPasscode(getContext(), passcode, PasscodePolicy.PasscodeType.UNKNOWN.getCode(), false);
            return true;
        } catch (TIMAKeyException e) {
            LogHelper.error("AppConnectContainer", "TIMAKeyException in unlock");
        }
        return false;
    }

    @Override
    public boolean needsUnlock() {
        if (LockSmithCore.isLocked()) {
            return true;
        }
        if (LockSmithCore.isProtectionEnabled()) {
            if (LockSmithCore.isPasscodeSet()) {
                return LockSmithCore.isForgotPasswordPending();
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

    public Context getContext() {
        return this.context;
    }
}
