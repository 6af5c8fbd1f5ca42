/*
 * Checks the REQUEST_CONFIG path. A wrapped app sends the request to LockSmith's package through
 * ConfigKit.startFromApp and expects a HANDLE_CONFIG back for the app it names. MAIL has a stored
 * policy and gets its server value. NOTES has none and gets an intent whose config extra is
 * present but null.
 */
package com.valmelix.mdm.appconfig;

import static com.valmelix.locksmith.AppDriver.MAIL;
import static com.valmelix.mdm.appconfig.ConfigKit.NOTES;
import static com.valmelix.mdm.appconfig.ConfigKit.lastConfig;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.valmelix.locksmith.AppDriver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 2: a wrapped app asks for its config and gets the stored one, or a null config. */
@RunWith(RobolectricTestRunner.class)
public class RequestConfigTest {

    private static Intent request(String pkg) {
        // The packageName extra names the requesting app. The intent is addressed to LockSmith's
        // own package, so startFromApp resolves it by that package's service filters.
        return new Intent("valmelix.com.elrero.REQUEST_CONFIG").setPackage(AppDriver.app().getPackageName()).putExtra("packageName", pkg);
    }

    @Test
    public void answersWithTheStoredConfigOrANullOne() throws Exception {
        AppDriver.createPassword();
        AppDriver.sendAppPolicies(AppDriver.appPolicy(MAIL, "m1", AppConfig.PolicyType.APP_CONFIG_POLICY, "server", "mail.example.com"));
        // Clearing the recorded starts makes lastConfig below return only the replies to these
        // requests, not the config sent by the push.
        AppDriver.otherAppStarts.clear();

        ConfigKit.startFromApp(request("com.example.mail")); // the name without the valmelix. prefix finds it too
        assertEquals("mail.example.com", lastConfig(MAIL).getBundleExtra("config").getString("server"));

        ConfigKit.startFromApp(request(NOTES));
        assertTrue(lastConfig(NOTES).hasExtra("config"));
        assertNull(lastConfig(NOTES).getBundleExtra("config"));
    }
}
