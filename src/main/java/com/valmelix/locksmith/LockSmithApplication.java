/*
 * Runs at process start to install a crash handler and logging, then gates startup on whether
 * MiClientConnector reports the client as registered. While it is unregistered, each start counts
 * a retry in the "service_config" preferences, shows a toast at most about once a minute and kills
 * the process after two seconds. This repeats until 50 retries or ten minutes since the first
 * failure lead to retiring through LockSmithDMProvider. Once the client is registered, the
 * retry_cnt, time_first_fail and time_last_toast keys are reset to 0 and the remaining startup
 * tasks run.
 */
package com.valmelix.locksmith;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.widget.Toast;

import com.valmelix.locksmith.util.Util;
import com.valmelix.logger.CrashHandler;
import com.valmelix.logger.LogHelper;

public class LockSmithApplication extends Application
{

    /**
     * Set in onCreate from the registration check; false before that.
     */
    private boolean clientRegistered;

    public boolean isClientRegistered()
    {
        return clientRegistered;
    }

    /**
     * Resets the three retry keys only when a retry is pending and the client is now registered;
     * each key is committed separately.
     */
    public static void clearRetryCount(Context context)
    {
        // if client was successfully registered and client's retry count is greater than 0, then the client could have been retiring.  Clear out the retry.
        SharedPreferences sp = context.getSharedPreferences("service_config", Context.MODE_PRIVATE);
        int retryCnt = sp.getInt("retry_cnt", 0);
        if (retryCnt > 0 && MiClientConnector.isClientRegistered())
        {
            sp.edit().putInt("retry_cnt", 0).commit();
            sp.edit().putLong("time_first_fail", 0).commit();
            sp.edit().putLong("time_last_toast", 0).commit();
            LogHelper.discard("LockSmith", " checkMIClientReg. retryCnt: " + retryCnt + " .clearing shared prefs");
        }
    }

    public static void recalculateTimestampsNow(Context context)
    {
        long curTime = System.currentTimeMillis();
        recalculateTimestamps(context, curTime);
    }

    /*
     * Recalculates timestamp for first failure based on retry count.
     */
    private static void recalculateTimestamps(Context context, long curTime)
    {
        SharedPreferences sp = context.getSharedPreferences("service_config", Context.MODE_PRIVATE);
        int retryCnt = sp.getInt("retry_cnt", 0);
        if (retryCnt > 0)
        {
            // Integer division, e.g. retryCnt 10 gives 10/4 = 2 minutes, or 120000 ms, and counts
            // below 4 give 0.
            long timeElapsedSinceFirstAttempt = (retryCnt / 4) * 60000L;// retryCnt=4 means that 1 min has elapsed. 8=2min. 16=4 min
            long timeFirstFail = curTime - timeElapsedSinceFirstAttempt;
            sp.edit().putLong("time_first_fail", timeFirstFail).commit();
            // Setting the last toast a full minute back lets the next shouldRetire call show a
            // toast.
            sp.edit().putLong("time_last_toast", curTime - 60000).commit();
            LogHelper.discard("LockSmith", "recalculateTimeStampsRecorded.  retryCnt: " + retryCnt + " curTime: " + curTime);
        }
    }

    /**
     * Called on each unregistered start; returns true to retire, otherwise records one more retry.
     * Order matters: a count of 0 records the start time and toasts, then the limits of 50 retries
     * or 600000 ms are checked before the one-minute toast interval.
     */
    private boolean shouldRetire(SharedPreferences sp)
    {
        int retryCnt = sp.getInt("retry_cnt", 0);

        long curTime = System.currentTimeMillis();
        long timeFirstFail = sp.getLong("time_first_fail", 0);
        long timeLastToast = sp.getLong("time_last_toast", 0);
        long timeElapsedSinceFirstAttempt = curTime - timeFirstFail;
        long timeElapsedSinceLastToast = curTime - timeLastToast;
        // A negative elapsed time means the clock is now earlier than a stored timestamp;
        // rebuilding the timestamps from the retry count keeps the ten-minute and one-minute
        // checks meaningful. With a count of 0 nothing is rebuilt, and the first-failure branch
        // overwrites the start time instead.
        if (timeElapsedSinceFirstAttempt < 0 || timeElapsedSinceLastToast < 0)
        {
            LogHelper.discard("LockSmith", "shouldWeRetire.  Negative timeElapsed calculated");
            recalculateTimestamps(this, curTime);
            timeFirstFail = sp.getLong("time_first_fail", 0);
            timeLastToast = sp.getLong("time_last_toast", 0);
            timeElapsedSinceFirstAttempt = curTime - timeFirstFail;
            timeElapsedSinceLastToast = curTime - timeLastToast;
        }
        boolean showToast = false;

        if (retryCnt == 0)
        {
            sp.edit().putLong("time_first_fail", curTime).commit();
            showToast = true;
        }
        else if (retryCnt >= 50 || timeElapsedSinceFirstAttempt >= (10 * 60000))
        {
            LogHelper.discard("LockSmith",
                    "shouldWeRetire return true retryCnt: " + retryCnt + " curTime: " + curTime + " timeElapsedSinceFirstAttempt: " + timeElapsedSinceFirstAttempt
                            + " timeElapsedSinceLastToast: " + timeElapsedSinceLastToast);
            // Returns without incrementing the count, so the counters keep their values when
            // retiring.
            return true;
        }
        else if (timeElapsedSinceLastToast >= 60000)
        {
            showToast = true;
        }
        LogHelper
                .discard("LockSmith",
                        "shouldWeRetire retryCnt: " + retryCnt + " curTime: " + curTime + " timeElapsedSinceFirstAttempt: " + timeElapsedSinceFirstAttempt
                                + " timeElapsedSinceLastToast: " + timeElapsedSinceLastToast + " showToast: " + showToast);
        if (showToast)
        {
            Toast.makeText(getApplicationContext(), R.string.locksmith_cannot_contact_mi, Toast.LENGTH_LONG).show();
            sp.edit().putLong("time_last_toast", curTime).commit();
        }

        // Example: a start 30 s after the first, with retryCnt 2, is below 50 and under both time
        // limits, shows no toast, and leaves the count at 3.
        sp.edit().putInt("retry_cnt", ++retryCnt).commit();
        return false;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        LockSmithWrapper.init(getApplicationContext());
        // Wraps any existing default handler in a CrashHandler, skipping this when a CrashHandler
        // is already installed so that one is never wrapped in another.
        Thread.UncaughtExceptionHandler currentHandler = Thread.getDefaultUncaughtExceptionHandler();
        if (currentHandler != null)
        {
            LogHelper.discard("LockSmith", "Current handler=" + currentHandler.getClass());
        }
        if (!(currentHandler instanceof CrashHandler))
        {
            Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(currentHandler));
        }

        LogHelper.init(getApplicationContext());
        LogHelper.discard("LockSmith", "onCreate");
        SharedPreferences sp = getSharedPreferences("service_config", Context.MODE_PRIVATE);

        if (!MiClientConnector.isClientRegistered())
        {
            clientRegistered = false;
            if (shouldRetire(sp))
            {
                Toast.makeText(getApplicationContext(), R.string.locksmith_no_mi_so_retire, Toast.LENGTH_LONG).show();
                LockSmithDMProvider.retire();
            }
            else
            {
                LogHelper.discard("LockSmith", "onCreate -Killing process in 2 secs");
                LockSmithWrapper.killProcessDelayed(2000);
            }
            // Returns before the startup tasks below, which run only for a registered client.
            return;
        }
        else
        {
            clientRegistered = true;
            // Counters are reset only when a retry was ever recorded, so normal starts write
            // nothing.
            if (sp.contains("retry_cnt"))
            {
                LogHelper.discard("LockSmith", "onCreate -clearing shared prefs");
                sp.edit().putInt("retry_cnt", 0).commit();
                sp.edit().putLong("time_first_fail", 0).commit();
                sp.edit().putLong("time_last_toast", 0).commit();
            }
        }
        LockSmithDMProvider.getSecureStore(getApplicationContext());
        CoreService.sendLogOut();
        AbstractInternalActivity.updateBrowserEnabledState(this);
        DialerPassthroughActivity.updateEnabledState(this);
        SMSPassthroughActivity.updateSmsComponentState(this);
        Util.deleteTrashAsync();
    }

    @Override
    public void onTerminate()
    {
        super.onTerminate();
        LockSmithWrapper.shutdown();
    }
}
