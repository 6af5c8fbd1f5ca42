/*
 * Checks which callers the DM provider answers, using AppDriver.as to set the calling uid and
 * package for the value and resolver calls that follow. An unrelated package gets null or zero
 * from queries, bulk inserts, inserts and deletes, and so does the same uid when it claims the MDM
 * client's package; neither starts an activity. The derived-credential app and LockSmith's own uid
 * then get an answer. The MDM client gets launch_activity, which starts its main activity in a new
 * task.
 */
package com.valmelix.locksmith;

import static com.valmelix.locksmith.AppDriver.value;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Process;

import com.elrero.MdmClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Only the MDM client, LockSmith itself and the trusted derived-credential apps get answers; launch_activity opens. */
@RunWith(RobolectricTestRunner.class)
public class DmCallerTest {

    @Test
    public void otherCallersGetNothingAndTheMdmClientLaunchesActivities() {
        ContentResolver resolver = AppDriver.app().getContentResolver();
        AppDriver.run();
        AppDriver.ownKeyProviderCalls();
        String other = "com.example.other";
        AppDriver.install(other);
        AppDriver.install("valmelix.com.intercede.mcm");
        Uri dm = Uri.parse(AppDriver.DM);

        // The second pass keeps the other app's uid but claims the MDM client's package, so a
        // package name that does not belong to the calling uid must get nothing either.
        for (String pkg : new String[] { other, MdmClient.PACKAGE }) {
            AppDriver.as(AppDriver.uid(other), pkg, dm);
            assertNull(value("launch_activity", MdmClient.PACKAGE, MdmClient.MAIN_ACTIVITY));
            assertNull(value("has_password"));
            assertEquals(0, resolver.bulkInsert(Uri.parse("content://com.valmelix.mdm.appconfig"), new ContentValues[0]));
            assertNull(resolver.insert(Uri.parse(AppDriver.DM + "add_derived_credentials"), new ContentValues()));
            assertEquals(0, resolver.delete(Uri.parse(AppDriver.DM + "delete_derived_credentials"), null, null));
        }
        assertNull(shadowOf(AppDriver.app()).getNextStartedActivity());

        AppDriver.as("valmelix.com.intercede.mcm", dm);
        // "false" rather than null means the caller is answered; no password has been created in
        // this test.
        assertEquals("false", value("has_password"));
        AppDriver.as(Process.myUid(), AppDriver.app().getPackageName(), dm);
        assertEquals("false", value("has_password"));

        AppDriver.as(MdmClient.PACKAGE, dm);
        // Without the activity class, launch_activity gives no answer.
        assertNull(value("launch_activity", MdmClient.PACKAGE));
        assertEquals("true", value("launch_activity", MdmClient.PACKAGE, MdmClient.MAIN_ACTIVITY));
        Intent started = shadowOf(AppDriver.app()).getNextStartedActivity();
        assertEquals(MdmClient.MAIN_ACTIVITY, started.getComponent().getClassName());
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }
}
