/*
 * Screen that asks for the current password before the user turns fingerprint login on or off.
 * onCreate runs a chain of gates: MDM status, calling package, wipe file, partial configuration,
 * missing password key and pending wipe. Only if all pass does it show the password prompt, or the
 * lockout countdown when the password policy is locked. A correct password opens the disable
 * dialog when fingerprint login is on, otherwise the enable dialog. Both dialogs report back
 * through listener methods that call onContinue, which finishes the login with the password still
 * in the field. Wrong entries are counted and can lead to a countdown or to blockAccess.
 */
package com.valmelix.locksmith.login.fingerprint.userinterface;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;

import com.valmelix.locksmith.BrandingHelper;
import com.valmelix.locksmith.LockSmithDMProvider;
import com.valmelix.locksmith.LockSmithWrapper;
import com.valmelix.locksmith.MiClientConnector;
import com.valmelix.locksmith.PasswordKeyManager;
import com.valmelix.locksmith.R;
import com.valmelix.locksmith.GlobalKeyHolder;
import com.valmelix.locksmith.login.biometric.fingerprint.FingerprintUtils;
import com.valmelix.locksmith.login.password.PasswordPolicy;
import com.valmelix.locksmith.login.password.PasswordPrefs;
import com.valmelix.locksmith.login.password.PasswordSettings;
import com.valmelix.locksmith.login.password.userinterface.PasswordFieldHelper;
import com.valmelix.locksmith.secure.SecureBuffer;
import com.valmelix.locksmith.storage.TimaKeyException;
import com.valmelix.locksmith.storage.TimaKeyStoreUtils;
import com.valmelix.locksmith.util.Util;
import com.valmelix.logger.LogHelper;

@TargetApi(23)
public class ToggleFingerprintAuthActivity extends AppCompatActivity implements DisableFingerprintAuthDialog.DisableListener, EnableFingerprintAuthDialog.EnableListener {

    private RelativeLayout passwordPromptLayout;
    private TextView titleView;
    private TextView errorView;
    private EditText passwordField;
    private ImageButton showPasswordButton;
    /**
     * Whether the password is shown in clear; flipped by the eye button and passed to
     * configureInputType whenever the prompt is built.
     */
    private boolean passwordVisible;
    /**
     * Set only by showBackOffCountdown and cancelled in onPause.
     */
    private CountDownTimer backOffTimer;

    private InputMethodManager inputMethodManager;
    /**
     * Posted with a delay from setupPasswordInput, so the keyboard opens after the field has
     * focus.
     */
    private final Runnable showKeyboardRunnable = new Runnable() {
        @Override
        public void run() {
            inputMethodManager.showSoftInput(passwordField, 0);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // check the MDM status
        Util.MdmStatus mdmStatus = Util.getMdmStatus(this);
        // Any status other than SUCCESS shows an error and ends the screen before anything is
        // drawn.
        if (mdmStatus != Util.MdmStatus.SUCCESS) {
            LockSmithWrapper.showMiError(this, mdmStatus);
            finish();
            return;
        }

        // check if a malicious app is calling this intent
        String referrer = getCallingPackage();
        String thisPackage = getPackageName();

        if (thisPackage.equals(referrer)) {
            ;
        } else if (null == referrer || !Util.isMdmPackageVerified(this, referrer)) {
            finish();
            return;
        }

        if (!Util.isLargeScreen(this)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        BrandingHelper.applyTheme(this);


        // FLAG_SECURE keeps the window content out of screenshots and off non-secure displays.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);


        // With a wipe file present, the blocked layout's button cancels through onCancel, giving
        // RESULT_FIRST_USER.
        if (LockSmithWrapper.hasWipeFile(this)) {
            setContentView(R.layout.access_blocked);
            findViewById(R.id.mi_zone_action_button).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    ToggleFingerprintAuthActivity.this.onCancel(v);
                }
            });
            return;
        }

        // Also blocked, but this path ends with RESULT_CANCELED instead of RESULT_FIRST_USER.
        if (PasswordKeyManager.isPartiallyConfigured()) {
            setContentView(R.layout.access_blocked);
            findViewById(R.id.mi_zone_action_button).setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(final View v) {
                    ToggleFingerprintAuthActivity.this.setResult(RESULT_CANCELED);
                    ToggleFingerprintAuthActivity.this.finish();
                }
            });
           return;
        }


        if (!PasswordKeyManager.hasPasswordKey()) {
            // Custom result code 2, with a data URI parsed from a string resource, tells the
            // caller that no password is set.
            setResult(2, new Intent().setData(Uri.parse(getString(R.string.locksmith_no_password))));
            finish();
            return;
        }
        // A due wipe retires and shows the wiped message instead of the prompt.
        if (LockSmithDMProvider.isWipeDue(this)) {
            showWipedZone();
            return;
        }
        setContentView(R.layout.toggle_fingerprint_auth);
        bindViews();
        setupPasswordInput();
        setupVisibilityToggle();
        // The eye button appears only if the show-password setting is on.
        if (PasswordFieldHelper.readShowPasswordSetting(getContentResolver())) {
            showPasswordButton.setVisibility(View.VISIBLE);
        } else {
            showPasswordButton.setVisibility(View.GONE);
        }
        // If the policy is already locked at launch, the countdown replaces the prompt that was
        // just built and rebuilds it when done.
        if (PasswordPolicy.getInstance().isLocked())
            showBackOffCountdown();
    }

    /**
     * Called by @{DisableFingerprintAuthDialog}
     */
    @Override
    public void onDisableConfirmed() {
        // Runs when the user taps yes in the disable dialog, before its final OK.
        FingerprintUtils.declineSetup();
    }

    /**
     * Called by @{DisableFingerprintAuthDialog}
     */
    @Override
    public void onDisableDone() {
        // Reached from either button of the disable dialog, including cancel, so the login
        // completes whatever the user picked.
        onContinue();
    }

    /**
     * Called by @{EnableFingerprintAuthDialog}
     */
    @Override
    public void onEnableResult(FingerprintUtils.SetupOption result) {
        // The dialog has already stored the option; every outcome here, NO included, completes the
        // login.
        onContinue();
    }

    /**
     * Cancel result used by the blocked screens: logs, sets RESULT_FIRST_USER and finishes.
     */
    public void onCancel(final View v) {
        LogHelper.discard("ToggleFingerprintAuthActivity", "Password canceled");
        setResult(RESULT_FIRST_USER);
        finish();
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        getMenuInflater().inflate(R.menu.passcode_option_menu, menu);
        // The shared menu is trimmed: change-passcode and login-options are removed for this
        // screen.
        menu.removeItem(R.id.menu_change_passcode);
        menu.removeItem(R.id.menu_login_options);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // The up arrow enabled in setupPasswordInput behaves like back.
                onBackPressed();
                return true;
            case R.id.menu_logout:
                PasswordKeyManager.logout(true);
                return true;
            case R.id.menu_forgot_passcode:
                MiClientConnector.initiateForgotPasscode(this);
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The screen ends here, so a running lockout countdown is stopped with it.
        if (backOffTimer != null) {
            backOffTimer.cancel();
        }
        // Any pause, such as switching apps, ends the screen, so on return the user must start it
        // again.
        if (!isFinishing()) {
            finish();
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        // Logout is offered only when GlobalKeyHolder returns a key.
        menu.findItem(R.id.menu_logout).setVisible(GlobalKeyHolder.INSTANCE.getKey(false) != null);
        // Forgot passcode needs both fingerprint allowed and an MDM version of at least 250.
        if (PasswordSettings.getInstance().isFingerprintAllowed() && Util.getMdmVersion(this) >= 250) {
            menu.findItem(R.id.menu_forgot_passcode).setVisible(true);
        } else {
            menu.findItem(R.id.menu_forgot_passcode).setVisible(false);
        }
        return true;
    }

    /**
     * An empty field returns false without calling the key manager. A TimaKeyException resets the
     * key store, finishes with RESULT_FIRST_USER and also returns false. The caller separates that
     * case from a wrong password by checking isFinishing. The buffer is cleared in finally on
     * every path.
     */
    private boolean checkPassword(final EditText passwordControl) {
        char[] chars = Util.editTextToChars(passwordControl);
        if (chars.length == 0) {
            return false;
        }
        SecureBuffer buffer = new SecureBuffer(chars);
        try {
            return PasswordKeyManager.checkPassword(buffer.getChars());
        } catch (final TimaKeyException e) {
            LogHelper.discardWithCause("ToggleFingerprintAuthActivity", "TIMAKeyException in passwordCheck", e);
            TimaKeyStoreUtils.resetAndToast(this, R.string.tima_locked);
            setResult(RESULT_FIRST_USER);
            finish();
            return false;
        } finally {
            buffer.clear();
        }
    }

    /**
     * Replaces the whole content view; used by showWipedZone.
     */
    private void showBlockedMessage(int id) {
        setContentView(R.layout.access_blocked);
        findViewById(R.id.mi_zone_action_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                setResult(RESULT_FIRST_USER);
                ToggleFingerprintAuthActivity.this.onCancel(v);
            }
        });
        ((TextView) findViewById(R.id.mi_zone_access_blocked_msg_view)).setText(id);
    }

    /**
     * Shows the remaining lockout time and refreshes it every second. When the timer finishes, it
     * rebuilds the password layout with its show-password button.
     */
    private void showBackOffCountdown() {
        // The blocked layout replaces the prompt, so the password views bound earlier are off
        // screen until onFinish rebuilds them.
        setContentView(R.layout.access_blocked);
        ((TextView) findViewById(R.id.mi_zone_access_blocked_title)).setText(R.string.mi_zone_incorrect_passcode);
        ((ImageView) (findViewById(R.id.mi_block_icon))).setImageDrawable(getResources().getDrawable(R.drawable.password_errors));
        findViewById(R.id.mi_zone_action_button).setVisibility(View.GONE);
        final TextView messageView = (TextView) findViewById(R.id.mi_zone_access_blocked_msg_view);
        // For example, with 45000 ms remaining the message starts at that duration, and onTick
        // refreshes it about every 1000 ms until onFinish.
        final long lockInterval = PasswordPolicy.getLockoutRemainingMillis();
        messageView.setText(getResources().getString(R.string.mi_zone_back_off,
                Util.formatDuration(this, lockInterval)));
        backOffTimer = new CountDownTimer(lockInterval, 1000) {
            @Override
            public void onFinish() {
                // Rebinding is needed because setContentView created new view instances; the old
                // fields would point at detached views.
                setContentView(R.layout.toggle_fingerprint_auth);
                bindViews();
                setupPasswordInput();
                setupVisibilityToggle();
                showPasswordButton.setVisibility(PasswordFieldHelper.readShowPasswordSetting(getContentResolver()) ? View.VISIBLE : View.GONE);
            }

            @Override
            public void onTick(long millisUntilFinished) {
                messageView.setText(getResources().getString(R.string.mi_zone_back_off,
                        Util.formatDuration(getApplicationContext(), millisUntilFinished)));
            }

        }.start();
    }

    private void showDisableDialog() {
        // The dialog attaches to this activity, which it requires as its DisableListener.
        DisableFingerprintAuthDialog.newInstance()
                .show(getSupportFragmentManager(), "disable_fingerprint_auth_dialog");
    }

    private void showEnableDialog() {
        // In onAttach the enable dialog finds this activity as its EnableListener.
        final DialogFragment fragment = EnableFingerprintAuthDialog.newInstance();
                fragment.show(getSupportFragmentManager(), "enable_fingerprint_auth_dialog");
    }

    private void setupPasswordInput() {
        final Context context = getApplicationContext();
        passwordPromptLayout.setVisibility(View.VISIBLE);
        titleView.setText(getResources().getString(R.string.mi_zone_toggle_fingerprint_auth_enter_current));
        // getSystemService with a class argument needs API 23, which the TargetApi annotation
        // declares.
        inputMethodManager = context.getSystemService(InputMethodManager.class);
        passwordField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                // Triggers on the IME done action or on a hardware Enter key down; checking
                // ACTION_DOWN stops the key-up from running a second check.
                if (actionId == EditorInfo.IME_ACTION_DONE || (keyEvent != null && keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER
                        && keyEvent.getAction() == KeyEvent.ACTION_DOWN)) {
                    if (checkPassword(passwordField)) {
                        hideKeyboard();
                        // The failed-attempt counter is reset on success.
                        PasswordPrefs.clearFailedAttempts();
                        // The field text is kept, because onContinue reads the password from it
                        // after a dialog answers.
                        promptFingerprintSetup();
                    } else {
                        // An empty field, or a key store failure that ended the screen, is not
                        // counted as a failed attempt.
                        if (!isFinishing() && passwordField.getText().toString().length() > 0) {
                            showPasswordError();
                            // A wrong password also logs out before the attempt is counted and
                            // timed.
                            PasswordKeyManager.logout(true);
                            PasswordPrefs.incrementFailedAttempts();
                            PasswordPrefs.recordFailedAttemptTime();
                            // Blocked is checked before locked, so reaching the block limit
                            // deletes the password instead of starting a countdown. In the
                            // remaining case, returning true consumes the action, so the default
                            // done handling does not run.
                            if (PasswordPolicy.getInstance().isBlocked())
                                blockAccess();
                            else if (PasswordPolicy.getInstance().isLocked())
                                showBackOffCountdown();
                            else
                                return true;
                        }
                    }
                }
                // Other paths return false and leave the action to the editor's default handling.
                return false;
            }
        });

        // The input type follows the stored password complexity rule and the current visibility
        // flag.
        PasswordFieldHelper.configureInputType(passwordField, PasswordSettings.ComplexityRule.fromCode(PasswordKeyManager.getPasswordType()),
                passwordVisible);
        passwordField.requestFocus();
        // The keyboard is shown 500 ms after focus is requested.
        passwordField.postDelayed(showKeyboardRunnable, 500);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    private void promptFingerprintSetup() {
        // The current fingerprint state picks the dialog; its answer arrives through the listener
        // methods above.
        if (FingerprintUtils.isFingerprintEnabled()) {
            showDisableDialog();
        } else {
            showEnableDialog();
        }
    }

    private void showPasswordError() {
        titleView.setVisibility(View.INVISIBLE);
        errorView.setVisibility(View.VISIBLE);
        // Error state: the error text replaces the title and the password turns the error colour.
        passwordField.setTextColor(getResources().getColor(R.color.mi_zone_password_error_color));

        // show cursor and text selection
        passwordField.selectAll();
        passwordField.setHighlightColor(getResources().getColor(R.color.mi_password_error_highlight));
        final EditText field = passwordField;
        final TextView errorLocal = errorView;
        final TextView titleLocal = titleView;
        // The watcher undoes the error look on the next edit, then removes itself in
        // afterTextChanged so it acts only once. A new watcher is added each time the error is
        // shown.
        passwordField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                field.setTextColor(getResources().getColor(R.color.mi_zone_password_title_color));
                errorLocal.setVisibility(View.GONE);
                titleLocal.setVisibility(View.VISIBLE);
            }

            @Override
            public void afterTextChanged(Editable editable) {
                field.removeTextChangedListener(this);
            }
        });
    }

    private void showWipedZone() {
        LogHelper.discard("ToggleFingerprintAuthActivity", "Wiping Zone");
        // The zone is retired before the wiped message is shown.
        LockSmithDMProvider.retire();
        showBlockedMessage(R.string.mi_zone_wiped_msg);
    }

    private void setupVisibilityToggle() {
        showPasswordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                passwordVisible = !passwordVisible;
                // The field is changed only while the prompt is visible; the icon flips in either
                // case.
                if (passwordPromptLayout.getVisibility() == View.VISIBLE) {
                    // The selection is captured before the input type changes and restored after.
                    // showPasswordError is re-run to keep the error colouring.
                    int start = passwordField.getSelectionStart();
                    int end = passwordField.getSelectionEnd();
                    boolean passwordError = errorView.getVisibility() == View.VISIBLE;
                    PasswordFieldHelper.setPasswordVisible(passwordField, passwordVisible);
                    if (passwordError) {
                        showPasswordError();
                    }
                    passwordField.setSelection(start, end);
                }
                if (passwordVisible) {
                    showPasswordButton.setImageDrawable(getResources().getDrawable(R.drawable.pwd_eye_shown));
                    // Content descriptions are literal strings, not resources.
                    showPasswordButton.setContentDescription("shown");
                } else {
                    showPasswordButton.setImageDrawable(getResources().getDrawable(R.drawable.pwd_eye_hidden));
                    showPasswordButton.setContentDescription("hidden");
                }
            }
        });
    }

    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(passwordField.getWindowToken(), 0);
    }

    /**
     * Must run again after each setContentView of the toggle layout, as in onCreate and in the
     * countdown's onFinish.
     */
    private void bindViews() {
        titleView = (TextView) findViewById(R.id.mi_zone_toggle_fingerprint_auth_title);
        errorView = (TextView) findViewById(R.id.mi_zone_password_error);
        passwordField = (EditText) findViewById(R.id.mi_zone_current_password);
        passwordPromptLayout = (RelativeLayout) findViewById(R.id.mi_zone_enter_password_prompt);
        showPasswordButton = findViewById(R.id.mi_zone_show_password_eye);
    }

    /**
     * Reached when the policy reports blocked after a wrong attempt. It clears the counter,
     * deletes the password and the external key, logs out and ends the screen.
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
     * Completes the login with the entered password and finishes with the result.
     */
    private void onContinue() {
        // The field still holds the password checked earlier; the dialogs leave it untouched.
        char[] chars = Util.editTextToChars(passwordField);
        SecureBuffer buffer = new SecureBuffer(chars);
        try {
            PasswordKeyManager.completeLoginWithPassword(this, buffer.getChars(), PasswordSettings.getInstance().getComplexity().getValue());
            setResult(RESULT_OK);
            finish();
        } catch (final TimaKeyException e) {
            LogHelper.warnWithCause("ToggleFingerprintAuthActivity", "TIMAKeyException in onContinue", e);
            MiClientConnector.setTimaLocked(this);
            LockSmithDMProvider.retire();
            Toast.makeText(this, R.string.tima_locked, Toast.LENGTH_LONG).show();
            setResult(RESULT_FIRST_USER);
            finish();
        } finally {
            // The buffer and the field are cleared on both success and failure.
            buffer.clear();
            passwordField.setText("");
        }
    }

}
