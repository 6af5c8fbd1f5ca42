/*
 * Checks the key receiver in two steps. After a newer key is put in the provider, getKey keeps
 * returning the old key until ACTION_FORGET_KEY is broadcast with the access permission, and only
 * then returns the new one. ACTION_WIPE then makes the process exit with status 0 and leaves the
 * WIPE marker file in the files directory. With that file present, the unlock screen shows the
 * blocked message.
 */
package com.valmelix.locksmith;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.valmelix.locksmith.login.password.userinterface.EnterPasswordActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.security.Permission;

/** LockSmithWrapper's receiver: ACTION_FORGET_KEY drops the key held in memory, ACTION_WIPE marks the wipe and ends. */
@RunWith(RobolectricTestRunner.class)
public class WipeAndForgetKeyTest {

    private static final String PERMISSION = "com.valmelix.locksmith.permission.ACCESS_KEY";

    @Test
    public void forgetsTheKeyAndWipes() throws Exception {
        Context app = AppDriver.app();
        AppDriver.createPassword();
        byte[] first = LockSmithWrapper.getKey();
        byte[] next = PasswordKeyManager.randomBytes(first.length);
        PasswordKeyManager.storeKeyInProvider(next);
        // The cached key is still returned, so getKey serves it from memory and does not read the
        // provider again until it is told to forget.
        assertArrayEquals(first, LockSmithWrapper.getKey());
        app.sendBroadcast(new Intent("com.valmelix.locksmith.ACTION_FORGET_KEY"), PERMISSION);
        AppDriver.run();
        assertArrayEquals(next, LockSmithWrapper.getKey());

        // This security manager allows every permission but turns System.exit into a
        // SecurityException carrying the status. That lets the exit be checked without ending the
        // JVM, and finally removes the manager again even when the assertion fails.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            app.sendBroadcast(new Intent("com.valmelix.locksmith.ACTION_WIPE"), PERMISSION);
            shadowOf(Looper.getMainLooper()).idle();
            fail("the process goes on");
        } catch (SecurityException e) {
            assertEquals("exit 0", e.getMessage());
        } finally {
            System.setSecurityManager(null);
        }
        assertTrue(new File(app.getFilesDir(), "com.valmelix.locksmith.WIPE").exists());
        EnterPasswordActivity screen = Robolectric.buildActivity(EnterPasswordActivity.class).setup().get();
        assertEquals(app.getString(R.string.mi_zone_access_blocked_msg), Screens.text(screen, R.id.mi_zone_access_blocked_msg_view));
    }
}
