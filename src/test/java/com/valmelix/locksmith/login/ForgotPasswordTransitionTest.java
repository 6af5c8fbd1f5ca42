/*
 * Captures the master key and the vspkey from the MDM client's query, switches the policy to no
 * password, logs out, and sends unlock with that vspkey and true. The launcher then starts the MDM
 * client's main activity followed by the transition alert. Confirming the alert unlocks with the
 * same master key, leaves a generated password and ends the forgot-passcode state. After a later
 * logout the launcher goes to the unlock screen, which unlocks with the same key without any
 * typing.
 */
package com.valmelix.locksmith.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;

import com.elrero.MdmClient;
import com.valmelix.locksmith.AppDriver;
import com.valmelix.locksmith.GlobalKeyHolder;
import com.valmelix.locksmith.Launcher;
import com.valmelix.locksmith.PasswordKeyManager;
import com.valmelix.locksmith.R;
import com.valmelix.locksmith.Screens;
import com.valmelix.locksmith.login.password.userinterface.EnterPasswordActivity;
import com.valmelix.locksmith.login.password.userinterface.ForgotPasswordToNoPasswordTransitionAlert;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Job 6: the passcode is forgotten while the policy no longer requires one: the launcher shows the alert and the
 * container, kept, opens with a generated passcode on the MI zone; later taps log in with that passcode.
 */
@RunWith(RobolectricTestRunner.class)
public class ForgotPasswordTransitionTest {

    @Test
    public void forgottenPasscodeGivesWayToAGeneratedOne() throws Exception {
        AppDriver.createPassword();
        // The key is read while still unlocked, so it can be compared with the key after each
        // later unlock.
        byte[] masterKey = GlobalKeyHolder.INSTANCE.getCachedKey(false);
        Cursor vsp = AppDriver.fromMdmClient("query_vspkey");
        vsp.moveToFirst();
        String vspKey = vsp.getString(0);
        AppDriver.sendPolicy("set_password_policy", "PASSWORDREQUIRED", false);
        PasswordKeyManager.logout(true);
        AppDriver.run();
        // The user forgot the passcode: the MDM client hands back the key.
        AppDriver.fromMdmClient("unlock", vspKey, "true").close();

        Robolectric.buildActivity(Launcher.class).setup();
        AppDriver.run();
        // The MDM client's main activity is started first and the alert second, so the two
        // getNextStartedActivity calls read them in that order.
        assertEquals(MdmClient.MAIN_ACTIVITY, shadowOf(AppDriver.app()).getNextStartedActivity().getComponent().getClassName());
        Intent started = shadowOf(AppDriver.app()).getNextStartedActivity();
        assertEquals(ForgotPasswordToNoPasswordTransitionAlert.class.getName(), started.getComponent().getClassName());
        Activity alert = Screens.open(ForgotPasswordToNoPasswordTransitionAlert.class, started, null).get();
        assertEquals(alert.getString(R.string.password_not_required_policy_change), Screens.text(alert, R.id.mi_zone_password_policy_change_msg));
        alert.findViewById(R.id.mi_zone_password_policy_change_action_button).performClick();
        assertTrue(alert.isFinishing());
        assertTrue(GlobalKeyHolder.INSTANCE.isUnlocked());
        // Strings built from the byte arrays are compared because assertEquals on two arrays only
        // compares references.
        assertEquals(new String(masterKey), new String(GlobalKeyHolder.INSTANCE.getCachedKey(false)));
        assertTrue(PasswordKeyManager.hasPasswordRandom());
        assertFalse(PasswordKeyManager.isForgotPasscodeInProgress());

        // Locked again, the launcher's unlock screen logs in with the generated passcode.
        PasswordKeyManager.logout(true);
        AppDriver.run();
        Robolectric.buildActivity(Launcher.class).setup();
        started = shadowOf(AppDriver.app()).getNextStartedActivity();
        assertEquals(EnterPasswordActivity.class.getName(), started.getComponent().getClassName());
        Screens.open(EnterPasswordActivity.class, started, null);
        // Simply opening the unlock screen with the launcher's intent unlocks, because the
        // generated passcode needs nothing typed.
        assertTrue(GlobalKeyHolder.INSTANCE.isUnlocked());
        assertEquals(new String(masterKey), new String(GlobalKeyHolder.INSTANCE.getCachedKey(false)));
    }
}
