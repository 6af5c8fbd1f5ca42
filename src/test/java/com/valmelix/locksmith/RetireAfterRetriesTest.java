/*
 * Tests the start when the MDM client is not registered and the retry count is already 50.
 * PastLimitApplication sets these values before the application starts and adds one whitelist
 * entry so the wipe can be seen. The test checks only the retire toast and that the whitelist
 * preferences end up empty.
 */
package com.valmelix.locksmith;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.elrero.MdmClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** The start with the MDM client unregistered past the retry limit: the container retires. */
@RunWith(RobolectricTestRunner.class)
@Config(application = RetireAfterRetriesTest.PastLimitApplication.class)
public class RetireAfterRetriesTest {

    public static class PastLimitApplication extends TestLockSmithApplication {
        @Override
        protected void attachBaseContext(Context base) {
            super.attachBaseContext(base);
            // Set after super.attachBaseContext but before the application's onCreate, so the
            // start sees the client as unregistered.
            MdmClient.registered = false;
            // commit writes at once, so the start reads 50 and the whitelist entry.
            base.getSharedPreferences("service_config", 0).edit().putInt("retry_cnt", 50).commit();
            base.getSharedPreferences("whitelist", 0).edit().putString("valmelix.com.example.mail", "1").commit();
        }
    }

    @Test
    public void retiresAndWipesTheSecureStore() {
        // The toast comes from the start itself, which Robolectric has already run before the test
        // method.
        assertEquals(AppDriver.app().getString(R.string.locksmith_no_mi_so_retire), ShadowToast.getTextOfLatestToast());
        assertTrue(AppDriver.app().getSharedPreferences("whitelist", 0).getAll().isEmpty());
    }
}
