/*
 * Runs a two-step password change: the user first proves the current password, then enters and
 * confirms a new one, which is checked against the password policy before the stored key is
 * re-keyed. onCreate can end the screen early, or show a blocked view instead, based on MDM
 * status, the calling package, a wipe file, partial configuration, a missing password key or a due
 * wipe. On the first step, the Done key on the current field runs checkCurrentPassword. A wrong
 * entry counts as a failed attempt and can block access or start a lockout countdown that later
 * rebuilds the layout. On the second step, Done on the confirm field runs tryChangePassword. It
 * validates the new password, calls changePassword, then either finishes or shows a fingerprint
 * dialog whose callback finishes. The fields passwordType, passwordVisible and newPasswordStep are
 * shared by these steps and by the menu callbacks.
 */
package com.valmelix.locksmith.login.password.userinterface;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.valmelix.locksmith.BrandingHelper;
import com.valmelix.locksmith.LockSmithDMProvider;
import com.valmelix.locksmith.LockSmithWrapper;
import com.valmelix.locksmith.MiClientConnector;
import com.valmelix.locksmith.PasswordKeyManager;
import com.valmelix.locksmith.R;
import com.valmelix.locksmith.GlobalKeyHolder;
import com.valmelix.locksmith.storage.StorageException;
import com.valmelix.locksmith.storage.TimaKeyException;
import com.valmelix.locksmith.storage.TimaKeyStoreUtils;
import com.valmelix.locksmith.login.biometric.fingerprint.FingerprintUtils;
import com.valmelix.locksmith.login.fingerprint.userinterface.DisableFingerprintAuthDialog;
import com.valmelix.locksmith.login.fingerprint.userinterface.EnableFingerprintAuthDialog;
import com.valmelix.locksmith.login.password.PasswordPolicy;
import com.valmelix.locksmith.login.password.PasswordPrefs;
import com.valmelix.locksmith.login.password.PasswordSettings;
import com.valmelix.locksmith.login.password.PasswordUtils;
import com.valmelix.locksmith.secure.SecureBuffer;
import com.valmelix.locksmith.util.Util;
import com.valmelix.logger.LogHelper;
import com.google.android.material.textfield.TextInputEditText;

import java.util.Arrays;

/**
 * Also listens to the fingerprint enable and disable dialogs, since after a credential change the
 * activity only finishes once one of those dialogs reports back.
 */
public class ChangePasswordActivity1 extends AppCompatActivity implements EnableFingerprintAuthDialog.EnableListener, DisableFingerprintAuthDialog.DisableListener {
    private RelativeLayout currentPromptLayout;
    private RelativeLayout newPromptLayout;
    private TextView titleView;
    private TextView errorView = null;
    private TextView mismatchView = null;
    private TextView specView = null;
    private TextView strengthFeedbackView = null;
    private TextInputEditText currentPasswordField = null;
    private TextInputEditText newPasswordField = null;
    private TextInputEditText confirmPasswordField = null;
    private ImageButton showPasswordButton = null;
    private Button complexPasswordButton = null;
    /**
     * One flag for all three password fields. The eye button flips it, and each configureInputType
     * call reads it so a field set up later matches the current state.
     */
    private boolean passwordVisible = false;
    /**
     * Set by showNewPasswordStep and cleared by setupInitialState. While true, both menu callbacks
     * return before touching items, so the second step shows no menu entries.
     */
    private boolean newPasswordStep = false;
    private LinearLayout strengthMeter = null;
    private ProgressBar strengthBar1 = null;
    private ProgressBar strengthBar2 = null;
    private ProgressBar strengthBar3 = null;
    /**
     * The complexity applied to the new and confirm fields and passed by value to
     * PasswordKeyManager. It starts from the policy, but onCreate or the complex button can raise
     * it to COMPLEX.
     */
    private PasswordSettings.ComplexityRule passwordType = null;
    /**
     * Read from the "ChangeGeneratedPassword" intent extra. When true, the current-password step
     * is skipped and the current password is fetched from storage instead of being typed.
     */
    private boolean changingGeneratedPassword = false;
    /**
     * Strength watcher on the new field. It is rebuilt whenever the change_password layout is
     * inflated again, because it holds references to that layout's views.
     */
    private TextWatcher textWatcher = null;
    /**
     * Kept so onPause can cancel a lockout countdown that is still running.
     */
    private CountDownTimer backOffTimer = null;

    private void togglePasswordVisibility() {
        // The watcher is detached while the fields are reconfigured and reattached on the last
        // line, so text events raised during the switch do not reach it.
        this.newPasswordField.removeTextChangedListener(this.textWatcher);
        this.passwordVisible = !this.passwordVisible;
        // Only the fields of the step on screen are switched. Changing the
        // transformation drops the selection and the error colouring, so both are saved first and
        // restored afterwards.
        if (this.currentPromptLayout.getVisibility() == View.VISIBLE) {
            int startSelection = this.currentPasswordField.getSelectionStart();
            int endSelection = this.currentPasswordField.getSelectionEnd();
            boolean errorField = this.errorView.getVisibility() == View.VISIBLE;
            PasswordFieldHelper.setPasswordVisible(this.currentPasswordField, this.passwordVisible);
            // Reapplies the red text and highlight that the transformation change would lose. Each
            // call registers another one-shot watcher on the current field.
            if (errorField) {
                highlightCurrentError();
            }
            this.currentPasswordField.setSelection(startSelection, endSelection);
        } else if (this.newPromptLayout.getVisibility() == View.VISIBLE) {
            PasswordFieldHelper.setPasswordVisible(this.newPasswordField, this.passwordVisible);
            PasswordFieldHelper.setPasswordVisible(this.confirmPasswordField, this.passwordVisible);
        }
        // The icon and content description describe the new state, so a screen reader hears
        // "shown" after the text has been revealed.
        if (this.passwordVisible) {
            this.showPasswordButton.setImageDrawable(getResources().getDrawable(R.drawable.pwd_eye_shown));
            this.showPasswordButton.setContentDescription("shown");
        } else {
            this.showPasswordButton.setImageDrawable(getResources().getDrawable(R.drawable.pwd_eye_hidden));
            this.showPasswordButton.setContentDescription("hidden");
        }
        this.newPasswordField.addTextChangedListener(this.textWatcher);
    }

    /**
     * Returns false only when validation fails, which lets the confirm field's editor listener
     * keep the keyboard up. Otherwise it returns true after starting the change.
     */
    private boolean tryChangePassword() {
        if (!passwordsMatch(this.newPasswordField, this.confirmPasswordField)) {
            return false;
        }
        // Read before changePassword runs, so it reflects the state from before this change.
        boolean changedCredential = PasswordUtils.isCredentialChanged();
        changePassword();
        // When the credential changed, finishing is left to the fingerprint dialog callbacks
        // (onEnableResult or onDisableDone). Otherwise the activity finishes with RESULT_OK at
        // once.
        if (changedCredential) {
            if (FingerprintUtils.isFingerprintSelected()) {
                enableFingerprintAuth();
            } else {
                disableFingerprintAuth();
            }
        } else {
            finishWithSuccess();
        }
        return true;
    }

    /**
     * Logs in with the current password first, so that PasswordKeyManager.changePassword can
     * re-key from an unlocked state. The current password comes either from the first-step field,
     * whose layout is only made INVISIBLE and so still holds the text, or from storage for a
     * generated password.
     */
    private void changePassword() {
        char[] currentPassword = getPasswordChars();
        char[] newPassword = Util.editTextToChars(this.newPasswordField);
        SecureBuffer secureCurrent = new SecureBuffer(currentPassword);
        SecureBuffer secureNew = new SecureBuffer(newPassword);
        // A generated-password change passes 0 and so gets no success toast. A user-driven change
        // passes the success string. For example, changingGeneratedPassword=true gives
        // toastMsgId=0.
        int toastMsgId = this.changingGeneratedPassword ? 0 : R.string.password_change_success_toast;
        try {
            try {
                PasswordKeyManager.completeLoginWithPassword(this, secureCurrent.getChars(), this.passwordType.getValue());
                PasswordKeyManager.changePassword(this, secureNew.getChars(), this.passwordType.getValue(), this.changingGeneratedPassword, toastMsgId);
            } catch (TimaKeyException ex) {
                LogHelper.errorWithCause("ChangePasswordActivity1", "TIMAKeyException in changing password.", ex);
                MiClientConnector.setTimaLocked(this);
                LockSmithDMProvider.retire();
                Toast.makeText(this, R.string.tima_locked, Toast.LENGTH_LONG).show();
                setResult(RESULT_FIRST_USER);
                finish();
            }
        } finally {
            secureCurrent.clear();
            secureNew.clear();
            this.currentPasswordField.setText("");
            this.newPasswordField.setText("");
            this.confirmPasswordField.setText("");
        }
    }

    private void setupConfirmField() {
        // Done from the soft keyboard and a hardware Enter key-down are both treated as a submit.
        this.confirmPasswordField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // After a successful change the method returns false. After a failed
                // check, or for other keys, it returns true, which consumes the event and keeps
                // the keyboard up.
                return !((actionId == EditorInfo.IME_ACTION_DONE || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN)) && ChangePasswordActivity1.this.tryChangePassword());
            }
        });
        this.confirmPasswordField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            // Any edit of the confirmation resets the mismatch message that validateNewPassword
            // set.
            @Override
            public void afterTextChanged(Editable s) {
                ChangePasswordActivity1.this.mismatchView.setText(" ");
            }
        });
        // Uses the same passwordType as the new field, so the two fields accept the same
        // characters.
        PasswordFieldHelper.configureInputType(this.confirmPasswordField, this.passwordType, this.passwordVisible);
    }

    private void setupComplexButton() {
        // The switch to complex is offered only for a simple numeric policy with a minimum length
        // of exactly 4. The same condition appears in onCreate and in the focus listener, so they
        // must stay in step.
        if (this.passwordType == PasswordSettings.ComplexityRule.SIMPLE_NUMERIC && PasswordSettings.getInstance().getMinLength() == 4) {
            // Clearing the transformation method stops the button from upper-casing its label, so
            // the text shows as written in the resource.
            this.complexPasswordButton.setTransformationMethod(null);
            this.complexPasswordButton.setVisibility(View.VISIBLE);
            this.complexPasswordButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ChangePasswordActivity1.this.switchToComplexPassword();
                }
            });
            return;
        }
        this.complexPasswordButton.setVisibility(View.GONE);
    }

    private void setupCurrentField() {
        this.currentPasswordField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Other actions return false and are left to the default handling.
                if (actionId != EditorInfo.IME_ACTION_DONE && (event == null || event.getKeyCode() != KeyEvent.KEYCODE_ENTER || event.getAction() != KeyEvent.ACTION_DOWN)) {
                    return false;
                }
                // On a correct password the failed-attempt count is reset before moving on to the
                // new-password step.
                if (ChangePasswordActivity1.this.checkCurrentPassword(ChangePasswordActivity1.this.currentPasswordField)) {
                    ChangePasswordActivity1.this.hideKeyboard();
                    PasswordPrefs.clearFailedAttempts();
                    ChangePasswordActivity1.this.showNewPasswordStep();
                    return false;
                } else if (ChangePasswordActivity1.this.isFinishing() || ChangePasswordActivity1.this.currentPasswordField.getText().length() <= 0) {
                    return false;
                } else {
                    // A wrong password logs out, then records one more failed attempt and its
                    // time. The policy is then asked about blocking before lockout, so a block
                    // takes priority over a countdown.
                    ChangePasswordActivity1.this.highlightCurrentError();
                    PasswordKeyManager.logout(true);
                    PasswordPrefs.incrementFailedAttempts();
                    PasswordPrefs.recordFailedAttemptTime();
                    if (PasswordPolicy.getInstance().isBlocked()) {
                        ChangePasswordActivity1.this.blockAccess();
                        return false;
                    } else if (PasswordPolicy.getInstance().isLocked()) {
                        ChangePasswordActivity1.this.showBackOffTimer();
                        return false;
                    } else {
                        // Consuming the event keeps the keyboard open so the user can retype over
                        // the selected text.
                        return true;
                    }
                }
            }
        });
        // The current field is typed by the stored password's own complexity code, not by
        // passwordType, because the existing password was set under the rule in force at that
        // time.
        PasswordSettings.ComplexityRule complexity = PasswordSettings.ComplexityRule.fromCode(PasswordKeyManager.getPasswordType());
        PasswordFieldHelper.configureInputType(this.currentPasswordField, complexity, this.passwordVisible);
    }

    private void setupNewField() {
        // The application context is captured here for the focus listener, which outlives this
        // call.
        final Context context = getApplicationContext();
        this.newPasswordField.setOnFocusChangeListener(createFocusChangeListener(context));
        // showNewPasswordStep calls this, and each call adds textWatcher to the new field.
        this.newPasswordField.addTextChangedListener(this.textWatcher);
        PasswordFieldHelper.configureInputType(this.newPasswordField, this.passwordType, this.passwordVisible);
    }

    private void setupShowPasswordButton() {
        this.showPasswordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ChangePasswordActivity1.this.togglePasswordVisibility();
            }
        });
    }

    private View.OnFocusChangeListener createFocusChangeListener(final Context context) {
        return new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // On losing focus, the new password is checked against the policy and then wiped
                // from the temporary array. On failure the meter is forced to POOR and the
                // requirement text is shown as an error. INVISIBLE, not GONE, so the button keeps
                // its space.
                if (!hasFocus) {
                    ChangePasswordActivity1.this.complexPasswordButton.setVisibility(View.INVISIBLE);
                    char[] newPassword = Util.editTextToChars(ChangePasswordActivity1.this.newPasswordField);
                    boolean meetsRequirements = PasswordPolicy.getInstance().meetsComplexity(newPassword);
                    PasswordUtils.wipe(newPassword);
                    if (!meetsRequirements) {
                        PasswordFieldHelper.updateStrengthIndicator(ChangePasswordActivity1.this, ChangePasswordActivity1.this.strengthBar1, ChangePasswordActivity1.this.strengthBar2, ChangePasswordActivity1.this.strengthBar3, ChangePasswordActivity1.this.strengthFeedbackView, PasswordSettings.PasswordStrength.POOR);
                        PasswordFieldHelper.showErrorMessage(context, ChangePasswordActivity1.this.specView, true, PasswordFieldHelper.getRequirementText(context));
                    }
                } else if (ChangePasswordActivity1.this.passwordType == PasswordSettings.ComplexityRule.SIMPLE_NUMERIC && PasswordSettings.getInstance().getMinLength() == 4) {
                    ChangePasswordActivity1.this.complexPasswordButton.setVisibility(View.VISIBLE);
                }
            }
        };
    }

    private char[] getPasswordChars() {
        // For a generated password the stored value is used. A StorageException becomes an
        // unchecked RuntimeException, which leaves changePassword after its finally block has
        // cleared the fields.
        if (this.changingGeneratedPassword) {
            try {
                return PasswordKeyManager.getAndroidIdPassword();
            } catch (StorageException e) {
                LogHelper.discard("ChangePasswordActivity1", "Failed to retrieve generated password.");
                throw new RuntimeException(e);
            }
        }
        return Util.editTextToChars(this.currentPasswordField);
    }

    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // Any view attached to the window supplies a valid token, so the current field's token
        // also works while the new-password step is showing.
        imm.hideSoftInputFromWindow(this.currentPasswordField.getWindowToken(), 0);
    }

    /**
     * Must run after every setContentView(R.layout.change_password), because each inflation
     * creates new views and old references would point to the discarded layout.
     */
    private void bindViews() {
        this.titleView = (TextView) findViewById(R.id.mi_zone_change_password_title);
        this.errorView = (TextView) findViewById(R.id.mi_zone_password_error);
        this.strengthFeedbackView = (TextView) findViewById(R.id.mi_zone_new_password_strength_feedback);
        this.currentPasswordField = (TextInputEditText) findViewById(R.id.mi_zone_current_password);
        this.newPasswordField = (TextInputEditText) findViewById(R.id.mi_zone_new_password);
        this.confirmPasswordField = (TextInputEditText) findViewById(R.id.mi_zone_confirm_password);
        this.mismatchView = (TextView) findViewById(R.id.mi_zone_change_password_mismatch);
        this.specView = (TextView) findViewById(R.id.mi_zone_change_password_spec);
        this.currentPromptLayout = (RelativeLayout) findViewById(R.id.mi_zone_change_password_current_prompt);
        this.newPromptLayout = (RelativeLayout) findViewById(R.id.mi_zone_change_password_new_prompt);
        this.showPasswordButton = (ImageButton) findViewById(R.id.mi_zone_change_show_password_eye);
        this.complexPasswordButton = (Button) findViewById(R.id.mi_zone_change_create_complex_password_button);
        this.strengthMeter = (LinearLayout) findViewById(R.id.mi_zone_password_strength_meter);
        this.strengthBar1 = (ProgressBar) findViewById(R.id.mi_zone_password_strength_meter1);
        this.strengthBar2 = (ProgressBar) findViewById(R.id.mi_zone_password_strength_meter2);
        this.strengthBar3 = (ProgressBar) findViewById(R.id.mi_zone_password_strength_meter3);
    }

    /**
     * Checks run in order: equality, complexity, then strength and password history. Only a
     * mismatch writes a message here. For example, "1234" against "1235" fails at Arrays.equals
     * and shows the mismatch text in red.
     */
    private boolean validateNewPassword(char[] password, char[] confirmation) {
        if (!Arrays.equals(password, confirmation)) {
            this.mismatchView.setText(getResources().getString(R.string.mi_zone_password_mismatch));
            this.mismatchView.setTextColor(getResources().getColor(R.color.mi_zone_password_error_color));
            return false;
        } else if (!PasswordPolicy.getInstance().meetsComplexity(password)) {
            return false;
        } else {
            // With the strength meter off, only the history check applies. With it on, a POOR
            // estimate returns false before hasNoHistoryConflict is called, because of
            // short-circuit evaluation.
            return (!PasswordSettings.getInstance().isStrengthMeterEnabled() || PasswordPolicy.getInstance().estimateStrength(String.valueOf(password)) != PasswordSettings.PasswordStrength.POOR) && PasswordPolicy.getInstance().hasNoHistoryConflict(this, password, null);
        }
    }

    /**
     * Reached when the policy reports the account blocked. It resets the attempt count, deletes
     * the password and the ext VSP key, logs out and closes the screen.
     */
    private void blockAccess() {
        PasswordPrefs.clearFailedAttempts();
        PasswordKeyManager.deletePassword();
        PasswordKeyManager.clearExtVspKey();
        PasswordKeyManager.doLogout(true, true);
        Toast.makeText(this, R.string.mi_zone_access_blocked_msg, Toast.LENGTH_LONG).show();
        finish();
    }

    /**
     * Text typed under the numeric rule is discarded. The input type is set to TYPE_NULL before
     * configureInputType applies the complex type to both fields.
     */
    private void switchToComplexPassword() {
        this.passwordType = PasswordSettings.ComplexityRule.COMPLEX;
        this.newPasswordField.setText("");
        this.confirmPasswordField.setText("");
        this.complexPasswordButton.setVisibility(View.INVISIBLE);
        this.newPasswordField.setInputType(InputType.TYPE_NULL);
        this.confirmPasswordField.setInputType(InputType.TYPE_NULL);
        PasswordFieldHelper.configureInputType(this.newPasswordField, this.passwordType, this.passwordVisible);
        PasswordFieldHelper.configureInputType(this.confirmPasswordField, this.passwordType, this.passwordVisible);
    }

    /**
     * Returns false and finishes with result 1 on a TIMA failure. The caller tells this from a
     * wrong password by the activity finishing. The buffer is always cleared.
     */
    private boolean checkCurrentPassword(EditText currentPasswordField) {
        // An empty entry returns false without calling the key manager. The caller uses the empty
        // field to tell this case apart from a wrong password.
        char[] currentPassword = Util.editTextToChars(currentPasswordField);
        if (currentPassword.length == 0) {
            return false;
        }
        SecureBuffer secureCurrent = new SecureBuffer(currentPassword);
        try {
            return PasswordKeyManager.checkPassword(secureCurrent.getChars());
        } catch (TimaKeyException ex) {
            LogHelper.discardWithCause("ChangePasswordActivity1", "TIMAKeyException in passwordCheck", ex);
            TimaKeyStoreUtils.resetAndToast(this, R.string.tima_locked);
            setResult(RESULT_FIRST_USER);
            finish();
            return false;
        } finally {
            secureCurrent.clear();
        }
    }

    /**
     * Swaps in the blocked layout with a single action button. That button ends the activity with
     * RESULT_FIRST_USER through onCancel.
     */
    private void showBlockedMessage(int msgId) {
        setContentView(R.layout.access_blocked);
        View.OnClickListener cancelListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ChangePasswordActivity1.this.setResult(RESULT_FIRST_USER);
                ChangePasswordActivity1.this.onCancel(v);
            }
        };
        View cancelAppButton = findViewById(R.id.mi_zone_action_button);
        cancelAppButton.setOnClickListener(cancelListener);
        TextView message = (TextView) findViewById(R.id.mi_zone_access_blocked_msg_view);
        message.setText(msgId);
    }

    /**
     * Replaces the whole layout with the lockout view and hides its action button, so the user can
     * only wait. The screen ticks once per second. When the countdown ends, the change-password
     * layout is inflated again and views, the strength watcher and the show-password button are
     * set up again, because the old references point to the discarded layout.
     */
    private void showBackOffTimer() {
        setContentView(R.layout.access_blocked);
        TextView titleView = (TextView) findViewById(R.id.mi_zone_access_blocked_title);
        titleView.setText(R.string.mi_zone_incorrect_passcode);
        ImageView icon = (ImageView) findViewById(R.id.mi_block_icon);
        icon.setImageDrawable(getResources().getDrawable(R.drawable.password_errors));
        findViewById(R.id.mi_zone_action_button).setVisibility(View.GONE);
        final TextView message = (TextView) findViewById(R.id.mi_zone_access_blocked_msg_view);
        // The countdown starts from the time left in the policy's current lockout, not from a
        // fixed length. The message is filled in at once, before the first tick.
        long durationMillis = PasswordPolicy.getLockoutRemainingMillis();
        message.setText(getResources().getString(R.string.mi_zone_back_off, Util.formatDuration(this, durationMillis)));
        // Counts down the lockout, then returns to the change-password screen
        this.backOffTimer = new CountDownTimer(durationMillis, 1000L) {
            @Override
            public void onTick(long millisUntilFinished) {
                message.setText(ChangePasswordActivity1.this.getResources().getString(R.string.mi_zone_back_off, Util.formatDuration(ChangePasswordActivity1.this.getApplicationContext(), millisUntilFinished)));
            }

            @Override
            public void onFinish() {
                ChangePasswordActivity1.this.setContentView(R.layout.change_password);
                ChangePasswordActivity1.this.bindViews();
                // The watcher must be rebuilt after bindViews, because its constructor takes the
                // newly bound fields.
                ChangePasswordActivity1.this.textWatcher = new PasswordStrengthWatcher(ChangePasswordActivity1.this, ChangePasswordActivity1.this.newPasswordField, ChangePasswordActivity1.this.specView, ChangePasswordActivity1.this.confirmPasswordField, ChangePasswordActivity1.this.strengthBar1, ChangePasswordActivity1.this.strengthBar2, ChangePasswordActivity1.this.strengthBar3, ChangePasswordActivity1.this.strengthFeedbackView);
                // Returns to the first step, or straight to the new-password step for a generated
                // password. The show-password button is then wired and its visibility set from the
                // setting.
                ChangePasswordActivity1.this.setupInitialState();
                ChangePasswordActivity1.this.setupShowPasswordButton();
                ChangePasswordActivity1.this.showPasswordButton.setVisibility(PasswordFieldHelper.readShowPasswordSetting(ChangePasswordActivity1.this.getContentResolver()) ? View.VISIBLE : View.GONE);
            }
        };
        this.backOffTimer.start();
    }

    /**
     * Despite the name, it runs the full validateNewPassword check, not just the equality test.
     */
    private boolean passwordsMatch(EditText newField, EditText confirmField) {
        return validateNewPassword(Util.editTextToChars(newField), Util.editTextToChars(confirmField));
    }

    /**
     * Retires the zone and then shows the blocked layout with the wiped message. The activity is
     * not finished here.
     */
    private void wipeZone() {
        LogHelper.discard("ChangePasswordActivity1", "Wiping Zone");
        LockSmithDMProvider.retire();
        showBlockedMessage(R.string.mi_zone_wiped_msg);
    }

    private void disableFingerprintAuth() {
        // The fingerprint setup is declined before the dialog is shown. The dialog opens at the
        // DISABLE_IN_ACP step, and only its onDisableDone callback finishes the activity.
        FingerprintUtils.declineSetup();
        DisableFingerprintAuthDialog fragment = DisableFingerprintAuthDialog.newInstanceAtStep(DisableFingerprintAuthDialog.DisableStep.DISABLE_IN_ACP);
        fragment.show(getSupportFragmentManager(), "disable_fingerprint_auth_dialog");
    }

    private void enableFingerprintAuth() {
        // onEnableResult finishes with success whatever option the user picks.
        EnableFingerprintAuthDialog enableFpAuthFragment = EnableFingerprintAuthDialog.newInstance();
        enableFpAuthFragment.show(getSupportFragmentManager(), "enable_fingerprint_auth_dialog");
    }

    public void finishWithSuccess() {
        setResult(RESULT_OK);
        finish();
    }

    /**
     * Nothing to do on confirmation. Finishing waits for onDisableDone.
     */
    @Override
    public void onDisableConfirmed() {
    }

    @Override
    public void onDisableDone() {
        finishWithSuccess();
    }

    /**
     * Puts the change_password layout into its opening state. It is called from onCreate and again
     * when a lockout countdown ends.
     */
    private void setupInitialState() {
        this.newPasswordStep = false;
        if (this.changingGeneratedPassword) {
            // A generated password needs no proof of the current password, so the current-password
            // prompt is never shown.
            showNewPasswordStep();
        } else {
            this.newPromptLayout.setVisibility(View.GONE);
            this.currentPromptLayout.setVisibility(View.VISIBLE);
            this.titleView.setText(getResources().getString(R.string.mi_zone_change_passcode_enter_current));
            // INVISIBLE keeps the button's space in the layout. setupComplexButton shows it again
            // on the second step when the policy allows.
            this.complexPasswordButton.setVisibility(View.INVISIBLE);
            setupCurrentField();
            this.currentPasswordField.requestFocus();
        }
        // Up navigation is only useful on the first step. In the generated-password case this runs
        // after showNewPasswordStep turned it off, so the Up button ends up enabled.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public void onEnableResult(FingerprintUtils.SetupOption option) {
        finishWithSuccess();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Util.MdmStatus status = Util.getMdmStatus(this);
        // When the MDM client is unavailable, an error is shown and the screen closes before any
        // layout is set.
        if (status != Util.MdmStatus.SUCCESS) {
            LockSmithWrapper.showMiError(this, status);
            finish();
            return;
        }
        String caller = getCallingPackage();
        // Only this app or a verified MDM package may start the screen. getCallingPackage is null
        // when the activity was not started for a result, and that also closes it.
        if (!getPackageName().equals(caller) && (caller == null || !Util.isMdmPackageVerified(this, caller))) {
            finish();
            return;
        }
        if (!Util.isLargeScreen(this)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        BrandingHelper.applyTheme(this);
        // Keep the password screen out of screenshots and recents
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        }
        // With a wipe file present, only the blocked layout is shown. Its button ends the screen
        // with RESULT_FIRST_USER.
        if (LockSmithWrapper.hasWipeFile(this)) {
            setContentView(R.layout.access_blocked);
            View cancelAppButton = findViewById(R.id.mi_zone_action_button);
            cancelAppButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ChangePasswordActivity1.this.onCancel(v);
                }
            });
            return;
        }
        // A partially configured password gets the blocked layout with a close button that returns
        // RESULT_CANCELED.
        if (PasswordKeyManager.isPartiallyConfigured()) {
            setContentView(R.layout.access_blocked);
            View closeButton = findViewById(R.id.mi_zone_action_button);
            closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ChangePasswordActivity1.this.setResult(RESULT_CANCELED);
                    ChangePasswordActivity1.this.finish();
                }
            });
        } else if (!PasswordKeyManager.hasPasswordKey()) {
            // Result code 2, with the no-password string as the data URI, tells the caller that
            // there is no password to change.
            setResult(2, new Intent().setData(Uri.parse(getString(R.string.locksmith_no_password))));
            finish();
        } else if (LockSmithDMProvider.isWipeDue(this)) {
            wipeZone();
        } else {
            // A simple numeric rule is kept only when the minimum length is exactly 4. For
            // example, SIMPLE_NUMERIC with a minimum of 6 becomes COMPLEX, while a minimum of 4
            // stays numeric.
            this.passwordType = PasswordSettings.getInstance().getComplexity();
            if (this.passwordType == PasswordSettings.ComplexityRule.SIMPLE_NUMERIC && PasswordSettings.getInstance().getMinLength() != 4) {
                this.passwordType = PasswordSettings.ComplexityRule.COMPLEX;
            }
            this.changingGeneratedPassword = getIntent().getBooleanExtra("ChangeGeneratedPassword", false);
            setContentView(R.layout.change_password);
            bindViews();
            this.textWatcher = new PasswordStrengthWatcher(this, this.newPasswordField, this.specView, this.confirmPasswordField, this.strengthBar1, this.strengthBar2, this.strengthBar3, this.strengthFeedbackView);
            setupInitialState();
            setupShowPasswordButton();
            // When complexity is disabled, all password fields are hidden and a "not required"
            // message is shown. The return skips the show-password setting and the lockout check.
            if (!PasswordSettings.getInstance().isComplexityEnabled() && !this.changingGeneratedPassword) {
                this.currentPasswordField.setVisibility(View.GONE);
                this.newPasswordField.setVisibility(View.GONE);
                this.confirmPasswordField.setVisibility(View.GONE);
                this.titleView.setText(R.string.mi_zone_password);
                this.specView.setText(R.string.password_not_required);
                this.specView.setTextSize(16.0f);
                return;
            }
            if (PasswordFieldHelper.readShowPasswordSetting(getContentResolver())) {
                this.showPasswordButton.setVisibility(View.VISIBLE);
            } else {
                this.showPasswordButton.setVisibility(View.GONE);
            }
            // A lockout still running from an earlier attempt is shown right away, over the layout
            // that was just set up.
            if (PasswordPolicy.getInstance().isLocked()) {
                showBackOffTimer();
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The screen ends here, so a running lockout countdown is stopped with it.
        if (this.backOffTimer != null) {
            this.backOffTimer.cancel();
        }
        // Any pause, such as leaving the app or another activity covering this one, ends the
        // screen rather than keeping a half-finished change alive.
        if (!isFinishing()) {
            finish();
        }
    }

    /**
     * Switches to the second step. The current prompt is made INVISIBLE, not GONE, and its field
     * keeps the text that changePassword reads later.
     */
    private void showNewPasswordStep() {
        this.newPasswordStep = true;
        this.currentPromptLayout.setVisibility(View.INVISIBLE);
        this.newPromptLayout.setVisibility(View.VISIBLE);
        this.errorView.setVisibility(View.INVISIBLE);
        if (PasswordSettings.getInstance().isStrengthMeterEnabled()) {
            this.strengthMeter.setVisibility(View.VISIBLE);
            this.strengthFeedbackView.setVisibility(View.VISIBLE);
            // The meter starts at NONE. From then on the strength watcher drives it as the user
            // types.
            PasswordFieldHelper.updateStrengthIndicator(this, this.strengthBar1, this.strengthBar2, this.strengthBar3, this.strengthFeedbackView, PasswordSettings.PasswordStrength.NONE);
        } else {
            this.strengthMeter.setVisibility(View.GONE);
            this.strengthFeedbackView.setVisibility(View.GONE);
        }
        this.titleView.setVisibility(View.VISIBLE);
        this.titleView.setText(getResources().getString(R.string.mi_zone_change_passcode_enter_new));
        getSupportActionBar().setTitle(this.changingGeneratedPassword ? R.string.mi_zone_create_new_passcode : R.string.mi_zone_change_password);
        // The requirement text starts in its normal style. The focus listener turns it into an
        // error when the new password fails complexity.
        PasswordFieldHelper.showErrorMessage(this, this.specView, false, PasswordFieldHelper.getRequirementText(this));
        setupNewField();
        setupConfirmField();
        setupComplexButton();
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        // Focus moves after a 200 ms delay. Gaining focus also runs the focus listener, which can
        // show the complex button again.
        this.newPasswordField.postDelayed(new Runnable() {
            @Override
            public void run() {
                ChangePasswordActivity1.this.newPasswordField.requestFocus();
            }
        }, 200L);
        // Rebuilds the menu, and with newPasswordStep now true, onCreateOptionsMenu adds no items.
        invalidateOptionsMenu();
    }

    /**
     * Marks the current field as wrong: the title is swapped for the error line, the text turns
     * red and is fully selected, so the next keystroke replaces it.
     */
    private void highlightCurrentError() {
        this.titleView.setVisibility(View.INVISIBLE);
        this.errorView.setVisibility(View.VISIBLE);
        this.currentPasswordField.setTextColor(getResources().getColor(R.color.mi_zone_password_error_color));
        this.currentPasswordField.selectAll();
        this.currentPasswordField.setHighlightColor(getResources().getColor(R.color.mi_password_error_highlight));
        final EditText currentField = this.currentPasswordField;
        final TextView errorLocal = this.errorView;
        final TextView titleLocal = this.titleView;
        // Restores the normal look once the user starts typing again
        this.currentPasswordField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                currentField.removeTextChangedListener(this);
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                currentField.setTextColor(ChangePasswordActivity1.this.getResources().getColor(R.color.mi_zone_password_title_color));
                errorLocal.setVisibility(View.GONE);
                titleLocal.setVisibility(View.VISIBLE);
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // On the second step the menu stays empty, so logout and forgot-passcode cannot interrupt
        // a change in progress.
        if (this.newPasswordStep) {
            return true;
        }
        getMenuInflater().inflate(R.menu.passcode_option_menu, menu);
        // The shared passcode menu also carries change-passcode and login-options items, which
        // make no sense on this screen.
        menu.removeItem(R.id.menu_change_passcode);
        menu.removeItem(R.id.menu_login_options);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (this.newPasswordStep) {
            return true;
        }
        // Logout is offered only while a global key is held, which means the user is logged in.
        menu.findItem(R.id.menu_logout).setVisible(GlobalKeyHolder.INSTANCE.getKey(false) != null);
        // Forgot-passcode requires both the fingerprint-allowed policy and an MDM client version
        // of at least 250.
        if (PasswordSettings.getInstance().isFingerprintAllowed() && Util.getMdmVersion(this) >= 250) {
            menu.findItem(R.id.menu_forgot_passcode).setVisible(true);
        } else {
            menu.findItem(R.id.menu_forgot_passcode).setVisible(false);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // Up behaves like Back. Logout only logs out and leaves the screen open.
        if (itemId == android.R.id.home) {
            onBackPressed();
            return true;
        } else if (itemId == R.id.menu_forgot_passcode) {
            MiClientConnector.initiateForgotPasscode(this);
            return true;
        } else if (itemId == R.id.menu_logout) {
            PasswordKeyManager.logout(true);
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Shared by the blocked layouts' action buttons. It ends the screen with RESULT_FIRST_USER,
     * the code the caller also receives on a TIMA failure.
     */
    public void onCancel(View view) {
        setResult(RESULT_FIRST_USER);
        finish();
    }
}
