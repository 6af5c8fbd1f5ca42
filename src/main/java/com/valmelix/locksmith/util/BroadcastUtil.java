package com.valmelix.locksmith.util;

import android.content.Context;
import android.content.Intent;

/**
 * Sends the app's broadcasts to the apps that hold the key permission.
 */
public final class BroadcastUtil {

    private BroadcastUtil() {
    }

    public static void sendBroadcast(Context context, Intent intent) {
        // Only receivers holding this permission get the broadcast; it is the permission
        // enforceAccessKey names.
        context.sendBroadcast(intent, "com.valmelix.locksmith.permission.ACCESS_KEY");
    }
}
