package com.valmelix.locksmith;

import android.app.IntentService;
import android.content.Intent;

/**
 * Logs out when the "logged in" notification is tapped.
 */
public class LogOutService extends IntentService {

    public LogOutService() {
        super("LogOutService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        PasswordKeyManager.logout(false);
    }
}
