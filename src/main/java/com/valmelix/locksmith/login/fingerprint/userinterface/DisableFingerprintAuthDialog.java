/*
 * Runs a confirmation dialog for turning fingerprint login off, driven by a DisableStep held in
 * the fragment. The host activity must implement DisableListener, which onAttach enforces. The
 * listener hears onDisableConfirmed when the user agrees and onDisableDone when the dialog closes
 * through either button. Views are bound in onViewCreated, and after that applyStep redraws the
 * title, buttons and panels for the current step. The step is saved to the instance state, so a
 * recreated dialog resumes where it left off.
 */
package com.valmelix.locksmith.login.fingerprint.userinterface;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.valmelix.locksmith.R;

public class DisableFingerprintAuthDialog extends DialogFragment {
    /**
     * Bundle key under which onSaveInstanceState stores the current step and onCreate reads it
     * back.
     */
    private static final String KEY_STEP = "KEY_STEP";
    private DisableListener listener;
    /**
     * Current screen; both applyStep and the second button's handler read it, to pick the layout
     * and to decide what a tap does.
     */
    private DisableStep step = DisableStep.START;

    private View startStepView;
    private View confirmStepView;

    /**
     * Panel made visible only by the DISABLE_IN_ACP step.
     */
    private View disabledInAcpView;
    private Button firstButton;
    private Button secondButton;
    private TextView titleView;

    /**
     * The toast uses the application context, which outlives this dialog, since the dialog is
     * dismissed right after.
     */
    private void finishDisable() {
        Context context = getActivity().getApplicationContext();
        String toastMessage = context.getResources().getString(R.string.fingerprint_login_disabled);
        Toast.makeText(context, toastMessage, Toast.LENGTH_LONG).show();

        listener.onDisableDone();
        dismiss();
    }

    public static DisableFingerprintAuthDialog newInstance() {
        DisableFingerprintAuthDialog dialog = new DisableFingerprintAuthDialog();
        dialog.step = DisableStep.START;
        return dialog;
    }

    /**
     * The step is assigned to the field directly rather than put in fragment arguments; after
     * recreation, onCreate replaces it from the saved state.
     */
    public static DisableFingerprintAuthDialog newInstanceAtStep(DisableStep step) {
        DisableFingerprintAuthDialog dialog = new DisableFingerprintAuthDialog();
        dialog.step = step;
        return dialog;
    }

    /**
     * The listener is told when the user taps yes, before the CONFIRM screen shows. The later OK
     * tap only closes the dialog through finishDisable.
     */
    private void onStartConfirmed() {
        listener.onDisableConfirmed();
        step = DisableStep.CONFIRM;
        applyStep();
    }

    /**
     * Needs the views bound in onViewCreated; before that the fields are null. START only changes
     * texts and leaves panel visibility as the layout defines it. CONFIRM and DISABLE_IN_ACP hide
     * the first button, so only the second button remains.
     */
    private void applyStep() {
        switch (step) {
            case START:
                titleView.setText(getString(R.string.disable_fingerprint_auth_title));
                firstButton.setText(getString(R.string.cancel));
                secondButton.setText(getString(R.string.yes));
                break;
            case CONFIRM:
                titleView.setText(getString(R.string.fingerprint_login_disabled_title));

                firstButton.setVisibility(View.GONE);
                secondButton.setText(getString(R.string.ok));

                startStepView.setVisibility(View.GONE);
                confirmStepView.setVisibility(View.VISIBLE);
                break;
            case DISABLE_IN_ACP:
                titleView.setText(getString(R.string.fingerprint_login_disabled_title));

                firstButton.setVisibility(View.GONE);
                secondButton.setText(getString(R.string.ok));

                startStepView.setVisibility(View.GONE);
                confirmStepView.setVisibility(View.GONE);
                disabledInAcpView.setVisibility(View.VISIBLE);
                break;
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Not cancelable, so back and outside taps cannot dismiss it, and every exit goes through
        // a button and the listener.
        getDialog().setCancelable(false);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Only the Context is checked, not a parent fragment, so the dialog must be shown from an
        // activity that implements DisableListener.
        if (!(context instanceof DisableListener)) {
            throw new ClassCastException(context.toString() + " must implement "
                   + DisableListener.class.getSimpleName());
        }
        listener = (DisableListener) context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // No window title, since the title text is drawn in titleView inside the inflated layout.
        setStyle(STYLE_NO_TITLE, android.R.style.Theme_Material_Light_Dialog);
        // A recreated dialog goes on at the step it had reached.
        if (savedInstanceState != null) {
            step = (DisableStep) savedInstanceState.getSerializable(KEY_STEP);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The enum is Serializable, which lets onCreate cast the stored value back to DisableStep.
        outState.putSerializable(KEY_STEP, step);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fingerprint_dialog_auth_disable_container, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        titleView = (TextView) view.findViewById(R.id.dialogTitle);

        firstButton = (Button) view.findViewById(R.id.first_dialog_button);
        firstButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Cancel path: ends without a toast and without onDisableConfirmed, yet still
                // reports onDisableDone.
                listener.onDisableDone();
                dismiss();
            }
        });
        secondButton = (Button) view.findViewById(R.id.second_dialog_button);
        secondButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // For example, at START a tap calls onStartConfirmed and switches to CONFIRM; a
                // second tap at CONFIRM runs finishDisable and dismisses.
                switch (step) {
                    case START:
                        onStartConfirmed();
                        break;
                    case CONFIRM:
                        finishDisable();
                        break;
                    case DISABLE_IN_ACP:
                        finishDisable();
                        break;
                }
            }
        });

        startStepView = view.findViewById(R.id.fingerprint_dialog_auth_disable_start);
        confirmStepView = view.findViewById(R.id.fingerprint_dialog_auth_disable_confirm);
        disabledInAcpView = view.findViewById(R.id.fingerprint_dialog_disable_in_acp);

        // Applied once here, so a restored step is drawn as soon as the views exist.
        applyStep();
    }

    public interface DisableListener {
        void onDisableConfirmed();
        void onDisableDone();
    }

    public enum DisableStep {
        START,
        CONFIRM,
        DISABLE_IN_ACP
    }
}
