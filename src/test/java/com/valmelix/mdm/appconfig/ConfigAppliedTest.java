/*
 * Checks how replies from a wrapped app move the stored APP_CONFIG_POLICY status for MAIL. After
 * one policy is sent, the test takes the applied and error intents that LockSmith put into the
 * HANDLE_CONFIG intent. It sends them back through ConfigKit.startFromApp as the app would, and
 * reads the stored status after each step. It then sends LockSmith's own CONFIG_APPLIED_ERROR and
 * CONFIG_APPLIED_SUCCESS action broadcasts for MAIL and expects each to set the status too.
 */
package com.valmelix.mdm.appconfig;

import static com.valmelix.locksmith.AppDriver.MAIL;
import static com.valmelix.mdm.appconfig.AppConfig.ConfigStatus.CONFIG_APPLIED_ERROR;
import static com.valmelix.mdm.appconfig.AppConfig.ConfigStatus.CONFIG_APPLIED_SUCCESS;
import static com.valmelix.mdm.appconfig.AppConfig.ConfigStatus.CONFIG_SENT_TO_APP;
import static com.valmelix.mdm.appconfig.AppConfig.PolicyType.APP_CONFIG_POLICY;
import static com.valmelix.mdm.appconfig.ConfigKit.stored;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.valmelix.locksmith.AppDriver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 3: the app's applied/error replies (and AppConfigReceiver's broadcasts) set the policy's status. */
@RunWith(RobolectricTestRunner.class)
public class ConfigAppliedTest {

    private static void broadcast(String action) {
        // Robolectric delivers broadcasts on the main looper, so idling it runs the receiver
        // before the next assertion reads the status.
        AppDriver.app().sendBroadcast(new Intent("valmelix.com.valmelix.locksmith.action." + action).putExtra("extra_package_name", MAIL));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void repliesWithTheSentUuidSetTheStatus() throws Exception {
        AppDriver.createPassword();
        AppDriver.sendAppPolicies(AppDriver.appPolicy(MAIL, "m1", APP_CONFIG_POLICY, "server", "mail.example.com"));
        Intent handleConfig = ConfigKit.lastConfig(MAIL);
        Intent applied = handleConfig.getParcelableExtra("configAppliedIntent");
        Intent error = handleConfig.getParcelableExtra("configErrorIntent");

        // A reply with uuid m0 instead of the sent m1 must leave the status at CONFIG_SENT_TO_APP.
        ConfigKit.startFromApp(new Intent(applied).putExtra("uuid", "m0"));
        assertEquals(CONFIG_SENT_TO_APP, stored(MAIL, APP_CONFIG_POLICY).getStatus());

        // The error reply's errorString is stored next to the CONFIG_APPLIED_ERROR status.
        ConfigKit.startFromApp(new Intent(error).putExtra("errorString", "no such server"));
        assertEquals(CONFIG_APPLIED_ERROR, stored(MAIL, APP_CONFIG_POLICY).getStatus());
        assertEquals("no such server", stored(MAIL, APP_CONFIG_POLICY).getErrorString());

        // The applied intent, sent unchanged with the uuid LockSmith put in it, sets success. It
        // is expected to be acknowledged by a CONFIG_APPLIED_ACK broadcast addressed to MAIL's
        // package.
        ConfigKit.startFromApp(applied);
        assertEquals(CONFIG_APPLIED_SUCCESS, stored(MAIL, APP_CONFIG_POLICY).getStatus());
        assertEquals(MAIL, ConfigKit.broadcasts("com.elrero.CONFIG_APPLIED_ACK").get(0).getPackage());

        broadcast("CONFIG_APPLIED_ERROR");
        assertEquals(CONFIG_APPLIED_ERROR, stored(MAIL, APP_CONFIG_POLICY).getStatus());
        broadcast("CONFIG_APPLIED_SUCCESS");
        assertEquals(CONFIG_APPLIED_SUCCESS, stored(MAIL, APP_CONFIG_POLICY).getStatus());
    }
}
