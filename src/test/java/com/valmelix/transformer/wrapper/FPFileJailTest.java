/*
 * Checks that FPFile maps a wrapped app's path into its jail only once that app is known. Before
 * the install, the path for com.example.late maps to null. After valmelix.com.example.late is
 * installed and PACKAGE_ADDED is broadcast, the same path maps to the app's ._ac jail file.
 */
package com.valmelix.transformer.wrapper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.valmelix.locksmith.AppDriver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/** The jails follow the installed wrapped apps: one installed after the first mapping gets its jail too. */
@RunWith(RobolectricTestRunner.class)
public class FPFileJailTest {

    @Test
    public void wrappedAppInstalledLaterGetsItsJail() {
        AppDriver.run();
        Context app = AppDriver.app();
        String dataDir = app.getApplicationInfo().dataDir;
        // dd is the data directory root shared by all packages: the part of LockSmith's dataDir
        // before its own package name.
        String dd = dataDir.substring(0, dataDir.indexOf(app.getPackageName()));
        assertNull(new FPFile(dd + "com.example.late/files/a.txt").getFile());

        AppDriver.install("valmelix.com.example.late");
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:valmelix.com.example.late")));
        // Idling the main looper delivers PACKAGE_ADDED to its receiver before the mapping is
        // checked again.
        shadowOf(Looper.getMainLooper()).idle();

        // The unprefixed path com.example.late/files/a.txt is expected to become
        // valmelix.com.example.late/files._ac/a.txt._ac.
        assertEquals(new File(dd + "valmelix.com.example.late/files._ac/a.txt._ac"), new FPFile(dd + "com.example.late/files/a.txt").getFile());
    }
}
