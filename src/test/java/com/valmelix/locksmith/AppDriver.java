package com.valmelix.locksmith;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import java.util.HashMap;
import java.util.Map;

/**
 * Drives the app as Android would: runs the services it starts (one instance each) and the loopers' queued work.
 */
public final class AppDriver {

    private static final Map<ComponentName, ServiceController<? extends Service>> services = new HashMap<>();

    private AppDriver() {
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Runs every started service and queued task until nothing is left; delayed tasks wait. */
    @SuppressWarnings("unchecked")
    public static void run() {
        for (int round = 0; round < 50; round++) {
            idleLoopers();
            Intent intent = shadowOf(app()).getNextStartedService();
            if (intent == null) {
                idleLoopers();
                return;
            }
            ComponentName name = intent.getComponent();
            if (name == null) {
                continue; // another app's service, addressed by package and action
            }
            ServiceController<? extends Service> controller = services.get(name);
            if (controller == null) {
                try {
                    controller = Robolectric.buildService((Class<? extends Service>) Class.forName(name.getClassName()), intent).create();
                } catch (ClassNotFoundException e) {
                    continue; // another app's service
                }
                services.put(name, controller);
            }
            controller.withIntent(intent).startCommand(0, 1);
        }
    }

    private static void idleLoopers() {
        for (int i = 0; i < 3; i++) {
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                shadowOf(looper).idle();
            }
        }
    }

    /** The service instance that run() created for the class, or null. */
    public static <T extends Service> T service(Class<T> cls) {
        ServiceController<? extends Service> controller = services.get(new ComponentName(app(), cls));
        return controller == null ? null : cls.cast(controller.get());
    }

    /** The text of the notification posted under the id, or null. */
    public static String notificationText(int id) {
        NotificationManager manager = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(manager).getNotification(id);
        return notification == null ? null : String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT));
    }
}
