/*
 * Stores broadcast actions in a private preferences file and later replays them through a handler
 * on the main thread. enqueue adds each action once to a semicolon-joined string, and
 * dispatchQueued sends a fixed action at once, then each stored action one second apart, then
 * clears the store. Both methods lock the instance, so their read-modify-write steps cannot
 * interleave.
 */
package com.valmelix.locksmith

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Handler
import android.os.Looper
import android.os.Message
import androidx.annotation.VisibleForTesting
import com.valmelix.locksmith.util.BroadcastUtil
import com.valmelix.logger.LogHelper

class BroadcastIntentQueue(val context: Context) {
    private val prefs: SharedPreferences = context.getSharedPreferences("service_config", Context.MODE_PRIVATE)
    private val handler = BroadcastHandler()

    // message 121 carries the action of a broadcast to send
    private inner class BroadcastHandler : Handler(Looper.getMainLooper()){
        override fun handleMessage(msg: Message) {
            if (msg.what == 121){

                (msg.obj as String).let {
                    LogHelper.info("BroadcastIntentsCache", "Send broadcast $it")
                    BroadcastUtil.sendBroadcast(context, Intent(it))
                }
            }

        }
    }

    @Synchronized
    fun enqueue(newAction: String) {
        val curList = getQueuedIntents().toMutableList()
        // Duplicates are dropped, so an action enqueued twice is sent only once.
        if (!curList.contains(newAction))
            curList.add(newAction)
        val newValue = curList.joinToString(separator = ";")
        prefs.edit().putString("queued_intents", newValue).apply()
    }

    @VisibleForTesting
    fun getQueuedIntents(): List<String> = prefs.getString("queued_intents", null)?.split(";") ?: emptyList()

    @Synchronized
    fun dispatchQueued() {
        getQueuedIntents().also{
            // Posted with no delay, so it goes out before any queued action.
            val message = handler.obtainMessage(121, "valmelix.android.intent.action.BOOT_COMPLETED")
            handler.sendMessage(message)
            it.forEachIndexed{ index, action ->
                val message = handler.obtainMessage(121, action)
                // Index 0 waits 1000 ms and index 2 waits 3000 ms, which keeps the stored order.
                handler.sendMessageDelayed(message, (index + 1) * 1000L)
            }
        }
        // Cleared right after posting, because the messages already sit in the handler; a later
        // enqueue starts a new list.
        prefs.edit().remove("queued_intents").apply()
    }
}
