package com.valmelix.locksmith;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.valmelix.locksmith.login.password.userinterface.EnterPasswordActivity;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

/** Drives the login screens as their callers do: started for result by a package, typed into, tapped. */
public final class Screens {

    /**
     * This class holds static helpers only and is never instantiated.
     */
    private Screens() {
    }

    /** Starts the screen for result by the caller package (null: a plain start, no result read). */
    public static <T extends Activity> ActivityController<T> open(Class<T> cls, Intent intent, String caller) {
        ActivityController<T> controller = Robolectric.buildActivity(cls, intent);
        // The calling package and activity are set before setup, so the screen already sees its
        // caller when it is created.
        if (caller != null) {
            shadowOf(controller.get()).setCallingPackage(caller);
            shadowOf(controller.get()).setCallingActivity(new ComponentName(caller, "Caller"));
        }
        controller.setup();
        // Work the screen posts while starting is run before the controller is returned.
        AppDriver.run();
        return controller;
    }

    /** Types the text into the field and presses Done. */
    public static void type(Activity activity, int fieldId, String text) {
        TextView field = activity.findViewById(fieldId);
        field.setText(text);
        // This fires the field's editor action as the keyboard's Done key would.
        field.onEditorAction(EditorInfo.IME_ACTION_DONE);
        AppDriver.run();
    }

    /** Taps the view with the id in the dialog fragment shown under the tag. */
    public static void tap(FragmentActivity activity, String dialogTag, int id) {
        ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(dialogTag)).requireView().findViewById(id).performClick();
        // Work started by the tap runs before the caller checks the result.
        AppDriver.run();
    }

    /** The app (here a plain activity of it) asks for the password as wrapped screens do, with request 65281. */
    public static EnterPasswordActivity prompt(Activity caller) {
        // The started-for-result intent is taken from the caller, and the screen is then built by
        // hand as that caller package.
        LockSmithWrapper.promptPassword(caller);
        ShadowActivity.IntentForResult started = shadowOf(caller).getNextStartedActivityForResult();
        LockSmithWrapper.clearActivityRef();
        return open(EnterPasswordActivity.class, started.intent, caller.getPackageName()).get();
    }

    public static String text(Activity activity, int id) {
        // getText is a CharSequence; String.valueOf turns it into a String for comparison.
        return String.valueOf(((TextView) activity.findViewById(id)).getText());
    }
}
