/*
 * Background service that receives intents wrapped under EXTRA_INTENT, hands them to a private
 * HandlerThread, and acts on the inner action. Actions cover time changes, boot, screen off,
 * check-in scheduling, feature enabling, and refreshing the login status notification. A static
 * autoLoginDone flag records whether the key is unlocked. Check-in requests made before that are
 * held in a BroadcastIntentQueue and dispatched the first time setLoggedIn runs. If the MDM status
 * isn't SUCCESS at creation, the service stops without a handler, so later start commands are
 * dropped.
 */
package com.valmelix.locksmith;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;

import com.valmelix.locksmith.storage.StorageException;
import com.valmelix.locksmith.storage.TimaKeyException;
import com.valmelix.locksmith.login.password.PasswordPrefs;
import com.valmelix.locksmith.login.password.PasswordSettings;
import com.valmelix.locksmith.ui.NotificationHelper;
import com.valmelix.locksmith.util.IntentCompatKt;
import com.valmelix.locksmith.util.PackageUtils;
import com.valmelix.locksmith.util.Util;
import com.valmelix.logger.LogHelper;
import com.valmelix.mdm.appconfig.AppConfigHelper;

public class CoreService extends Service {

    private Looper looper;
    private Handler handler;

    private BroadcastReceiver screenOffReceiver;
    private PendingIntent logOutIntent;
    private PendingIntent activityIntent;
    private PendingIntent checkinIntent;
    private BroadcastIntentQueue checkinManager;
    /**
     * Static, so it is shared by every instance of the service. setLoggedIn sets it, markLoggedOut
     * clears it, and scheduleCheckin reads it to decide whether to queue.
     */
    private static boolean autoLoginDone = false;

    private NotificationHelper notificationHelper;
    private static final NotificationHelper.NotificationId loginStatusNotificationId =
            NotificationHelper.NotificationId.LOGIN_STATUS_NOTIFICATION_ID;

    /**
     * Login states shown in the notification; lastState keeps the last one shown so an unchanged
     * state isn't posted again.
     */
    enum ServiceState {
        LOGGED_IN,
        YESKEY,
        NOKEY,
        NONE
    };

    private ServiceState lastState;


    /**
     * Attempts an unlock only when password complexity is off and a random password exists, using
     * the generated password. A failed attempt logs out; a success calls setLoggedIn(false), which
     * marks the key available without starting the login service. Returns false without changing
     * state when the conditions don't hold.
     */
    private boolean tryAutoLogin() {
        PasswordSettings settings = PasswordSettings.getInstance();
        boolean isLoggedIn = false;
        if (!settings.isComplexityEnabled() && PasswordKeyManager.hasPasswordRandom()) {
            // Login is bypassed: unlock automatically with the generated password.
            try {
                char[] androidIdPassword = PasswordKeyManager.getAndroidIdPassword();
                isLoggedIn = PasswordKeyManager.completeLoginWithPassword(LockSmithWrapper.getAppContext(), androidIdPassword, PasswordSettings.ComplexityRule.ALPHANUMERIC.getValue());
            } catch (StorageException e) {
                LogHelper.discard("CoreService", "Failed to retrieve generated password.");
                e.printStackTrace();
            } catch (TimaKeyException e) {
                LogHelper.discard("CoreService", "TIMAKeyException in CoreService.");
                e.printStackTrace();
            }
            if (!isLoggedIn) {
                LogHelper.error("CoreService", "Failed auto-login attempt in CoreService. Logging out.");
                PasswordKeyManager.logout(true);
            } else {
                setLoggedIn(false);
            }
        }
        return isLoggedIn;
    }

    public static void sendMiClientCheck() {
        sendIntent(new Intent("check_mi_client_reg"));
    }

    public static void sendFeaturesUpdate() {
        sendIntent(new Intent("valmelix.enable_disable_features"));
    }

    private void logOutIfNotLoggedIn() {
        logOutIfAutoLoginFails();
    }

    /**
     * Unwraps the intent put under EXTRA_INTENT by sendToService, and ignores it if the action is
     * null. Actions not listed here, such as "valmelix.log_out", fall to the default and refresh
     * the notification.
     */
    private void handleIntent(Intent userServiceIntentData) {
        Intent androidIntent = userServiceIntentData.getParcelableExtra(Intent.EXTRA_INTENT);
        String action = androidIntent.getAction();
        LogHelper.discard("CoreService", "CoreService : Received action : " + action);
        if (action == null) {
            return;
        }
        switch (action) {
            case Intent.ACTION_TIME_CHANGED:
            case Intent.ACTION_TIMEZONE_CHANGED:
                LockSmithApplication.recalculateTimestampsNow(this);
                break;
            case Intent.ACTION_BOOT_COMPLETED:
                // The last failed attempt is touched before the boot-time auto-login is tried.
                PasswordPrefs.touchLastFailedAttempt();
                tryAutoLogin();
                break;
            case Intent.ACTION_SCREEN_OFF:
                onScreenOff();
                break;
            case "check_mi_client_reg":
                LockSmithApplication.clearRetryCount(this);
                break;
            case "check_divide_config":
                AppConfigHelper.saveLicenseTracking(this);
                break;
            case "valmelix.alarm.log_out":
                logOutIfNotLoggedIn();
                break;
            case "valmelix.appconnect_checkin":
                scheduleCheckin();
                break;
            case "valmelix.enable_disable_features":
                enableExternalActivities();
                break;
            default:
                updateNotification();
                break;
        }
    }

    /**
     * Screen-off triggers auto-login or logout only when sequence checking is enabled.
     */
    private void onScreenOff() {
        if (PasswordSettings.getInstance().isSequenceCheckEnabled()) {
            logOutIfAutoLoginFails();
        }
    }

    /**
     * Before login, the action is queued so setLoggedIn can replay it later. After login, an
     * interval of -1 turns check-ins off. Otherwise it checks in and sets a single wakeup alarm at
     * now plus the interval; for example, 3600000 ms fires one elapsed-realtime hour later and
     * broadcasts the same action.
     */
    private void scheduleCheckin() {
        if (!autoLoginDone) {
            checkinManager.enqueue("valmelix.appconnect_checkin");
            return;
        }
        // Once logged in, schedule the next check-in alarm
        long checkinInterval = LocksmithPreferences.getSetupPolicy(CoreService.this).getAuthIntervalMs();
        if (checkinInterval == -1) {
            return;
        }
        MiClientConnector.checkIn();
        long nextCheckin = SystemClock.elapsedRealtime() + checkinInterval;
        // The pending intent is built once and reused, and cancelling before set leaves at most
        // one check-in alarm pending.
        if (checkinIntent == null) {
            Intent checkinBroadcast = new Intent("valmelix.appconnect_checkin");
            checkinIntent = PendingIntent.getBroadcast(LockSmithWrapper.getAppContext(), 0, checkinBroadcast, PendingIntent.FLAG_UPDATE_CURRENT);
        }
        AlarmManager alarmManager = (AlarmManager) LockSmithWrapper.getAppContext().getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(checkinIntent);
        alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, nextCheckin, checkinIntent);
    }

    /**
     * Logs out whenever tryAutoLogin returns false, including when auto-login doesn't apply at
     * all.
     */
    private void logOutIfAutoLoginFails() {
        boolean loginSucceeded = tryAutoLogin();
        if (!loginSucceeded) {
            PasswordKeyManager.logout(true);
        }
    }

    /**
     * Only the first call after a logout notifies key availability and replays queued check-ins.
     * Passing true starts the login service on every call.
     */
    private void setLoggedIn(boolean isLogin) {
        if (!autoLoginDone) {
            LockSmithWrapper.notifyKeyAvailable();
            checkinManager.dispatchQueued();
        }
        autoLoginDone = true;

        if (isLogin) {
            Util.startLogInService(this, false);
        }
    }

    /**
     * Clearing the flag makes the next setLoggedIn notify and replay the queue again.
     */
    private void markLoggedOut() {
        autoLoginDone = false;
    }

    /**
     * The real intent travels as the EXTRA_INTENT extra of an explicit intent to this service.
     */
    public static void sendToService(Context context, Intent intent) {
        Intent serviceIntent = new Intent(context, CoreService.class);
        serviceIntent.putExtra(Intent.EXTRA_INTENT, intent);
        IntentCompatKt.startServiceCompat(context, serviceIntent);
    }

    public static void sendIntent(Intent androidIntent) {
        sendToService(LockSmithWrapper.appContext, androidIntent);
    }

    public static void sendLogOut() {
        sendIntent(new Intent("valmelix.log_out"));
    }

    /**
     * Registered at most once; onDestroy unregisters it and clears the field.
     */
    private void registerScreenOffReceiver() {
        if (screenOffReceiver == null) {
            screenOffReceiver = new GZBroadcastReceiver();
            IntentFilter screenOffFilter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
            registerReceiver(screenOffReceiver, screenOffFilter);
        }
    }

    /**
     * On Oreo and newer, the service goes foreground before the MDM status check that may stop it.
     */
    @Override
    public void onCreate() {
        notificationHelper = NotificationHelper.getInstance();
        if (IntentCompatKt.isOreoOrNewer()) {
            startForeground(loginStatusNotificationId.getId(), notificationHelper.buildNotification(loginStatusNotificationId));
        }
        Util.MdmStatus mdmStatus = Util.getMdmStatus(this);
        if (mdmStatus != Util.MdmStatus.SUCCESS) {
            stopSelf();
            return;
        }
        HandlerThread thread = new HandlerThread("Our CoreService");
        thread.start();
        looper = thread.getLooper();
        handler = new Handler(looper) {
            @Override
            public void handleMessage(Message msg) {
                // 120 matches the message code used in onStartCommand; other codes are ignored.
                if (msg.what == 120)
                    CoreService.this.handleIntent((Intent)msg.obj);
            }
        };
        checkinManager = new BroadcastIntentQueue(getApplicationContext());
        // This logout action has no case of its own, so it reaches the default branch and posts
        // the first status notification.
        sendLogOut();
        registerScreenOffReceiver();
    }

    /**
     * Synchronized. When there is no password key, or a random password is in use, it shows a
     * generic running notification on Oreo and newer and returns. Otherwise the state comes from
     * GlobalKeyHolder, and setLoggedIn or markLoggedOut runs on every call, even when the state
     * hasn't changed.
     */
    private synchronized void updateNotification() {
        int iconId;
        int messageId;

        if (!PasswordKeyManager.hasPasswordKey() ||  PasswordKeyManager.hasPasswordRandom()) {
            lastState = ServiceState.NONE;
            notificationHelper.cancel(loginStatusNotificationId);
            if (IntentCompatKt.isOreoOrNewer()) {
                notificationHelper.showNotification(R.drawable.ic_notification_icon, R.string.notification_locksmith_is_running, null, false, loginStatusNotificationId);
            }
            return;
        }
        ServiceState currentState;
        if (GlobalKeyHolder.INSTANCE.isUnlocked()) {
            currentState = ServiceState.LOGGED_IN;
            iconId = R.drawable.openlock;
            messageId = R.string.notification_logout_message;
            setLoggedIn(true);
        } else {
            if (GlobalKeyHolder.INSTANCE.hasKey()) {
                currentState = ServiceState.YESKEY;
                iconId = R.drawable.lock;
                messageId = R.string.notification_login_yeskey_message;
            } else {
                currentState = ServiceState.NOKEY;
                iconId = R.drawable.alert;
                messageId = R.string.notification_login_nokey_message;
            }
            markLoggedOut();
        }
        // Both pending intents are created lazily once. Tapping the notification logs out when
        // unlocked and opens Launcher otherwise.
        if (logOutIntent == null) {
            Intent serviceIntent = new Intent(this, LogOutService.class);
            logOutIntent = PendingIntent.getService(this, 0, serviceIntent, PendingIntent.FLAG_CANCEL_CURRENT);
        }
        if (activityIntent == null) {
            Intent activityIntent = new Intent(this, Launcher.class);
            activityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            this.activityIntent = PendingIntent.getActivity(this, 0, activityIntent, 0);
        }
        // An unchanged state skips reposting, but the NONE path above reposts every time.
        if (currentState == lastState)
            return;
        lastState = currentState;
        notificationHelper.showNotification(iconId, messageId, currentState == ServiceState.LOGGED_IN ? logOutIntent : activityIntent, false, loginStatusNotificationId);
    }

    public static void sendDivideConfigCheck() {
        sendIntent(new Intent("check_divide_config"));
    }

    private void enableExternalActivities() {
        PackageUtils.setComponentEnabled(this, Launcher.class, true);
        PackageUtils.setComponentEnabled(this, ExternalCameraActivity.class, true);
        PackageUtils.setComponentEnabled(this, ExternalGalleryActivity.class, true);
        PackageUtils.setComponentEnabled(this, ExternalMediaPlayerActivity.class, true);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (handler != null) {
            Message msg = handler.obtainMessage(120, flags, -1, intent);
            handler.sendMessage(msg);
        }
        return START_REDELIVER_INTENT;
    }

    @Override
    public void onDestroy() {
        // quit() drops any messages still pending on the worker thread.
        if (looper != null) {
            looper.quit();
        }
        if (screenOffReceiver != null) {
            unregisterReceiver(screenOffReceiver);
            screenOffReceiver = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
