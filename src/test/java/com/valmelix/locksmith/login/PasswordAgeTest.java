package com.valmelix.locksmith.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;

import com.elrero.MdmClient;
import com.valmelix.locksmith.AppDriver;
import com.valmelix.locksmith.GlobalKeyHolder;
import com.valmelix.locksmith.PasswordKeyManager;
import com.valmelix.locksmith.R;
import com.valmelix.locksmith.Screens;
import com.valmelix.locksmith.login.password.userinterface.ChangePasswordActivity1;
import com.valmelix.locksmith.login.password.userinterface.EnterPasswordActivity;
import com.valmelix.mdm.appconfig.DatabaseHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.time.Duration;

/**
 * The password history behind the unlock's maximum-age rule: a history of 0 keeps one dated row after a change, and
 * a password older than the maximum age (28 days; 30 days of milliseconds pass the int range) must be changed.
 */
@RunWith(RobolectricTestRunner.class)
public class PasswordAgeTest {

    @Test
    public void unlockAsksForAChangeOnlyOnceThePasswordIsOlderThanTheMaximumAge() throws Exception {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        AppDriver.ownKeyProviderCalls();
        PasswordKeyManager.createPassword(AppDriver.app(), "Spruce-101".toCharArray(), 1, true);
        // A history of 0 still keeps one dated row, which the age check below reads. MAXAGE is 28
        // days.
        AppDriver.sendPolicy("set_password_policy", "HISTORY", 0, "MAXAGE", 28);
        // The container locks and drops the key, so the change opens the history only when it stores the new password.
        PasswordKeyManager.doLogout(true, true);
        ChangePasswordActivity1 change = Screens.open(ChangePasswordActivity1.class, new Intent(), MdmClient.PACKAGE).get();
        Screens.type(change, R.id.mi_zone_current_password, "Spruce-101");
        Screens.type(change, R.id.mi_zone_new_password, "Spruce-202");
        Screens.type(change, R.id.mi_zone_confirm_password, "Spruce-202");
        assertEquals(Activity.RESULT_OK, shadowOf(change).getResultCode());

        PasswordKeyManager.logout(true);
        Activity app = Robolectric.buildActivity(Activity.class).setup().get();
        EnterPasswordActivity unlock = Screens.prompt(app);
        Screens.type(unlock, R.id.mi_zone_current_password, "Spruce-202");
        // A new password unlocks with result 1 and starts no forced change.
        assertEquals(1, shadowOf(unlock).getResultCode());
        assertNull(shadowOf(unlock).getNextStartedActivityForResult());

        ContentValues thirtyDaysAgo = new ContentValues();
        // 30 days is 30 × 86,400,000 = 2,592,000,000 ms, above the int maximum of 2,147,483,647,
        // so the value stays a long. It is also past the 28-day maximum.
        thirtyDaysAgo.put("pwdCreateTime", System.currentTimeMillis() - Duration.ofDays(30).toMillis());
        // With no where clause every pwdHistory row is back-dated, here the single one.
        DatabaseHelper.INSTANCE.getWritableDatabase2(AppDriver.app()).update("pwdHistory", thirtyDaysAgo, null, null);
        PasswordKeyManager.logout(true);
        unlock = Screens.prompt(app);
        Screens.type(unlock, R.id.mi_zone_current_password, "Spruce-202");
        // The right password now starts the change screen for a result instead of finishing.
        Intent forced = shadowOf(unlock).getNextStartedActivityForResult().intent;
        assertEquals(ChangePasswordActivity1.class.getName(), forced.getComponent().getClassName());
        // Back on the change screen: the container is locked again and the unlock is cancelled.
        shadowOf(unlock).receiveResult(forced, Activity.RESULT_CANCELED, null);
        assertFalse(GlobalKeyHolder.INSTANCE.isUnlocked());
        assertTrue(unlock.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(unlock).getResultCode());
    }
}
