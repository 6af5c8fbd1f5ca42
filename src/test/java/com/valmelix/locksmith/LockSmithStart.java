/*
 * Prints what the start shows instead of asserting anything. It runs the start, prints the MDM
 * registration, the native library flag and notification 1, then builds the Launcher and follows
 * each activity it starts. Only EnterPasswordActivity is built in turn, so screens it opens are
 * printed as well. A final run lets posted work finish before the notification is printed again.
 */
package com.valmelix.locksmith;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.valmelix.locksmith.login.password.userinterface.EnterPasswordActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * The start command (README): boots LockSmithApplication with the MDM client installed, runs CoreService, taps
 * the launcher icon and prints what a person would see.
 */
@RunWith(RobolectricTestRunner.class)
public class LockSmithStart {

    @Test
    public void start() {
        AppDriver.run();
        System.out.println("== LockSmith started; MDM client registered: " + MiClientConnector.isClientRegistered());
        System.out.println("   native libraries loaded: " + LockSmithWrapper.libsLoaded);
        System.out.println("   notification: " + AppDriver.notificationText(1));
        System.out.println("== Launcher tapped");
        Robolectric.buildActivity(Launcher.class).setup();
        // Each getNextStartedActivity call takes one queued intent, so the loop ends once every
        // queued start has been printed.
        Intent next = shadowOf(AppDriver.app()).getNextStartedActivity();
        while (next != null) {
            System.out.println("   opens: " + next.getComponent().flattenToShortString());
            if (next.getComponent().getClassName().equals(EnterPasswordActivity.class.getName())) {
                Robolectric.buildActivity(EnterPasswordActivity.class, next).setup();
            }
            next = shadowOf(AppDriver.app()).getNextStartedActivity();
        }
        System.out.println("   toast: " + ShadowToast.getTextOfLatestToast());
        AppDriver.run();
        System.out.println("   notification: " + AppDriver.notificationText(1));
    }
}
