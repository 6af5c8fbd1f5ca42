package com.valmelix.locksmith;

import static com.valmelix.locksmith.MdmCall.value;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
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
        MdmCall.device();
        PackageInfo other = new PackageInfo();
        other.packageName = "com.example.other";
        other.applicationInfo = new ApplicationInfo();
        other.applicationInfo.packageName = other.packageName;
        other.applicationInfo.uid = 10400;
        shadowOf(AppDriver.app().getPackageManager()).installPackage(other);
        MdmCall.installSignedApp("valmelix.com.intercede.mcm", 10401);

        for (String pkg : new String[] { other.packageName, MdmClient.PACKAGE }) {
            MdmCall.from(10400, pkg);
            assertNull(value("launch_activity", MdmClient.PACKAGE, MdmClient.MAIN_ACTIVITY));
            assertNull(value("has_password"));
            assertEquals(0, resolver.bulkInsert(Uri.parse("content://com.valmelix.mdm.appconfig"), new ContentValues[0]));
            assertNull(resolver.insert(Uri.parse(MdmCall.DM + "add_derived_credentials"), new ContentValues()));
            assertEquals(0, resolver.delete(Uri.parse(MdmCall.DM + "delete_derived_credentials"), null, null));
        }
        assertNull(shadowOf(AppDriver.app()).getNextStartedActivity());

        MdmCall.from(10401, "valmelix.com.intercede.mcm");
        assertEquals("false", value("has_password"));
        MdmCall.from(Process.myUid(), AppDriver.app().getPackageName());
        assertEquals("false", value("has_password"));

        MdmCall.from(MdmClient.UID, MdmClient.PACKAGE);
        assertNull(value("launch_activity", MdmClient.PACKAGE));
        assertEquals("true", value("launch_activity", MdmClient.PACKAGE, MdmClient.MAIN_ACTIVITY));
        Intent started = shadowOf(AppDriver.app()).getNextStartedActivity();
        assertEquals(MdmClient.MAIN_ACTIVITY, started.getComponent().getClassName());
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }
}
