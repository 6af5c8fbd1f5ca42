package com.valmelix.locksmith.util

import android.content.Context
import android.content.Intent
import android.os.Build

/** From Oreo on, a service started from the background must be started as a foreground service. */
fun startServiceCompat(context: Context, intent: Intent) {
    // startForegroundService requires the service to call startForeground shortly after it starts.
    if (isOreoOrNewer()) {
        context.startForegroundService(intent)
    } else {
        context.startService(intent)
    }
}

/**
 * Oreo is API level 26.
 */
fun isOreoOrNewer(): Boolean = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
