/*
 * Wraps NotificationManager in one lazily created, process-wide instance built from the
 * application context. On Oreo and later the constructor first registers a low-importance channel,
 * and every notification is then built on it; earlier versions use the builder without a channel.
 * Each NotificationId carries a fixed integer, so showing under an id replaces that id's previous
 * notification, and cancel removes it.
 */
package com.valmelix.locksmith.ui;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;

import com.valmelix.locksmith.LockSmithWrapper;
import com.valmelix.locksmith.R;
import com.valmelix.locksmith.util.IntentCompatKt;

/**
 * Posts and cancels the app's notifications, one per NotificationId, on one channel.
 */
public final class NotificationHelper {

    private static final String CHANNEL_ID = "locksmith";

    /**
     * Created on the first getInstance call; the method is synchronized so that concurrent first
     * calls share one instance.
     */
    private static NotificationHelper instance;

    private final Context context;
    private final NotificationManager manager;

    public enum NotificationId {
        LOGIN_STATUS_NOTIFICATION_ID(1),
        APP_CONFIG_NOTIFICATION_ID(2),
        CREDENTIALS_NOTIFICATION_ID(3);

        private final int id;

        NotificationId(int id) {
            this.id = id;
        }

        public int getId() {
            return id;
        }
    }

    private NotificationHelper(Context context) {
        this.context = context;
        manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (IntentCompatKt.isOreoOrNewer()) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    context.getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
        }
    }

    public static synchronized NotificationHelper getInstance() {
        if (instance == null) {
            instance = new NotificationHelper(LockSmithWrapper.getAppContext());
        }
        return instance;
    }

    /** The notification a service shows while it runs in the foreground. */
    public Notification buildNotification(NotificationId id) {
        // Has no tap intent and passes autoCancel false, so the result is an ongoing notification
        // that stays until it is cancelled.
        return build(R.drawable.ic_notification_icon, R.string.notification_locksmith_is_running, null, false);
    }

    /** Shows the text under the id; a tap opens the intent, and with autoCancel removes the notification. */
    public void showNotification(int icon, int text, PendingIntent intent, boolean autoCancel, NotificationId id) {
        manager.notify(id.getId(), build(icon, text, intent, autoCancel));
    }

    public void cancel(NotificationId id) {
        manager.cancel(id.getId());
    }

    private Notification build(int icon, int text, PendingIntent intent, boolean autoCancel) {
        Notification.Builder builder = IntentCompatKt.isOreoOrNewer()
                ? new Notification.Builder(context, CHANNEL_ID) : new Notification.Builder(context);
        // Ongoing is the inverse of autoCancel: a notification that does not disappear when tapped
        // also cannot be swiped away by the user.
        return builder.setSmallIcon(icon)
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText(context.getString(text))
                .setContentIntent(intent)
                .setAutoCancel(autoCancel)
                .setOngoing(!autoCancel)
                .build();
    }
}
