package com.valmelix.locksmith;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;

import com.elrero.MdmClient;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Drives the app as Android would: runs the services it starts (one instance each) and the loopers' queued work.
 */
public final class AppDriver {

    private static final Map<ComponentName, ServiceController<? extends Service>> services = new HashMap<>();

    /** Service intents that run() passed to other apps by package (e.g. configs to wrapped apps), in order. */
    public static final List<Intent> otherAppStarts = new ArrayList<>();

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
                otherAppStarts.add(intent);
                continue;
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

    /** Queries LockSmithDMProvider's path as the MDM client does (its package and uid as the caller). */
    public static Cursor fromMdmClient(String path, String... args) {
        Uri uri = Uri.parse("content://com.valmelix.locksmith.dmprovider/" + path);
        ContentProviderClient client = app().getContentResolver().acquireContentProviderClient(uri);
        ContentProvider provider = client.getLocalContentProvider();
        shadowOf(provider).setCallingPackage(MdmClient.PACKAGE);
        ShadowBinder.setCallingUid(MdmClient.UID);
        try {
            return app().getContentResolver().query(uri, args, null, null, null);
        } finally {
            ShadowBinder.reset();
            shadowOf(provider).setCallingPackage(null);
            client.close();
        }
    }

    /** The MDM client sends an AppConnect policy with the parms (name, value, name, value...). */
    public static void sendPolicy(String... parms) {
        StringBuilder xml = new StringBuilder("<wap-provisioningdoc><characteristic type=\"AppConnectPolicy\">");
        for (int i = 0; i < parms.length; i += 2) {
            xml.append("<parm name=\"").append(parms[i]).append("\" value=\"").append(parms[i + 1]).append("\"/>");
        }
        fromMdmClient("set_password_policy", xml.append("</characteristic></wap-provisioningdoc>").toString()).close();
        run();
    }

    /** The alarm set for a PendingIntent with the action, or null. */
    public static ShadowAlarmManager.ScheduledAlarm alarm(String action) {
        AlarmManager manager = (AlarmManager) app().getSystemService(Context.ALARM_SERVICE);
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(manager).getScheduledAlarms()) {
            if (action.equals(shadowOf(alarm.operation).getSavedIntent().getAction())) {
                return alarm;
            }
        }
        return null;
    }
}
