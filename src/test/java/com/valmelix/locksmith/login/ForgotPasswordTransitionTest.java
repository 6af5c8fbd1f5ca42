package com.valmelix.locksmith.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.valmelix.locksmith.AppConnectContainer;
import com.valmelix.locksmith.AppDriver;
import com.valmelix.locksmith.PasswordKeyManager;
import com.valmelix.locksmith.R;
import com.valmelix.locksmith.Screens;
import com.valmelix.locksmith.login.password.userinterface.ForgotPasswordToNoPasswordTransitionAlert;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 6: a forgotten passcode while the policy no longer requires one: the container unlocks with a generated one. */
@RunWith(RobolectricTestRunner.class)
public class ForgotPasswordTransitionTest {

    @Test
    public void unlockShowsTheAlertWhichCloses() {
        Screens.policy(Screens.parm("PASSWORDREQUIRED", false));
        PasswordKeyManager.setForgotPasscodeInProgress(true);
        assertTrue(AppConnectContainer.getInstance(AppDriver.app()).unlock());
        Intent started = shadowOf(AppDriver.app()).getNextStartedActivity();
        assertEquals(ForgotPasswordToNoPasswordTransitionAlert.class.getName(), started.getComponent().getClassName());
        assertTrue(PasswordKeyManager.hasPasswordRandom());

        Activity alert = Screens.open(ForgotPasswordToNoPasswordTransitionAlert.class, started, null).get();
        assertEquals(alert.getString(R.string.password_not_required_policy_change), Screens.text(alert, R.id.mi_zone_password_policy_change_msg));
        alert.findViewById(R.id.mi_zone_password_policy_change_action_button).performClick();
        assertTrue(alert.isFinishing());
    }
}
