/*
 * Shows the new-password form, checks the entry against the password policy, and hands it to
 * PasswordKeyManager, reporting the outcome through the host's PasswordFragmentListener. onAttach
 * binds the listener. onCreateView either skips the form by saving a generated device-based
 * password, when the isPasswordRequired argument is false, or inflates it, after which
 * onViewCreated binds the views and wires the listeners. Pressing done on the confirm field runs
 * validateNewPassword, then either opens the fingerprint dialog, whose answer arrives in
 * onEnableResult, or saves directly. Password text is copied into char arrays that are wiped after
 * use, and both fields are emptied after a save attempt.
 */
package com.valmelix.locksmith.login.password.userinterface;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.valmelix.locksmith.PasswordKeyManager;
import com.valmelix.locksmith.MiClientConnector;
import com.valmelix.locksmith.R;
import com.valmelix.locksmith.login.biometric.fingerprint.FingerprintUtils;
import com.valmelix.locksmith.login.fingerprint.userinterface.EnableFingerprintAuthDialog;
import com.valmelix.locksmith.login.password.PasswordPolicy;
import com.valmelix.locksmith.login.password.PasswordPrefs;
import com.valmelix.locksmith.login.password.PasswordSettings;
import com.valmelix.locksmith.login.password.PasswordUtils;
import com.valmelix.locksmith.secure.SecureBuffer;
import com.valmelix.locksmith.storage.TimaKeyException;
import com.valmelix.locksmith.storage.TimaKeyStoreUtils;
import com.valmelix.locksmith.util.Util;
import com.valmelix.logger.LogHelper;
import com.google.android.material.textfield.TextInputEditText;

import java.util.Arrays;

public class CreatePasswordFragment extends Fragment implements EnableFingerprintAuthDialog.EnableListener {
    private static final String logTag = CreatePasswordFragment.class.getSimpleName();

    /**
     * Argument key set by newInstance and read in onCreateView to choose between showing the form
     * and skipping it.
     */
    private static final String KEY_IS_PASSWORD_REQUIRED = "KEY_IS_PASSWORD_REQUIRED";
    private ProgressBar strengthBar1;
    private ProgressBar strengthBar2;
    private ProgressBar strengthBar3;
    private TextView strengthFeedbackView;
    private boolean passwordVisible;
    private TextView passwordSpecView;
    private TextInputEditText passwordInput;
    private TextInputEditText confirmInput;
    private TextView mismatchView;
    private PasswordFragmentListener listener;
    private ImageButton showPasswordButton;
    private InputMethodManager inputMethodManager;
    private TextView titleView;
    /**
     * Effective rule for both fields. It starts from the settings in bindViews and switches to
     * COMPLEX when the user taps the complex-password button.
     */
    private PasswordSettings.ComplexityRule passwordType;
    private Button complexPasswordButton;
    /**
     * The one PasswordStrengthWatcher on passwordInput; it is detached and reattached around
     * visibility changes.
     */
    private TextWatcher strengthWatcher;
    private LinearLayout strengthMeter;

    public static CreatePasswordFragment newInstance(boolean isPasswordRequired) {
        CreatePasswordFragment fragment = new CreatePasswordFragment();
        Bundle args = new Bundle();
        args.putBoolean(KEY_IS_PASSWORD_REQUIRED, isPasswordRequired);
        fragment.setArguments(args);
        return fragment;
    }

    private void handleFocusChange(View v, boolean hasFocus, PasswordSettings.ComplexityRule passwordType) {
        if (hasFocus) {
            // The complex-password button reappears on focus only for a SIMPLE_NUMERIC rule with a
            // minimum length of 4, the same condition setUpComplexButton uses.
            if (PasswordSettings.ComplexityRule.SIMPLE_NUMERIC == passwordType
                    && PasswordSettings.getInstance().getMinLength() == 4) {

                complexPasswordButton.setVisibility(View.VISIBLE);
            }
        } else {
            // On focus loss the button becomes INVISIBLE rather than GONE, which keeps its layout
            // space. A password failing the complexity rule is marked POOR with the requirement
            // shown as an error, while a passing one leaves the watcher's last output in place.
            complexPasswordButton.setVisibility(View.INVISIBLE);
            char [] password = Util.editTextToChars(passwordInput);
            boolean valid = PasswordPolicy.getInstance().meetsComplexity(password);
            // The copy is wiped right after the check so it does not outlive this call.
            PasswordUtils.wipe(password);
            if (!valid) {
                PasswordFieldHelper.updateStrengthIndicator(getContext(), strengthBar1, strengthBar2,
                        strengthBar3, strengthFeedbackView, PasswordSettings.PasswordStrength.POOR);
                String requirement = PasswordFieldHelper.getRequirementText(getContext());
                PasswordFieldHelper.showErrorMessage(getContext(), passwordSpecView, true, requirement);
            }
        }
    }

    private void resetToComplexPassword() {
        passwordType = PasswordSettings.ComplexityRule.COMPLEX;
        // Clearing passwordInput also fires strengthWatcher, which empties the confirm field again
        // and shows NONE, because empty text is under the minimum length.
        passwordInput.setText("");
        confirmInput.setText("");
        complexPasswordButton.setVisibility(View.INVISIBLE);
        // Both fields go to TYPE_NULL before configureInputType applies the COMPLEX type. The
        // button is hidden because nothing switches the rule back.
        passwordInput.setInputType(InputType.TYPE_NULL);
        confirmInput.setInputType(InputType.TYPE_NULL);
        PasswordFieldHelper.configureInputType(passwordInput, passwordType, passwordVisible);
        PasswordFieldHelper.configureInputType(confirmInput, passwordType, passwordVisible);
    }

    /**
     * Posted by setUpPasswordInput with a 500 ms delay to open the soft keyboard on the password
     * field.
     */
    private final Runnable showKeyboardTask = new Runnable() {
        @Override
        public void run() {
            inputMethodManager.showSoftInput(passwordInput, 0);
        }
    };

    private void togglePasswordVisibility() {
        // The watcher is detached while both fields switch, so any text event raised by the switch
        // neither clears the confirm field nor reruns the strength check.
        passwordInput.removeTextChangedListener(strengthWatcher);
        passwordVisible = !passwordVisible;
        PasswordFieldHelper.setPasswordVisible(passwordInput, passwordVisible);
        PasswordFieldHelper.setPasswordVisible(confirmInput, passwordVisible);
        if (passwordVisible) {
            Drawable drawable = ContextCompat.getDrawable(this.getContext(), R.drawable.pwd_eye_shown);
            showPasswordButton.setImageDrawable(drawable);
            // The content description names the state the text is now in.
            showPasswordButton.setContentDescription("shown");
        } else {
            Drawable drawable = ContextCompat.getDrawable(this.getContext(), R.drawable.pwd_eye_hidden);
            showPasswordButton.setImageDrawable(drawable);
            showPasswordButton.setContentDescription("hidden");
        }
        passwordInput.addTextChangedListener(strengthWatcher);
    }

    private void onPasswordConfirmed() {
        // With fingerprint selected, the save waits for the dialog's answer in onEnableResult.
        // Otherwise RESULT_OK is reported only when the save succeeded, since a keystore failure
        // has already reported its own code.
        if (FingerprintUtils.isFingerprintSelected()) {
            EnableFingerprintAuthDialog enableFingerprint = EnableFingerprintAuthDialog.newInstance();
            enableFingerprint.show(getChildFragmentManager(), "fingerprint_set_up");
        } else if (savePasswordAndClear(Util.editTextToChars(passwordInput), passwordType, Boolean.TRUE)) {
            listener.onPasswordResult(Activity.RESULT_OK);
        }
    }

    private boolean passwordsMatch(EditText passwordField, EditText confirmField) {
        // Returns the full validateNewPassword result, not just equality; both copies are wiped
        // after it.
        char [] password = Util.editTextToChars(passwordField);
        char [] confirm = Util.editTextToChars(confirmField);
        boolean meetsPolicy = validateNewPassword(password, confirm);
        PasswordUtils.wipe(password);
        PasswordUtils.wipe(confirm);
        return meetsPolicy;

    }

    private void setUpConfirmListeners() {
        confirmInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                // Only IME_ACTION_DONE or an Enter key-down goes on to validation. Any other
                // action, including the Enter key-up, is consumed by returning true and does
                // nothing.
                if (actionId != EditorInfo.IME_ACTION_DONE
                        && !(keyEvent != null
                        && keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER
                        && keyEvent.getAction() == KeyEvent.ACTION_DOWN)) {
                    return true;
                }

                // On a failed check, returning true consumes the action. On success, returning
                // false lets the TextView's default done handling run.
                boolean error = !passwordsMatch(passwordInput, confirmInput);
                if (!error) {
                    onPasswordConfirmed();
                }
                return error;
            }
        });
        confirmInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // clear mismatch warning as soon as the user starts making changes
                mismatchView.setText(" ");
            }
        });


        // Configured here as well as in setUpPasswordInput so both fields start with the same
        // input type.
        PasswordFieldHelper.configureInputType(confirmInput, passwordType, passwordVisible);
    }

    private void setUpComplexButton() {
        // Offered only for SIMPLE_NUMERIC with a minimum length of exactly 4. bindViews has
        // already turned any other SIMPLE_NUMERIC case into COMPLEX, so in every other case the
        // button is removed from layout with GONE.
        if (PasswordSettings.ComplexityRule.SIMPLE_NUMERIC == passwordType
                && PasswordSettings.getInstance().getMinLength() == 4) {

            // Clearing the transformation method removes the button's default text transformation,
            // such as all caps, so the label shows as written.
            complexPasswordButton.setTransformationMethod(null);
            complexPasswordButton.setVisibility(View.VISIBLE);
            complexPasswordButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    resetToComplexPassword();
                }
            });
        } else {
            complexPasswordButton.setVisibility(View.GONE);
        }
    }

    private void updateStrengthMeter() {
        // The meter starts at NONE, and PasswordStrengthWatcher fills it in as the user types.
        if (PasswordSettings.getInstance().isStrengthMeterEnabled()) {
            strengthMeter.setVisibility(View.VISIBLE);
            strengthFeedbackView.setVisibility(View.VISIBLE);
            PasswordFieldHelper.updateStrengthIndicator(getContext(), strengthBar1, strengthBar2,
                    strengthBar3, strengthFeedbackView, PasswordSettings.PasswordStrength.NONE);
        } else {
            strengthMeter.setVisibility(View.GONE);
            strengthFeedbackView.setVisibility(View.GONE);
        }
    }

    private void setUpPasswordInput() {
        passwordInput.postDelayed(showKeyboardTask, 500L);
        passwordInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                handleFocusChange(v, hasFocus, passwordType);
            }
        });
        passwordInput.addTextChangedListener(strengthWatcher);
        PasswordFieldHelper.configureInputType(passwordInput, passwordType, passwordVisible);
    }

    private void setUpVisibilityToggle() {
        // The eye button is visible only when the show-password setting read through the
        // ContentResolver is on, but its click listener is attached either way.
        if (PasswordFieldHelper.readShowPasswordSetting(getContext().getContentResolver())) {
            showPasswordButton.setVisibility(View.VISIBLE);
            showPasswordButton.setContentDescription("hidden");
        } else {
            showPasswordButton.setVisibility(View.GONE);
        }

        showPasswordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                        togglePasswordVisibility();
                    }
        });

    }

    /**
     * The buffer is cleared in finally, so the password chars are wiped on both success and
     * TimaKeyException. Returns false once a keystore failure has been reported.
     */
    private boolean savePassword(char[] newPassword, PasswordSettings.ComplexityRule complexity, boolean useBioAuth) {
        SecureBuffer buffer = new SecureBuffer(newPassword);
        // Whether TIMA is in use is recorded in PasswordPrefs before any key is written.
        PasswordPrefs.setUseTima(MiClientConnector.isTimaInUse(getContext()));
        try {
            // When isReadyForVspUnlock is true the new password goes through enableAccess;
            // otherwise createPassword is used.
            if (PasswordKeyManager.isReadyForVspUnlock()) {
                PasswordKeyManager.enableAccess(getContext(), buffer.getChars(), complexity.getValue(), useBioAuth);
            } else {
                PasswordKeyManager.createPassword(getContext(), buffer.getChars(), complexity.getValue(), useBioAuth);
            }
            return true;
        } catch (TimaKeyException e) {
            LogHelper.discardWithCause(logTag, "TIMAKeyException in createAppConnectPassword", e);
            TimaKeyStoreUtils.resetAndToast(getContext(), R.string.tima_locked);
            // The failure is reported to the listener with result code 2, so callers must not
            // report again when false comes back.
            listener.onPasswordResult(2);
            return false;
        } finally {
            buffer.clear();
        }
    }

    // clears EditTexts only, this method does not attempt to wipe the actual byte chars
    private boolean savePasswordAndClear(char[] newPassword, PasswordSettings.ComplexityRule complexity, Boolean useBioAuth) {
        boolean saved = savePassword(newPassword, complexity, useBioAuth);
        // The fields are null when this runs from onCreateView via skipPasswordSetup, because
        // bindViews only runs in onViewCreated.
        if (null != passwordInput) {
            passwordInput.setText("");
        }
        if (null != confirmInput) {
            confirmInput.setText("");
        }
        return saved;
    }

    /**
     * When no password is required, a generated device-based password stands in as the key, and
     * bio auth is off. Nothing is written if a password key already exists. Returns false once a
     * keystore failure has been reported.
     */
    private boolean skipPasswordSetup() {
        if (!PasswordKeyManager.hasPasswordKey()) {
            return savePasswordAndClear(PasswordKeyManager.createAndroidIdPassword(),
                    PasswordSettings.getInstance().getComplexity(), Boolean.FALSE);
        }
        return true;
    }

    private void bindViews(View view) {
        // Also builds the strength watcher, which needs the views found here, and sets the
        // effective rule. A SIMPLE_NUMERIC setting is kept only with a minimum length of 4, so,
        // for example, a six-digit SIMPLE_NUMERIC policy is entered as COMPLEX.
        passwordInput = view.findViewById(R.id.mi_zone_setup_password);
        confirmInput = view.findViewById(R.id.mi_zone_setup_confirm_password);
        passwordSpecView = view.findViewById(R.id.mi_zone_setup_password_spec);
        showPasswordButton = view.findViewById(R.id.mi_zone_create_show_password_eye);
        titleView = view.findViewById(R.id.mi_zone_setup_text);
        titleView.setText(R.string.mi_zone_create_passcode_title_msg);
        complexPasswordButton = view.findViewById(R.id.mi_zone_setup_create_complex_password_button);
        strengthFeedbackView = view.findViewById(R.id.mi_zone_new_password_strength_feedback);
        strengthMeter = view.findViewById(R.id.mi_zone_password_strength_meter);
        strengthBar1 = view.findViewById(R.id.mi_zone_password_strength_meter1);
        strengthBar2 = view.findViewById(R.id.mi_zone_password_strength_meter2);
        strengthBar3 = view.findViewById(R.id.mi_zone_password_strength_meter3);
        mismatchView = view.findViewById(R.id.mi_zone_setup_password_mismatch);
        strengthWatcher = new PasswordStrengthWatcher(getContext(),
                passwordInput,
                passwordSpecView,
                confirmInput,
                strengthBar1,
                strengthBar2,
                strengthBar3,
                strengthFeedbackView);
        // Both fields start hidden, matching the eye button's initial hidden description.
        passwordVisible = false;
        passwordType = PasswordSettings.getInstance().getComplexity();
        if (passwordType == PasswordSettings.ComplexityRule.SIMPLE_NUMERIC
                && PasswordSettings.getInstance().getMinLength() != 4) {
            passwordType = PasswordSettings.ComplexityRule.COMPLEX;
        }
    }

    private boolean validateNewPassword(char[] password, char[] confirm) {

        // Checks run in order (equality, complexity, strength when the meter is on, then history),
        // and the first failure returns false. Only a mismatch writes a message here; the other
        // failures rely on what the watcher and focus handler already show.
        if (!Arrays.equals(password, confirm)) {
            mismatchView.setText(getResources().getString(R.string.mi_zone_password_mismatch));
            mismatchView.setTextColor(ContextCompat.getColor(getContext(), R.color.mi_zone_password_error_color));
            return false;
        }

        boolean isValid = PasswordPolicy.getInstance().meetsComplexity(password);
        if (!isValid) {
            return false;
        }

        if (PasswordSettings.getInstance().isStrengthMeterEnabled()) {
            // A POOR estimate blocks saving only when the strength meter is enabled. With the
            // meter off, any password meeting complexity passes this step.
            PasswordSettings.PasswordStrength strength = PasswordPolicy.getInstance().estimateStrength(String.valueOf(password));
            if (strength == PasswordSettings.PasswordStrength.POOR) {
                return false;
            }
        }

        isValid = PasswordPolicy.getInstance().hasNoHistoryConflict(getContext(), password, null);
        if (!isValid) {
            return false;
        }

        return true;
    }

    ///////////////////
    // Fragment main methods
    ///////////////////

    @Override
    public void onEnableResult(FingerprintUtils.SetupOption option) {
        // Any option other than UNKNOWN saves the password and reports RESULT_OK on success.
        // UNKNOWN ends the flow with RESULT_FIRST_USER without saving.
        if (FingerprintUtils.SetupOption.UNKNOWN != option) {
            if (savePasswordAndClear(Util.editTextToChars(passwordInput), passwordType, Boolean.TRUE)) {
                listener.onPasswordResult(Activity.RESULT_OK);
            }
        } else {
            LogHelper.assertFailure(logTag, "User doesn't select Fingerprint option.");
            listener.onPasswordResult(Activity.RESULT_FIRST_USER);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement PasswordFragmentListener; any other host fails at
        // attach time with ClassCastException.
        if (context instanceof PasswordFragmentListener) {
            listener = (PasswordFragmentListener) context;
        } else {
            throw new ClassCastException(context.toString() + " must implement " + PasswordFragmentListener.class.getSimpleName());
        }
        inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The getBoolean default only applies when the argument is missing, and newInstance always
        // sets it.
        if (!getArguments().getBoolean(KEY_IS_PASSWORD_REQUIRED,
                PasswordSettings.getInstance().isComplexityEnabled())) {

            // Returning a null view means onViewCreated is not called, so no views are bound. The
            // listener gets RESULT_OK once the generated password is saved or a key already
            // exists.
            if (skipPasswordSetup()) {
                listener.onPasswordResult(Activity.RESULT_OK);
            }
            return null;
        }
        return inflater.inflate(R.layout.fragment_create_new_password, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // bindViews must run first, because every setup step after it uses the bound views, the
        // watcher and the passwordType it sets.
        bindViews(view);
        setUpPasswordInput();
        setUpConfirmListeners();
        setUpVisibilityToggle();
        setUpComplexButton();
        updateStrengthMeter();
    }

    /**
     * Implemented by the host. It receives RESULT_OK, RESULT_FIRST_USER, or 2 after a keystore
     * failure, and CreatePasswordActivity forwards the code as its own result.
     */
    public interface PasswordFragmentListener {
        void onPasswordResult(int result);
    }

}
