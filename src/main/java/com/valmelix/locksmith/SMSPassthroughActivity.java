/*
 * An activity that is enabled only while some installed app handles sending to an sms: URI, and
 * that lets every intent pass through.
 */
package com.valmelix.locksmith;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import java.util.List;

public class SMSPassthroughActivity extends PassthroughActivity {
    /**
     * Queries ACTION_SENDTO activities for a bare sms: URI in the default category. An empty
     * result disables this component, otherwise it is enabled, and DONT_KILL_APP keeps the app
     * process running during the change.
     */
    public static void updateSmsComponentState(Context context) {
        Intent smsIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse("sms:"));
        smsIntent.addCategory(Intent.CATEGORY_DEFAULT);
        PackageManager pm = context.getPackageManager();
        List<ResolveInfo> result = pm.queryIntentActivities(smsIntent, 0);
        pm.setComponentEnabledSetting(
                new ComponentName(context, SMSPassthroughActivity.class),
                result.isEmpty() ? PackageManager.COMPONENT_ENABLED_STATE_DISABLED : PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                PackageManager.DONT_KILL_APP);
    }

    @Override
    protected boolean isPassthroughAllowed(Intent intent) {
        //intents to send SMS are inherently passthrough.
        return true;
    }

}
