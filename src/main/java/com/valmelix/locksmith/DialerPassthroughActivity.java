/*
 * Passthrough activity that allows every input, plus a helper that enables or disables its own
 * component depending on whether any activity on the device handles a call intent.
 */
package com.valmelix.locksmith;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import java.util.List;

public class DialerPassthroughActivity extends PassthroughActivity
{
    @Override protected boolean isPassthroughAllowed(Intent input)
    {
        return true;
    }

    /**
     * Queries activities for ACTION_CALL on an empty "tel:" URI in the default category. If none
     * answer, the component is disabled. DONT_KILL_APP keeps the process alive through the change.
     */
    public static void updateEnabledState(Context context)
    {
        Intent dialIntent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:"));

        dialIntent.addCategory(Intent.CATEGORY_DEFAULT);

        PackageManager packageManager = context.getPackageManager();
        List<ResolveInfo> dialApps = packageManager.queryIntentActivities(dialIntent, 0);
        packageManager.setComponentEnabledSetting(
                new ComponentName(context, DialerPassthroughActivity.class),
                dialApps.isEmpty() ? PackageManager.COMPONENT_ENABLED_STATE_DISABLED
                        : PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                PackageManager.DONT_KILL_APP);
    }
}
