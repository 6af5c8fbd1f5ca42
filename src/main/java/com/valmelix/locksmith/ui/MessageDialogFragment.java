/*
 * Shows a one-button message dialog whose text comes from a string resource id stored in the
 * fragment arguments. Create it through newInstance, because onCreateDialog reads that id back
 * with requireArguments. Pressing OK calls onConfirm on the parent fragment, but only when the
 * parent implements ConfirmListener.
 */
package com.valmelix.locksmith.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.StringRes;
import androidx.fragment.app.DialogFragment;

import com.valmelix.locksmith.R;

/**
 * A message with one button; confirming it calls the parent fragment's ConfirmListener.
 */
public class MessageDialogFragment extends DialogFragment {

    private static final String ARG_MESSAGE = "message";

    public interface ConfirmListener {
        void onConfirm();
    }

    /**
     * Keeping the id in the arguments Bundle lets the framework recreate the dialog with the same
     * message, for example after a configuration change.
     */
    public static MessageDialogFragment newInstance(@StringRes int message) {
        final MessageDialogFragment fragment = new MessageDialogFragment();
        final Bundle args = new Bundle();
        args.putInt(ARG_MESSAGE, message);
        fragment.setArguments(args);
        return fragment;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setMessage(requireArguments().getInt(ARG_MESSAGE))
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // When the dialog is hosted by an activity, or its parent is not a
                        // listener, pressing OK only closes the dialog.
                        if (getParentFragment() instanceof ConfirmListener) {
                            ((ConfirmListener) getParentFragment()).onConfirm();
                        }
                    }
                })
                .create();
    }
}
