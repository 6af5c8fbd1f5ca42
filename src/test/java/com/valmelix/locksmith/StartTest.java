package com.valmelix.locksmith;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.elrero.MdmClient;
import com.valmelix.locksmith.login.password.userinterface.EnterPasswordActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/** The start: the app boots with the MDM client registered and the launcher hands off. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void bootsStartsCoreServiceAndLauncherHandsOffToTheMdmClient() {
        // Runs pending work so the start-up is complete.
        AppDriver.run();
        assertTrue(LockSmithWrapper.libsLoaded);
        // The running notification has id 1.
        assertEquals("LockSmith is running", AppDriver.notificationText(1));

        // The launcher first asks for the unlock screen.
        Robolectric.buildActivity(Launcher.class).setup();
        Intent unlock = shadowOf(AppDriver.app()).getNextStartedActivity();
        assertEquals(EnterPasswordActivity.class.getName(), unlock.getComponent().getClassName());

        // No password yet: the unlock screen hands off to the MI zone in the MDM client.
        Robolectric.buildActivity(EnterPasswordActivity.class, unlock).setup();
        Intent miZone = shadowOf(AppDriver.app()).getNextStartedActivity();
        assertEquals(MdmClient.MAIN_ACTIVITY, miZone.getComponent().getClassName());
        assertTrue(miZone.getBooleanExtra("com.valmelix.locksmith.LOAD_MI_ZONE", false));
        assertEquals(AppDriver.app().getString(R.string.locksmith_no_password), ShadowToast.getTextOfLatestToast());

        // After the app terminates, a later init takes the context again.
        AppDriver.app().onTerminate();
        // After onTerminate a new init must take the context again; the broadcast below needs it.
        LockSmithWrapper.init(AppDriver.app());
        LockSmithWrapper.forgetKeyAndBroadcast();
        List<Intent> sent = shadowOf(AppDriver.app()).getBroadcastIntents();
        // Only the last broadcast is checked, since start-up may send others before it.
        assertEquals("com.valmelix.locksmith.ACTION_FORGET_KEY", sent.get(sent.size() - 1).getAction());
    }
}
