/*
 * Walks one cycle of policies from the MDM client through AppDriver.sendAppPolicies. A push before
 * any password exists is dropped. A push after createPassword is stored and reaches each named app
 * as a HANDLE_CONFIG intent. A RETIRE auth policy for LockSmith's own package then removes both
 * the password key and the cached key. lastConfig shows what each app received, and
 * ConfigKit.stored shows what the database holds.
 */
package com.valmelix.mdm.appconfig;

import static com.valmelix.locksmith.AppDriver.MAIL;
import static com.valmelix.locksmith.AppDriver.appPolicy;
import static com.valmelix.locksmith.AppDriver.sendAppPolicies;
import static com.valmelix.mdm.appconfig.AppConfig.PolicyType.APP_CONFIG_POLICY;
import static com.valmelix.mdm.appconfig.AppConfig.PolicyType.AUTH_POLICY;
import static com.valmelix.mdm.appconfig.ConfigKit.NOTES;
import static com.valmelix.mdm.appconfig.ConfigKit.lastConfig;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import com.valmelix.locksmith.AppDriver;
import com.valmelix.locksmith.GlobalKeyHolder;
import com.valmelix.locksmith.PasswordKeyManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 1: the MDM client's policies are stored, fire the setting listeners and go to their apps; RETIRE retires. */
@RunWith(RobolectricTestRunner.class)
public class ConfigChangedTest {

    @Test
    public void storesAndSendsEachAppItsConfigWhileAKeyIsCachedAndRetiresOnARetirePolicy() throws Exception {
        // No key cached yet (no password): the policies are dropped.
        AppDriver.run();
        // Before createPassword no HANDLE_CONFIG reaches MAIL, so lastConfig stays null.
        sendAppPolicies(appPolicy(MAIL, "m0", APP_CONFIG_POLICY, "server", "old.example.com"));
        assertNull(lastConfig(MAIL));

        AppDriver.createPassword();
        // Clearing the recorded broadcasts lets the CONFIG_UPDATED check below see only this push.
        shadowOf(AppDriver.app()).clearBroadcastIntents();
        // sendAppPolicies is expected to return 1 for this batch of two policies for two apps. The
        // dispatcher's notify count, checked below, is expected to be 2.
        assertEquals(1, sendAppPolicies(appPolicy(MAIL, "m1", APP_CONFIG_POLICY, "server", "mail.example.com"),
                appPolicy(NOTES, "n1", APP_CONFIG_POLICY, "MI_AC_ENABLE_TLS_FALLBACK", "true")));
        assertEquals("mail.example.com", lastConfig(MAIL).getBundleExtra("config").getString("server"));
        assertEquals("true", lastConfig(NOTES).getBundleExtra("config").getString("MI_AC_ENABLE_TLS_FALLBACK"));
        assertEquals(AppConfig.ConfigStatus.CONFIG_SENT_TO_APP, ConfigKit.stored(MAIL, APP_CONFIG_POLICY).getStatus());
        assertEquals(2, AppConfigManager.getInstance(null).getDispatcher().getNotifyCount());
        assertFalse(ConfigKit.broadcasts("com.elrero.CONFIG_UPDATED").isEmpty());

        // The RETIRE type sits in the policy's config under the key policyType and is sent as
        // AUTH_POLICY to LockSmith's own package.
        sendAppPolicies(appPolicy(AppDriver.app().getPackageName(), "r1", AUTH_POLICY, "policyType", "RETIRE"));
        assertFalse(PasswordKeyManager.hasPasswordKey());
        assertNull(GlobalKeyHolder.INSTANCE.getCachedKey(false));
    }
}
