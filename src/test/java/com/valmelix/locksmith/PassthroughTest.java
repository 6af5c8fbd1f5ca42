/*
 * Tests that wrapped DIAL, CALL and SENDTO intents are forwarded as the platform actions.
 * WithDialer installs a dialer for CALL and DIAL on tel before the app starts, so at start no SMS
 * app exists and the SMS passthrough screen is disabled. forwarded checks that the wrapped intent
 * resolves to the given screen, builds it, and returns the implicit intent it starts with the same
 * data. After an SMS app is installed, updateSmsComponentState is called and SMS forwarding works.
 */
package com.valmelix.locksmith;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Job 9: wrapped dial and SMS intents go unwrapped to the platform apps; each only while some app handles it. */
@RunWith(RobolectricTestRunner.class)
@Config(application = PassthroughTest.WithDialer.class)
public class PassthroughTest {

    /** A device with a dialer and no SMS app. */
    public static class WithDialer extends TestLockSmithApplication {
        @Override
        protected void attachBaseContext(Context base) {
            super.attachBaseContext(base);
            // The dialer is installed in attachBaseContext, before the application's own start
            // runs.
            AppDriver.install(base, "com.dialer", AppDriver.filter(Intent.ACTION_CALL, null, "tel"),
                    AppDriver.filter(Intent.ACTION_DIAL, null, "tel"));
        }
    }

    private static Intent forwarded(Class<? extends Activity> cls, Intent wrapped) {
        // Resolving first makes a disabled or missing screen fail here.
        assertEquals(cls.getName(), AppDriver.app().getPackageManager().resolveActivity(wrapped, 0).activityInfo.name);
        Activity screen = Robolectric.buildActivity(cls, wrapped).setup().get();
        Intent forward = shadowOf(screen).getNextStartedActivity();
        // With no component, the forward is implicit and left for the platform to resolve.
        assertNull(forward.getComponent());
        assertEquals(wrapped.getData(), forward.getData());
        return forward;
    }

    @Test
    public void dialAndSmsAreForwardedUnwrappedWhileAnAppHandlesThem() {
        AppDriver.run();
        PackageManager pm = AppDriver.app().getPackageManager();
        Intent sms = new Intent("valmelix.android.intent.action.SENDTO", Uri.parse("sms:5550100")).putExtra("sms_body", "hi");
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                pm.getComponentEnabledSetting(new ComponentName(AppDriver.app(), SMSPassthroughActivity.class)));
        // While the component is disabled, nothing resolves the wrapped SMS intent.
        assertNull(pm.resolveActivity(sms, 0));

        assertEquals(Intent.ACTION_DIAL, forwarded(DialerPassthroughActivity.class,
                new Intent("valmelix.android.intent.action.DIAL", Uri.parse("tel:5550100"))).getAction());
        assertEquals(Intent.ACTION_CALL, forwarded(DialerPassthroughActivity.class,
                new Intent("valmelix.android.intent.action.CALL", Uri.parse("tel:5550100"))).getAction());

        AppDriver.install("com.sms", AppDriver.filter(Intent.ACTION_SENDTO, null, "sms"));
        // The component state is checked again explicitly after the install, before the wrapped
        // SMS intent is resolved.
        SMSPassthroughActivity.updateSmsComponentState(AppDriver.app());
        Intent forward = forwarded(SMSPassthroughActivity.class, sms);
        assertEquals(Intent.ACTION_SENDTO, forward.getAction());
        // The sms_body extra is carried over into the forward.
        assertEquals("hi", forward.getStringExtra("sms_body"));
    }
}
