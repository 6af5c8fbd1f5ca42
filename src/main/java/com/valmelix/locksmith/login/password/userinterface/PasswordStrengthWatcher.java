/*
 * Gives live feedback on the new-password field. Every edit empties the confirm field, then the
 * text is checked for minimum length and complexity on the UI thread and, when both pass, against
 * password history on an AsyncTask. Results go to the requirement text view and the three strength
 * bars through PasswordFieldHelper. historyCheckRunning allows one history check at a time; when a
 * check finishes, it re-reads the field and checks again if the text changed meanwhile. Checked
 * char arrays are wiped afterwards.
 */
package com.valmelix.locksmith.login.password.userinterface;

import android.content.Context;
import android.os.AsyncTask;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.valmelix.locksmith.R;
import com.valmelix.locksmith.login.password.PasswordPolicy;
import com.valmelix.locksmith.login.password.PasswordSettings;
import com.valmelix.locksmith.login.password.PasswordUtils;
import com.valmelix.locksmith.util.Util;

import java.nio.CharBuffer;
import java.util.Arrays;

public class PasswordStrengthWatcher implements TextWatcher {

    /**
     * Raised at the start of doInBackground and lowered in onPostExecute; while it is raised,
     * checkPassword starts no new task.
     */
    private Boolean historyCheckRunning;
    private Context context;
    private EditText passwordInput;
    private TextView specView;
    private EditText confirmInput;
    private ProgressBar strengthBar1;
    private ProgressBar strengthBar2;
    private ProgressBar strengthBar3;
    private TextView feedbackView;

    public PasswordStrengthWatcher(Context context,
                                   EditText passwordInput,
                                   TextView specView,
                                   EditText confirmInput,
                                   ProgressBar strengthBar1,
                                   ProgressBar strengthBar2,
                                   ProgressBar strengthBar3,
                                   TextView feedbackView) {

        historyCheckRunning = Boolean.FALSE;
        this.context = context;
        this.passwordInput = passwordInput;
        this.specView = specView;
        this.confirmInput = confirmInput;
        this.strengthBar1 = strengthBar1;
        this.strengthBar2 = strengthBar2;
        this.strengthBar3 = strengthBar3;
        this.feedbackView = feedbackView;
    }

    private void checkPassword(char [] password) {

        // Rejections are ordered, and both kinds show the requirement as non-error text. With a
        // minimum of 6, "abc" gives NONE, and a six-character text that fails complexity gives
        // POOR.
        if (password.length < PasswordSettings.getInstance().getMinLength()) {
            PasswordFieldHelper.updateStrengthIndicator(context, strengthBar1, strengthBar2,
                    strengthBar3, feedbackView, PasswordSettings.PasswordStrength.NONE);
            String requirement = PasswordFieldHelper.getRequirementText(context);
            PasswordFieldHelper.showErrorMessage(context, specView, false, requirement);
            return;
        }

        if (!PasswordPolicy.getInstance().meetsComplexity(password)) {
            PasswordFieldHelper.updateStrengthIndicator(context, strengthBar1, strengthBar2,
                    strengthBar3, feedbackView, PasswordSettings.PasswordStrength.POOR);
            String requirement = PasswordFieldHelper.getRequirementText(context);
            PasswordFieldHelper.showErrorMessage(context, specView, false, requirement);
            return;
        }

        // A text that passes both checks while a task runs gets no task of its own. onPostExecute
        // later compares the field with what it checked and rechecks the newest text.
        if (!historyCheckRunning) {
            // CharBuffer.wrap keeps the same array, so buffer.array() later returns, and wipes,
            // exactly these chars.
            HistoryCheckTask historyCheckTask = new HistoryCheckTask(CharBuffer.wrap(password));
            historyCheckTask.execute();
        }
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
    }



    @Override
    public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
        // no implementation required
    }

    @Override
    public void afterTextChanged(Editable editable) {
        // changes to password must invalidate confirm
        confirmInput.setText("");
        // A fresh copy of the text, handed to checkPassword and possibly on to the history task.
        char [] password = Util.editableToChars(editable);
        checkPassword(password);
    }

    private final class HistoryCheckTask extends AsyncTask<Void, Void, Boolean> {

        private CharBuffer buffer;

        public HistoryCheckTask(CharBuffer buffer) {
            this.buffer = buffer;
        }


        @Override
        protected Boolean doInBackground(Void... voids) {
            historyCheckRunning = Boolean.TRUE;

            // true means the password has no history conflict.
            return PasswordPolicy.getInstance().hasNoHistoryConflict(context, buffer.array(), null);
        }

        @Override
        protected void onProgressUpdate(Void... values) {
        }

        @Override
        protected void onPostExecute(Boolean success) {
            // With no conflict, the requirement text returns to normal and, with the meter on, the
            // bars show the estimated strength. A conflict shows the history prompt as an error
            // and POOR.
            if (success) {
                String requirement = PasswordFieldHelper.getRequirementText(context);
                PasswordFieldHelper.showErrorMessage(context, specView, false, requirement);
                if (PasswordSettings.getInstance().isStrengthMeterEnabled()) {
                    PasswordFieldHelper.updateStrengthIndicator(context, strengthBar1, strengthBar2,
                            strengthBar3, feedbackView,
                            PasswordPolicy.getInstance().estimateStrength(String.valueOf(buffer.array())));
                }
            } else {
                String requirement = context.getResources().getString(R.string.password_history_prompt);
                PasswordFieldHelper.showErrorMessage(context, specView, true, requirement);
                if (PasswordSettings.getInstance().isStrengthMeterEnabled()) {
                    PasswordFieldHelper.updateStrengthIndicator(context, strengthBar1, strengthBar2,
                            strengthBar3, feedbackView, PasswordSettings.PasswordStrength.POOR);
                }
            }
            // Lowered before the recheck so checkPassword can start a new task.
            historyCheckRunning = Boolean.FALSE;
            // re-check if the password changed while the history check was running
            char [] newPassword = Util.editTextToChars(passwordInput);
            if (!Arrays.equals(newPassword, buffer.array())) {
                // The old chars are wiped, but newPassword is not, since checkPassword may wrap it
                // in the next task.
                PasswordUtils.wipe(buffer.array());
                checkPassword(newPassword);
            } else {
                PasswordUtils.wipe(buffer.array());
                PasswordUtils.wipe(newPassword);
            }

        }
    }
}
