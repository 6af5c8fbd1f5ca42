package com.valmelix.locksmith;

import static com.valmelix.locksmith.AppDriver.appPolicy;
import static com.valmelix.mdm.appconfig.AppConfig.PolicyType.APP_CONFIG_POLICY;
import static com.valmelix.mdm.appconfig.AppConfig.PolicyType.TUNNELING_POLICY;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import com.elrero.MdmClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** content://com.valmelix.config answers a wrapped app from the policies the MDM client stored. */
@RunWith(RobolectricTestRunner.class)
public class ConfigProviderTest {

    private static final String PIM = "valmelix.com.elrero.android.pim";

    /** Each row of the path's answer, its columns joined by '|'. */
    private static List<String> rows(String path, String... projection) {
        Uri uri = Uri.parse("content://com.valmelix.config/" + path);
        Cursor c = AppDriver.as(PIM, uri).query(uri, projection, null, null, null);
        if (c == null) {
            return null;
        }
        List<String> rows = new ArrayList<String>();
        while (c.moveToNext()) {
            String[] row = new String[c.getColumnCount()];
            for (int i = 0; i < row.length; i++) {
                // Blob columns are turned into strings, so the binary certificate password reads
                // as text.
                row[i] = c.getType(i) == Cursor.FIELD_TYPE_BLOB ? new String(c.getBlob(i)) : c.getString(i);
            }
            rows.add(String.join("|", row));
        }
        c.close();
        return rows;
    }

    @Test
    public void answersFromTheStoredPolicies() {
        AppDriver.run();
        AppDriver.install(PIM);
        int uid = AppDriver.uid(PIM);
        PasswordKeyManager.storeKeyInProvider(new byte[32]);
        // a derived credential from the credential app, for the VPN_MI_CERT_TAG of the config
        String pivd = "valmelix.com.elrero.android.pivd";
        AppDriver.install(pivd);
        ContentValues credential = new ContentValues();
        credential.put("auth_certificate", "dnBuLWNlcnQ=");
        credential.put("sign_certificate", "c2lnbi1jZXJ0");
        // Stored as bytes; the config rows below show it as the VPN and SIGN passwords.
        credential.put("certificate_password", "vpn-pw".getBytes());
        // Expires an hour after now, so the credential is still valid while the test runs.
        credential.put("expiration_time", System.currentTimeMillis() + 3600000L);
        Uri credentials = Uri.parse("content://com.valmelix.locksmith.dmprovider/add_derived_credentials");
        AppDriver.as(pivd, credentials).insert(credentials, credential);
        AppDriver.sendAppPolicies(
                appPolicy(PIM, "p1", APP_CONFIG_POLICY, "ES_CERT_AUTH_SERVICES", "EAS", "AC_IGNORE_AUTO_LOCK_ALLOWED", "true",
                        "EAS_CERT", "Y2VydA==", "ES_DEFAULT_CERT_MI_CERT_PW", "secret", "VPN_MI_CERT_TAG", "DerivedCredentialAuthentication",
                        "SIGN_MI_CERT_TAG", "DerivedCredentialSigning",
                        "servers", new String[] { "a.example.com", "b.example.com" },
                        "accounts", new Object[] { Collections.singletonMap("user", "ann") }),
                appPolicy(PIM, "p2", TUNNELING_POLICY, "host", "sentry.example.com"));

        List<String> config = rows("appConfig", PIM);
        // Each row reads key|index|subkey|value: a scalar is "null|0|KEY|value", array items get
        // their index, a map item gets its key as subkey. ent_name, server_name and the VPN and
        // SIGN rows are not in the sent policy; VPN and SIGN come from the derived credential
        // named by the two tags.
        assertTrue(config.toString(), config.containsAll(Arrays.asList("null|0|ES_CERT_AUTH_SERVICES|EAS",
                "servers|0|null|a.example.com", "servers|1|null|b.example.com", "accounts|0|user|ann",
                "null|0|ent_name|Example Enterprise", "null|0|server_name|mdm.example.com",
                "null|0|VPN|dnBuLWNlcnQ=", "null|0|VPN_MI_CERT_PW|vpn-pw", "null|0|SIGN|c2lnbi1jZXJ0", "null|0|SIGN_MI_CERT_PW|vpn-pw")));
        // Through call, array values come back as string array lists in the Bundle.
        Bundle bundle = AppDriver.app().getContentResolver().call(ConfigProvider.appConfigUri, "appConfig", PIM, null);
        assertEquals(Arrays.asList("a.example.com", "b.example.com"), bundle.getStringArrayList("servers"));
        assertEquals("Example Enterprise", bundle.getString("ent_name"));
        assertEquals(Arrays.asList("null|0|host|sentry.example.com"), rows("tunneling", PIM));
        // The arguments are the app and the service; the answer is the EAS certificate and its
        // password.
        assertEquals(Arrays.asList("Y2VydA==", "secret"), rows("innerTunnelCert", PIM, "EAS"));
        // The same answer when the uid comes first.
        assertEquals(Arrays.asList("Y2VydA==", "secret"), rows("innerTunnelCert", Integer.toString(uid), PIM, "EAS"));
        assertEquals(Arrays.asList("EAS"), rows("esCertAuthServices", PIM));
        assertEquals(Arrays.asList("true"), rows("ignoreAutoLockAllowed", PIM));
        assertEquals(Arrays.asList("false"), rows("isTraceLoggingEnabled", PIM));
        assertEquals(Arrays.asList("true"), rows("verifyMDMClientPackage", MdmClient.PACKAGE));
        assertEquals(Arrays.asList("false"), rows("verifyMDMClientPackage", PIM));
        assertEquals(Arrays.asList("true"), rows("verifyUid", Integer.toString(uid)));
        assertEquals(Arrays.asList("false"), rows("verifyUid", "x"));
        assertEquals(Arrays.asList("true"), rows("isLockSmithValid", PIM));
        // no container password yet: not a usable container
        assertEquals(Arrays.asList("true"), rows("retireInProgress", PIM));

        // The cursor returned by the whitelist call is only closed, not read.
        AppDriver.fromMdmClient("add_app_to_whitelist", PIM, "1").close();
        assertEquals(Arrays.asList(PIM + "|1"), rows("whitelistedApps", PIM));
        // A null argument in the projection gives no cursor at all.
        assertNull(rows("appConfig", (String) null));
    }
}
