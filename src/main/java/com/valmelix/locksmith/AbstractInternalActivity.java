package com.valmelix.locksmith;

import android.app.Activity;
import android.content.Context;

import com.valmelix.locksmith.util.PackageUtils;

/**
 * Base of LockSmith's own screens; its statics keep the screens that depend on the policy in line with it.
 */
public abstract class AbstractInternalActivity extends Activity {

    /** Offers the browser chooser only while the policy allows the web. */
    public static void updateBrowserEnabledState(Context context) {
        PackageUtils.setComponentEnabled(context, SelectBrowserActivity.class,
                LocksmithPreferences.getSetupPolicy(context).getWebAllowed());
    }

    /** Keeps calls and messages passing through to the platform apps that handle them. */
    public static void updatePassthroughEnabledState(Context context) {
        DialerPassthroughActivity.updateEnabledState(context);
        SMSPassthroughActivity.updateSmsComponentState(context);
    }
}
