/*
 * Builds a small app with the aapt tool and adds the built apk's resources to the installed
 * package com.example.mail. ShortcutUtils.getShortcuts is then called on an ActivityInfo, first
 * with empty metadata and then with the id of its xml/shortcuts resource. The second call must
 * return only the two enabled shortcuts that have intents, in the order the XML lists them, with
 * their labels and intent fields.
 */
package com.valmelix.locksmith.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Bundle;

import com.valmelix.locksmith.AppDriver;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * getShortcuts reads an installed app's android.app.shortcuts XML. The app (src/test/shortcuts) is compiled
 * with aapt; Robolectric gives an installed package Resources without its apk, so the test adds the apk to
 * them, as Android's package manager would.
 */
@RunWith(RobolectricTestRunner.class)
public class ShortcutUtilsTest {

    @Test
    public void readsTheEnabledShortcutsWithLabelsAndIntents() throws Exception {
        File apk = new File(Files.createTempDirectory("shortcuts").toFile(), "mail.apk");
        // aapt runs from the working directory and needs the framework resources at that path; a
        // nonzero exit fails the test before any Android code runs.
        Process aapt = new ProcessBuilder("aapt", "package", "-M", "src/test/shortcuts/AndroidManifest.xml",
                "-S", "src/test/shortcuts/res", "-I", "/usr/share/android-framework-res/framework-res.apk",
                "-F", apk.getPath()).inheritIO().start();
        assertEquals(0, aapt.waitFor());

        Context context = RuntimeEnvironment.getApplication();
        PackageManager pm = context.getPackageManager();
        AppDriver.install("com.example.mail");
        Resources res = pm.getResourcesForApplication("com.example.mail");
        // addAssetPath makes the compiled resources reachable through res, so getIdentifier below
        // can find xml/shortcuts.
        res.getAssets().addAssetPath(apk.getPath());

        ActivityInfo ai = new ActivityInfo();
        ai.packageName = "com.example.mail";
        ai.metaData = new Bundle();
        // With no android.app.shortcuts entry in the metadata the result is an empty list, not
        // null.
        assertTrue(ShortcutUtils.getShortcuts(context, ai).isEmpty());
        // The metadata holds the resource id of xml/shortcuts, as an activity's manifest meta-data
        // would.
        ai.metaData.putInt("android.app.shortcuts", res.getIdentifier("shortcuts", "xml", "com.example.mail"));

        // "off" is disabled and "bare" has no intent: both are dropped.
        List<ShortcutUtils.ShortcutInfo> shortcuts = ShortcutUtils.getShortcuts(context, ai);
        assertEquals(2, shortcuts.size());
        // Compose comes first and Inbox second; the two dropped entries do not shift the order.
        assertEquals("Compose a message", shortcuts.get(0).label);
        assertEquals("android.intent.action.SEND", shortcuts.get(0).intent.getAction());
        assertEquals("text/plain", shortcuts.get(0).intent.getType());
        assertEquals("com.example.mail.Compose", shortcuts.get(0).intent.getComponent().getClassName());
        assertEquals("Inbox", shortcuts.get(1).label);
        assertEquals("android.intent.action.MAIN", shortcuts.get(1).intent.getAction());
    }
}
