/*
 * Sets up the PIV-D package, a password and three app policies for the mail and notes apps, then
 * inserts a derived credential through the provider as PIV-D. After the pending work runs, the
 * mail app's latest config must carry the credential's certificates and password under its VPN and
 * SIGN keys. The ACTION_FORGET_KEY broadcasts that list packages must name only the notes app,
 * whose auth policy is BLOCKED.
 */
package com.valmelix.mdm.appconfig;

import static com.valmelix.locksmith.AppDriver.MAIL;
import static com.valmelix.locksmith.AppDriver.appPolicy;
import static com.valmelix.mdm.appconfig.AppConfig.PolicyType.APP_CONFIG_POLICY;
import static com.valmelix.mdm.appconfig.AppConfig.PolicyType.AUTH_POLICY;
import static com.valmelix.mdm.appconfig.ConfigKit.NOTES;
import static com.valmelix.mdm.appconfig.ConfigKit.lastConfig;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.valmelix.locksmith.AppDriver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBinder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Job 4: a new derived credential (ALL_CONFIG_CHANGED) resends every config and makes unauthorized apps forget the key. */
@RunWith(RobolectricTestRunner.class)
public class AllConfigChangedTest {

    @Test
    public void resendsEveryConfigAndBlocksUnauthorizedApps() throws Exception {
        String pivd = "valmelix.com.elrero.android.pivd";
        AppDriver.install(pivd);
        AppDriver.createPassword();
        // MAIL gets a config policy with the two certificate tags and an AUTHORIZED auth policy;
        // NOTES gets only a BLOCKED auth policy.
        AppDriver.sendAppPolicies(appPolicy(MAIL, "m1", APP_CONFIG_POLICY, "VPN_MI_CERT_TAG", "DerivedCredentialAuthentication",
                        "SIGN_MI_CERT_TAG", "DerivedCredentialSigning"),
                appPolicy(MAIL, "m2", AUTH_POLICY, "policyType", "AUTHORIZED"),
                appPolicy(NOTES, "n1", AUTH_POLICY, "policyType", "BLOCKED"));
        // Before any credential exists, the config has no VPN value.
        assertNull(lastConfig(MAIL).getBundleExtra("config").getString("VPN"));
        // Earlier app starts and broadcasts are cleared, so the checks below see only what the
        // credential caused.
        AppDriver.otherAppStarts.clear();
        shadowOf(AppDriver.app()).clearBroadcastIntents();

        // The PIV-D app adds a derived credential.
        ContentValues credential = new ContentValues();
        credential.put("auth_certificate", "MIIauth");
        credential.put("sign_certificate", "MIIsign");
        // The password goes in as bytes and comes back in the config as the string secret.
        credential.put("certificate_password", "secret".getBytes());
        // Expires one day (86400000 ms) from now.
        credential.put("expiration_time", System.currentTimeMillis() + 86400000L);
        Uri add = Uri.parse(AppDriver.DM + "add_derived_credentials");
        AppDriver.as(pivd, add).insert(add, credential);
        // Resets the binder identity used for the PIV-D call before the queued work runs.
        ShadowBinder.reset();
        // Runs the queued work that sends the new configs and the broadcasts.
        AppDriver.run();

        Bundle config = lastConfig(MAIL).getBundleExtra("config");
        assertEquals("MIIauth", config.getString("VPN"));
        assertEquals("secret", config.getString("VPN_MI_CERT_PW"));
        assertEquals("MIIsign", config.getString("SIGN"));
        assertEquals("secret", config.getString("SIGN_MI_CERT_PW"));
        List<ArrayList<String>> blocked = new ArrayList<>();
        for (Intent forget : ConfigKit.broadcasts("com.valmelix.locksmith.ACTION_FORGET_KEY")) {
            // Only ACTION_FORGET_KEY broadcasts that carry a packageNames extra are collected.
            if (forget.hasExtra("packageNames")) {
                blocked.add(forget.getStringArrayListExtra("packageNames"));
            }
        }
        // Exactly one such broadcast is expected, and it names only NOTES; MAIL, being authorized,
        // is left out.
        assertEquals(Collections.singletonList(Collections.singletonList(NOTES)), blocked);
    }
}
