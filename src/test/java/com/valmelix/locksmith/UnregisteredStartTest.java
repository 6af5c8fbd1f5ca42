/*
 * Starts the app with an application subclass that marks the MDM client as unregistered. Startup
 * alone then shows the cannot-contact toast and stores 1 under retry_cnt in the service_config
 * preferences, with no further driving needed.
 */
package com.valmelix.locksmith;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.elrero.MdmClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** The start with the MDM client present but answering "not registered". */
@RunWith(RobolectricTestRunner.class)
@Config(application = UnregisteredStartTest.UnregisteredApplication.class)
public class UnregisteredStartTest {

    public static class UnregisteredApplication extends TestLockSmithApplication {
        @Override
        protected void attachBaseContext(Context base) {
            super.attachBaseContext(base);
            // Set after the base context is attached, which Android does before the application's
            // onCreate, so any startup work in onCreate already sees the client as unregistered.
            MdmClient.registered = false;
        }
    }

    @Test
    public void showsCannotContactAndCountsTheRetry() {
        assertEquals(AppDriver.app().getString(R.string.locksmith_cannot_contact_mi), ShadowToast.getTextOfLatestToast());
        assertEquals(1, AppDriver.app().getSharedPreferences("service_config", 0).getInt("retry_cnt", 0));
    }
}
