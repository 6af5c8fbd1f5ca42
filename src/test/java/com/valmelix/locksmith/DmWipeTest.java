/*
 * Fills the container with a password, a whitelisted app, clipboard text, an account of that app
 * and files in four places. It then checks that both retire and wipe_check remove all of it.
 * fillContainer and assertWiped work as a pair, and the test fills twice, so a password must be
 * creatable again after a wipe. wipe_check compares the MDM client's last contact time with the
 * lockdown policy's out-of-contact timeout and wipes only past it.
 */
package com.valmelix.locksmith;

import static com.valmelix.locksmith.AppDriver.value;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.elrero.MdmClient;
import com.valmelix.locksmith.util.Util;
import com.valmelix.logger.LogService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/** The MDM client retires the container, or has it wipe itself when out of contact too long. */
@RunWith(RobolectricTestRunner.class)
public class DmWipeTest {

    private final Context app = AppDriver.app();

    private File[] fillContainer() throws Exception {
        AppDriver.createPassword();
        assertEquals("true", value("add_app_to_whitelist", "valmelix.com.example.mail", "1"));
        ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("", "secret"));
        shadowOf(AccountManager.get(app)).addAccount(new Account("user", "valmelix.com.example.mail"));
        File[] files = { new File(Util.appConnectDir, "doc.txt"), new File(LogService.getLogDir(app), "app.log"),
                new File(EmulatedSdcardProvider.getEmulatedSdcardPath(app), "tmp_logs._ac/app.log"), app.getDatabasePath("appconfig.db") };
        for (File file : files) {
            file.getParentFile().mkdirs();
            // Accepts a file that already exists as well as one created now.
            assertTrue(file.exists() || file.createNewFile());
        }
        return files;
    }

    private void assertWiped(File[] files) {
        assertEquals("false", value("has_password"));
        assertTrue(LockSmithDMProvider.getSecureStore(app).getWhitelist().isEmpty());
        // The wipe leaves a clip with empty text rather than no clip.
        assertEquals("", ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText().toString());
        // The account added before filling, whose type is not the whitelisted app, survives.
        assertArrayEquals(new Account[] { new Account("user", "com.example") }, AccountManager.get(app).getAccounts());
        for (File file : files) {
            assertFalse(file.getPath(), file.exists());
        }
        // The last broadcast must be the shutdown, carrying killProcess true.
        Intent shutdown = shadowOf(AppDriver.app()).getBroadcastIntents().get(shadowOf(AppDriver.app()).getBroadcastIntents().size() - 1);
        assertTrue(shutdown.getBooleanExtra("killProcess", false));
    }

    @Test
    public void retireAndWipeCheckWipeTheContainer() throws Exception {
        AppDriver.run();
        AppDriver.ownKeyProviderCalls();
        AppDriver.as(MdmClient.PACKAGE, Uri.parse(AppDriver.DM));
        shadowOf(AccountManager.get(app)).addAccount(new Account("user", "com.example"));

        File[] files = fillContainer();
        assertEquals("true", value("retire"));
        assertWiped(files);

        files = fillContainer();
        value("set_lockdown_policy", AppDriver.policy("OUTOFCONTACTWIPETIMEOUT", 1));
        // 12 hours is 43200000 ms, under the one-day timeout, so nothing is wiped.
        MdmClient.lastContactTime = System.currentTimeMillis() - 12 * 3600000L;
        assertEquals("true", value("wipe_check"));
        assertEquals("true", value("has_password"));
        MdmClient.lastContactTime = System.currentTimeMillis() - 25 * 3600000L;
        // 25 hours exceeds the 24-hour timeout; wipe_check answers "true" in both cases, so only
        // the state afterwards shows the wipe.
        assertEquals("true", value("wipe_check"));
        assertWiped(files);
    }
}
