package com.valmelix.locksmith;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;

import com.valmelix.logger.LogHelper;

import wrapping.actions.ActionNames;

/**
 * Hands a wrapped app's intent on to the platform app that handles it: the same intent with the
 * unwrapped action, data and extras, and no component. The subclass decides which intents may
 * leave the container. The activity finishes either way.
 */
public abstract class PassthroughActivity extends Activity {
    private static final String TAG = "PassthroughActivity";

    /** True when the intent may be handed on to the platform app. */
    protected abstract boolean isPassthroughAllowed(Intent intent);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent input = getIntent();
        if (input != null && isPassthroughAllowed(input)) {
            Intent forward = new Intent(input);
            forward.setAction(ActionNames.unwrap(input.getAction()));
            forward.setComponent(null);
            forward.setPackage(null);
            int flags = input.getFlags() & ~Intent.FLAG_ACTIVITY_FORWARD_RESULT;
            if (getCallingActivity() != null) {
                // The caller waits for a result: the platform app answers it.
                flags |= Intent.FLAG_ACTIVITY_FORWARD_RESULT;
            }
            forward.setFlags(flags);
            LogHelper.discard(TAG, "Passthrough: " + input + " -> " + forward);
            try {
                startActivity(forward);
            } catch (ActivityNotFoundException e) {
                LogHelper.warn(TAG, "No activity for " + forward);
            }
        } else {
            LogHelper.warn(TAG, "Passthrough not allowed: " + input);
        }
        finish();
    }
}
