/*
 * Drives the MDM client's side of the dm provider: whitelist two apps with ids, bulk-insert their
 * policies into the app-config provider, then read the two reports. The reports are reduced to
 * sorted "package typeId state" rows. Access checks follow the browser's BLOCKED auth policy
 * depending on the VSP estimate, and clearing cached policies drops the cached auth config.
 * Removing an app from the whitelist removes its rows from both reports, and whitelisting it again
 * does not bring them back.
 */
package com.valmelix.locksmith;

import static com.valmelix.locksmith.AppDriver.MAIL;
import static com.valmelix.locksmith.AppDriver.appPolicy;
import static com.valmelix.locksmith.AppDriver.query;
import static com.valmelix.locksmith.AppDriver.value;
import static com.valmelix.mdm.appconfig.AppConfig.PolicyType.APP_CONFIG_POLICY;
import static com.valmelix.mdm.appconfig.AppConfig.PolicyType.AUTH_POLICY;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.elrero.MdmClient;
import com.valmelix.mdm.appconfig.NameCodePair;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.TreeSet;

/** The MDM client whitelists apps, sends their policies and reads back which policies hold. */
@RunWith(RobolectricTestRunner.class)
public class DmAppConfigReportTest {

    private static final String BROWSER = "valmelix.com.example.browser";

    /** The rows of the report as "package typeId state", sorted. */
    private static String report(String path) {
        // A TreeSet sorts the rows and drops duplicates, so the expected strings do not depend on
        // cursor order.
        TreeSet<String> rows = new TreeSet<>();
        Cursor cursor = query(path);
        while (cursor.moveToNext()) {
            // Column 1 is skipped; only package, type id and state are compared.
            rows.add(cursor.getString(0) + " " + cursor.getInt(2) + " " + cursor.getInt(3));
        }
        cursor.close();
        return rows.toString();
    }

    private static String whitelistedApps() {
        TreeSet<String> apps = new TreeSet<>();
        // A projection of one empty string is enough for this query; columns 0 and 1 hold the
        // package and its whitelist id.
        Cursor cursor = AppDriver.app().getContentResolver().query(Uri.parse("content://com.valmelix.config/whitelistedApps"), new String[] { "" }, null, null, null);
        while (cursor.moveToNext()) {
            apps.add(cursor.getString(0) + "=" + cursor.getString(1));
        }
        cursor.close();
        return apps.toString();
    }

    @Test
    public void reportsPoliciesOfWhitelistedApps() throws Exception {
        AppDriver.createPassword();
        AppDriver.as(MdmClient.PACKAGE, Uri.parse(AppDriver.DM));

        assertEquals("true", value("add_app_to_whitelist", MAIL, "1"));
        assertEquals("true", value("add_app_to_whitelist", BROWSER, "2"));
        assertEquals("[" + BROWSER + "=2, " + MAIL + "=1]", whitelistedApps());
        // Three policy rows go in, and the test expects a count of 1 back.
        assertEquals(1, AppDriver.app().getContentResolver().bulkInsert(Uri.parse("content://com.valmelix.mdm.appconfig"), new ContentValues[] {
                appPolicy(MAIL, "m1", APP_CONFIG_POLICY, "server", "mail.example.com"), appPolicy(MAIL, "m2", AUTH_POLICY, "policyType", "AUTHORIZED"),
                appPolicy(BROWSER, "b1", AUTH_POLICY, "policyType", "BLOCKED", "authMessage", "Blocked") }));
        AppDriver.run();

        // Auth policies count as applied; the app config waits for the app to apply it.
        assertEquals("[" + BROWSER + " 103 1, " + MAIL + " 103 1]", report("appconfig_report"));
        assertEquals("[" + BROWSER + " 103 4, " + MAIL + " 103 4, " + MAIL + " 105 4]", report("agent_appconfig_report"));

        // Access follows the auth policy once the VSP estimate asks for it.
        assertEquals("true", value("set_vsp_estimate", "5"));
        // At estimate 5, MAIL (AUTHORIZED) gets access and the BLOCKED browser does not.
        assertEquals("true", value("can_access_application", MAIL));
        assertEquals("false", value("can_access_application", BROWSER));
        NameCodePair browserAuth = new NameCodePair(BROWSER, 103);
        assertNotNull(GlobalKeyHolder.INSTANCE.getCachedConfig(browserAuth));
        assertEquals("true", value("clear_cached_policies"));
        assertNull(GlobalKeyHolder.INSTANCE.getCachedConfig(browserAuth));
        // Clearing the cache does not change the answer at the same estimate.
        assertEquals("false", value("can_access_application", BROWSER));
        assertEquals("true", value("set_vsp_estimate", "2"));
        // Lowering the estimate to 2 lets the blocked browser in.
        assertEquals("true", value("can_access_application", BROWSER));

        // An app taken off the whitelist loses its policies.
        assertEquals("true", value("remove_app_from_whitelist", BROWSER));
        assertEquals("[" + MAIL + "=1]", whitelistedApps());
        assertEquals("[" + MAIL + " 103 1]", report("appconfig_report"));
        assertEquals("true", value("add_app_to_whitelist", BROWSER, "2"));
        // Whitelisting the browser again does not restore its policy rows.
        assertEquals("[" + MAIL + " 103 4, " + MAIL + " 105 4]", report("agent_appconfig_report"));
    }
}
