/*
 * Covers two blocked states of the password screens. With the WIPE marker file present, the unlock
 * prompt and the change screen show the blocked layout, and their action button finishes each one
 * with result code 1. The file is deleted afterwards so the second part starts from a normal
 * state. With an out-of-contact wipe timeout of one day and a last contact two days old, the
 * prompt shows the wiped message and the whitelist preferences are cleared. The create screen then
 * shows the same wiped message.
 */
package com.valmelix.locksmith.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.elrero.MdmClient;
import com.valmelix.locksmith.AppDriver;
import com.valmelix.locksmith.PasswordKeyManager;
import com.valmelix.locksmith.R;
import com.valmelix.locksmith.Screens;
import com.valmelix.locksmith.login.password.userinterface.ChangePasswordActivity1;
import com.valmelix.locksmith.login.password.userinterface.CreatePasswordActivity;
import com.valmelix.locksmith.login.password.userinterface.EnterPasswordActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/** Job 8: with the WIPE file the screens show the blocked layout; with a wipe due they retire and say so. */
@RunWith(RobolectricTestRunner.class)
public class BlockedStatesTest {

    @Test
    public void wipeFileBlocksAndWipeDueRetires() throws Exception {
        PasswordKeyManager.createPassword(AppDriver.app(), "Aspen-3141".toCharArray(), 1, true);
        PasswordKeyManager.logout(true);
        Activity app = Robolectric.buildActivity(Activity.class).setup().get();
        File wipe = new File(AppDriver.app().getFilesDir(), "com.valmelix.locksmith.WIPE");
        assertTrue(wipe.createNewFile());
        EnterPasswordActivity unlock = Screens.prompt(app);
        assertEquals(app.getString(R.string.mi_zone_access_blocked_msg), Screens.text(unlock, R.id.mi_zone_access_blocked_msg_view));
        unlock.findViewById(R.id.mi_zone_action_button).performClick();
        assertEquals(1, shadowOf(unlock).getResultCode());
        ChangePasswordActivity1 change = Screens.open(ChangePasswordActivity1.class, new Intent(), MdmClient.PACKAGE).get();
        change.findViewById(R.id.mi_zone_action_button).performClick();
        assertEquals(1, shadowOf(change).getResultCode());
        assertTrue(wipe.delete());

        // Out of contact with the MDM client for two days where the policy allows one.
        AppDriver.sendPolicy("set_password_policy", "OUTOFCONTACTWIPETIMEOUT", 1);
        // Two days back in milliseconds: 2 * 24 * 3600 = 172,800 seconds, and times 1000L that is
        // 172,800,000. This is past the one-day timeout set just above.
        MdmClient.lastContactTime = System.currentTimeMillis() - 2 * 24 * 3600 * 1000L;
        // A whitelist entry is put in first so that its removal by the wipe can be asserted below.
        AppDriver.app().getSharedPreferences("whitelist", 0).edit().putString("valmelix.com.example.mail", "1").commit();
        unlock = Screens.prompt(app);
        assertEquals(app.getString(R.string.mi_zone_wiped_msg), Screens.text(unlock, R.id.mi_zone_access_blocked_msg_view));
        assertTrue(AppDriver.app().getSharedPreferences("whitelist", 0).getAll().isEmpty());
        CreatePasswordActivity create = Screens.open(CreatePasswordActivity.class, new Intent(), MdmClient.PACKAGE).get();
        assertEquals(app.getString(R.string.mi_zone_wiped_msg), Screens.text(create, R.id.mi_zone_access_blocked_msg_view));
    }
}
