/*
 * Checks the password flow when the MDM client reports TIMA in use, with TimaKeyStore's static
 * locked flag making its calls fail and its entries map holding the stored key. One ordered test
 * switches that flag around each step: creation failing and then succeeding, the MDM client's
 * is_tima_used query, unlock, a check with the key entry removed, unlock with the keystore locked,
 * and the change-password and login-options screens with it locked. State in MdmClient,
 * TimaKeyStore, the preferences and the password store carries from step to step, so the order
 * matters.
 */
package com.valmelix.locksmith.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;

import com.elrero.MdmClient;
import com.valmelix.device.TimaKeyStore;
import com.valmelix.locksmith.AppDriver;
import com.valmelix.locksmith.PasswordKeyManager;
import com.valmelix.locksmith.R;
import com.valmelix.locksmith.Screens;
import com.valmelix.locksmith.login.fingerprint.userinterface.ToggleFingerprintAuthActivity;
import com.valmelix.locksmith.login.password.PasswordPrefs;
import com.valmelix.locksmith.login.password.userinterface.ChangePasswordActivity1;
import com.valmelix.locksmith.login.password.userinterface.CreatePasswordActivity;
import com.valmelix.locksmith.login.password.userinterface.EnterPasswordActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

/** Job 7: where the MDM client says TIMA is in use, the password key goes through the device keystore TIMAKeyStore. */
@RunWith(RobolectricTestRunner.class)
public class TimaTest {

    @Test
    public void keyIsKeptInTheDeviceKeystoreAndItsFailureRetires() throws Exception {
        // Runs AsyncTask work inline, so each typed password is fully processed before the next
        // assertion.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        MdmClient.useTima = true;
        shadowOf(AppDriver.app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_CONTACTS,
                Manifest.permission.CAMERA, Manifest.permission.CALL_PHONE);
        // A keystore that fails the setup is reported as such, not as a set password.
        TimaKeyStore.locked = true;
        CreatePasswordActivity create = Screens.open(CreatePasswordActivity.class, new Intent(), MdmClient.PACKAGE).get();
        Screens.type(create, R.id.mi_zone_setup_password, "Birch-2718");
        Screens.type(create, R.id.mi_zone_setup_confirm_password, "Birch-2718");
        assertEquals(2, shadowOf(create).getResultCode());
        TimaKeyStore.locked = false;
        // The retry opens a new screen with the keystore unlocked; the failed one has already set
        // its result.
        create = Screens.open(CreatePasswordActivity.class, new Intent(), MdmClient.PACKAGE).get();
        Screens.type(create, R.id.mi_zone_setup_password, "Birch-2718");
        Screens.type(create, R.id.mi_zone_setup_confirm_password, "Birch-2718");
        assertEquals(Activity.RESULT_OK, shadowOf(create).getResultCode());
        // The key sits under tima_key_alias in the entries map; the later steps remove and restore
        // that same entry.
        assertTrue(TimaKeyStore.entries.containsKey("tima_key_alias"));
        // The is_tima_used query answers with one string column, here expected to be true.
        Cursor used = AppDriver.fromMdmClient("is_tima_used");
        used.moveToFirst();
        assertEquals("true", used.getString(0));
        used.close();

        PasswordKeyManager.logout(true);
        Activity app = Robolectric.buildActivity(Activity.class).setup().get();
        EnterPasswordActivity unlock = Screens.prompt(app);
        Screens.type(unlock, R.id.mi_zone_current_password, "Birch-2718");
        // Result code 1 is the same one UnlockTest checks after a correct password.
        assertEquals(1, shadowOf(unlock).getResultCode());

        // Without the keystore's entry the password is only wrong.
        Object[] entry = TimaKeyStore.entries.remove("tima_key_alias");
        // checkPassword is called directly, with no screen, so the missing entry only makes the
        // check return false; the entry is put back so the following steps use the same key.
        assertFalse(PasswordKeyManager.checkPassword("Birch-2718".toCharArray()));
        TimaKeyStore.entries.put("tima_key_alias", entry);

        // A whitelist entry is written first so the locked-keystore unlock below can be seen to
        // empty the whole whitelist preferences.
        AppDriver.app().getSharedPreferences("whitelist", 0).edit().putString("valmelix.com.example.mail", "1").commit();
        TimaKeyStore.locked = true;
        PasswordKeyManager.logout(true);
        unlock = Screens.prompt(app);
        Screens.type(unlock, R.id.mi_zone_current_password, "Birch-2718");
        // With the keystore locked, a correct password shows the tima_locked toast, sets
        // MdmClient.timaLocked and clears the whitelist, yet the screen still ends with result
        // code 1.
        assertEquals(AppDriver.app().getString(R.string.tima_locked), ShadowToast.getTextOfLatestToast());
        assertTrue(MdmClient.timaLocked);
        assertTrue(AppDriver.app().getSharedPreferences("whitelist", 0).getAll().isEmpty());
        assertEquals(1, shadowOf(unlock).getResultCode());

        // A new password: checking it on the change and login-options screens ends them too, with no failed attempt counted.
        for (Class<? extends Activity> screen : Arrays.asList(ChangePasswordActivity1.class, ToggleFingerprintAuthActivity.class)) {
            TimaKeyStore.locked = false;
            // Each pass recreates the password while the keystore is unlocked and then locks it,
            // so only the check on the opened screen meets the locked keystore.
            PasswordKeyManager.createPassword(AppDriver.app(), "Birch-2718".toCharArray(), 1, false);
            TimaKeyStore.locked = true;
            Activity check = Screens.open(screen, new Intent(), MdmClient.PACKAGE).get();
            Screens.type(check, R.id.mi_zone_current_password, "Birch-2718");
            assertTrue(check.isFinishing());
            // The failed-attempt count stays at 0, so a locked keystore is not counted as a wrong
            // password.
            assertEquals(0, PasswordPrefs.getFailedAttempts());
        }
    }
}
