/*
 * Asks the user whether to turn on fingerprint login and records the answer. When the view is
 * created it checks the device. Without a secure lock screen or an enrolled fingerprint it jumps
 * to the NO_FINGERPRINT_ENROLLED step; otherwise it draws FINGERPRINT_SETUP_START. Two buttons
 * read the current EnableStep to decide whether to move to another step or to end through
 * onSetupResult. That method stores the chosen SetupOption in FingerprintPrefs, reports it to the
 * EnableListener (the host activity, or failing that the parent fragment) and dismisses.
 */
package com.valmelix.locksmith.login.fingerprint.userinterface;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.valmelix.locksmith.R;
import com.valmelix.locksmith.login.biometric.fingerprint.FingerprintPrefs;
import com.valmelix.locksmith.login.biometric.fingerprint.FingerprintUtils;
import com.valmelix.logger.LogHelper;

public class EnableFingerprintAuthDialog extends DialogFragment {
    private static final String TAG = EnableFingerprintAuthDialog.class.getSimpleName();

    private EnableListener listener;
    /**
     * Not written to saved state. After recreation it starts from FINGERPRINT_SETUP_START again,
     * and onViewCreated redoes the device check.
     */
    private EnableStep step = EnableStep.FINGERPRINT_SETUP_START;

    private View startStepView;
    private View laterView;
    private View noEnrolledView;

    private Button firstButton;
    private Button secondButton;

    public static EnableFingerprintAuthDialog newInstance() {
        EnableFingerprintAuthDialog dialog = new EnableFingerprintAuthDialog();
        dialog.step = EnableStep.FINGERPRINT_SETUP_START;
        return dialog;
    }

    /**
     * Each ending of the dialog passes through here. The option is saved first, a toast appears
     * only for YES, then the listener is told and the dialog dismissed.
     */
    private void onSetupResult(FingerprintUtils.SetupOption result) {
        FingerprintPrefs.setSetupOption(result);
        if (result == FingerprintUtils.SetupOption.YES) {
            String toastMessage = getContext().getResources().getString(R.string.fingerprint_login_enabled);
            Toast.makeText(getContext(), toastMessage, Toast.LENGTH_LONG).show();
        }
        listener.onEnableResult(result);
        dismiss();
    }

    /**
     * Intermediate step: the user declined for now and is next offered a choice between never and
     * later.
     */
    private void onNotNow() {
        step = EnableStep.FINGERPRINT_SETUP_NOT_NOW;
        applyStep();
    }

    private void onNoFingerprintEnrolled() {
        step = EnableStep.NO_FINGERPRINT_ENROLLED;
        applyStep();
    }

    /**
     * Each case sets the window title through getDialog() and switches panels, so the views bound
     * in onViewCreated must exist. NOT_NOW hides only the start panel. NO_FINGERPRINT_ENROLLED
     * also forces both buttons visible.
     */
    private void applyStep() {
        switch (step) {
            case FINGERPRINT_SETUP_START:
                getDialog().setTitle(getString(R.string.fingerprint_login));
                firstButton.setText(R.string.not_now);
                secondButton.setText(R.string.yes);

                startStepView.setVisibility(View.VISIBLE);
                break;
            case FINGERPRINT_SETUP_NOT_NOW:
                getDialog().setTitle(getString(R.string.fingerprint_title));
                firstButton.setText(R.string.never);
                secondButton.setText(R.string.yes_later);

                startStepView.setVisibility(View.GONE);
                laterView.setVisibility(View.VISIBLE);
                break;
            case NO_FINGERPRINT_ENROLLED:
                getDialog().setTitle(getString(R.string.set_up_fingerprint_login));
                startStepView.setVisibility(View.GONE);
                noEnrolledView.setVisibility(View.VISIBLE);
                firstButton.setText(R.string.not_now);
                firstButton.setVisibility(View.VISIBLE);
                secondButton.setText(R.string.go_to_settings);
                secondButton.setVisibility(View.VISIBLE);
                break;
            default:
                // Reached only if an EnableStep value has no case here.
                LogHelper.assertFailure(TAG, "Unknown step: " + step);
                break;
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The left icon can be set only because onCreateView requested FEATURE_LEFT_ICON earlier.
        getDialog().setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, R.drawable.ic_fp);
        // Not cancelable, so the dialog ends only through onSetupResult.
        getDialog().setCancelable(false);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The activity is checked before the parent fragment. An activity that implements
        // EnableListener is used even when the dialog is shown from a fragment that also
        // implements it.
        if (getActivity() != null && getActivity() instanceof EnableListener) {
            listener = (EnableListener) getActivity();
        } else if (getParentFragment() != null && getParentFragment() instanceof EnableListener) {
            listener = (EnableListener) getParentFragment();
        } else {
            throw new ClassCastException(context.toString() + " must implement "
                   + EnableListener.class.getSimpleName());
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // STYLE_NORMAL keeps the window title, which applyStep sets for each step.
        setStyle(STYLE_NORMAL, android.R.style.Theme_Material_Light_Dialog);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Window features must be requested before the dialog's content is set, and DialogFragment
        // sets it only after this view is returned.
        getDialog().requestWindowFeature(Window.FEATURE_LEFT_ICON);
        return inflater.inflate(R.layout.fingerprint_dialog_setup_container, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        this.firstButton = (Button) view.findViewById(R.id.first_dialog_button);
        this.firstButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // First button: from START it moves to the NOT_NOW step. From NOT_NOW (labelled
                // never) and from the no-enrolled step it ends with NO.
                switch (step) {
                    case FINGERPRINT_SETUP_START:
                        onNotNow();
                        break;
                    case FINGERPRINT_SETUP_NOT_NOW:
                        onSetupResult(FingerprintUtils.SetupOption.NO);
                        break;
                    case NO_FINGERPRINT_ENROLLED:
                        onSetupResult(FingerprintUtils.SetupOption.NO);
                        break;
                }
            }
        });
        this.secondButton = (Button) view.findViewById(R.id.second_dialog_button);
        this.secondButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Second button: YES from START, LATER from NOT_NOW. From the no-enrolled step it
                // opens the security settings and still records NO, then dismisses.
                switch (step) {
                    case FINGERPRINT_SETUP_START:
                        onSetupResult(FingerprintUtils.SetupOption.YES);
                        break;
                    case FINGERPRINT_SETUP_NOT_NOW:
                        onSetupResult(FingerprintUtils.SetupOption.LATER);
                        break;
                    case NO_FINGERPRINT_ENROLLED:
                        FingerprintUtils.openSecuritySettings(getContext());
                        onSetupResult(FingerprintUtils.SetupOption.NO);
                        break;
                }
            }
        });

        this.startStepView = view.findViewById(R.id.fingerprint_dialog_setup_start);
        this.laterView = view.findViewById(R.id.fingerprint_setup_later);
        this.noEnrolledView = view.findViewById(R.id.no_fingerprint_enrolled);

        // A device without a secure lock screen is handled the same as one with no enrolled
        // fingerprint: both show the setup hint instead of the start step.
        if (!FingerprintUtils.isDeviceSecure(getContext())) {
            onNoFingerprintEnrolled();
        } else if (!FingerprintUtils.hasEnrolled(getContext())) {
            onNoFingerprintEnrolled();
        } else {
            // The only path that draws FINGERPRINT_SETUP_START.
            applyStep();
        }
    }

    public interface EnableListener {
        void onEnableResult(FingerprintUtils.SetupOption result);
    }

    public enum EnableStep {
        FINGERPRINT_SETUP_START,
        FINGERPRINT_SETUP_NOT_NOW,
        NO_FINGERPRINT_ENROLLED,
    }
}
