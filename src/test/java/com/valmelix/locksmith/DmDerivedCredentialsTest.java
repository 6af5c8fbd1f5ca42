/*
 * Follows a derived credential from the missing-certificate notification through storage to
 * deletion. After a password is created, an app config that asks for a derived certificate posts
 * the credentials notification. An insert by the MDM client is refused. The same insert by the
 * derived-credential app returns a row URI, clears the notification and starts AppConfigService
 * with the all-config-changed action. The caller set by AppDriver.as stays in force, so the later
 * query and delete also run as the derived-credential app.
 */
package com.valmelix.locksmith;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.elrero.MdmClient;
import com.valmelix.locksmith.ui.NotificationHelper;
import com.valmelix.mdm.appconfig.AppConfig;
import com.valmelix.mdm.appconfig.AppConfigService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;

/** A trusted derived-credential app stores, reads and deletes the credentials that app configs refer to. */
@RunWith(RobolectricTestRunner.class)
public class DmDerivedCredentialsTest {

    private static final String PIVD = "valmelix.com.elrero.android.pivd";
    private static final int CREDENTIALS = NotificationHelper.NotificationId.CREDENTIALS_NOTIFICATION_ID.getId();

    @Test
    public void derivedCredentialsServeAppConfigs() throws Exception {
        ContentResolver resolver = AppDriver.app().getContentResolver();
        AppDriver.createPassword();
        AppDriver.install(PIVD);

        // An app config asks for a certificate that is not there yet: the user is told.
        AppDriver.sendAppPolicies(AppDriver.appPolicy("valmelix.com.example.vpn", "1", AppConfig.PolicyType.APP_CONFIG_POLICY,
                "VPN_MI_CERT_TAG", "DerivedCredentialAuthentication"));
        assertEquals(AppDriver.app().getString(R.string.no_credentials_message), AppDriver.notificationText(CREDENTIALS));

        ContentValues credential = new ContentValues();
        credential.put("name", "PIV");
        credential.put("credential_id", "c1");
        // Expires one day ahead: 86400000 ms is 24 × 3600 × 1000.
        credential.put("expiration_time", System.currentTimeMillis() + 86400000L);
        credential.put("auth_certificate", "MIIBauth");
        // The certificate password goes in as UTF-8 bytes, not as a string.
        credential.put("certificate_password", "secret".getBytes(StandardCharsets.UTF_8));
        Uri add = Uri.parse(AppDriver.DM + "add_derived_credentials");
        // AppDriver.as also returns the resolver, so this insert runs as the MDM client.
        assertNull(AppDriver.as(MdmClient.PACKAGE, add).insert(add, credential)); // the MDM client is no derived-credential app

        AppDriver.as(PIVD, add);
        // The returned URI ends in the new row id, 1 for the first credential.
        assertEquals(Uri.parse(AppDriver.DM + "add_derived_credentials/1"), resolver.insert(add, credential));
        assertNull(AppDriver.notificationText(CREDENTIALS));
        // peekNextStartedService leaves the intent in place, so the following check inspects the
        // same one.
        assertEquals("com.elrero.ALL_CONFIG_CHANGED", shadowOf(AppDriver.app()).peekNextStartedService().getAction());
        assertEquals(AppConfigService.class.getName(), shadowOf(AppDriver.app()).peekNextStartedService().getComponent().getClassName());
        AppDriver.run();
        assertNull(AppDriver.notificationText(CREDENTIALS)); // the config was sent again, with the certificate

        Cursor credentials = AppDriver.query("get_derived_credentials");
        credentials.moveToFirst();
        assertEquals("c1", credentials.getString(credentials.getColumnIndex("credential_id")));
        credentials.close();
        // Deletes by a selection on credential_id; one row is removed, and a fresh query then
        // finds none.
        assertEquals(1, resolver.delete(Uri.parse(AppDriver.DM + "delete_derived_credentials"), "credential_id = ?", new String[] { "c1" }));
        credentials = AppDriver.query("get_derived_credentials");
        assertEquals(0, credentials.getCount());
        credentials.close();
    }
}
