/*
 * Shows the stored Terms of Service text in a WebView and records the user's answer in
 * LocksmithPreferences and through MiClientConnector.setTosReport. The static methods manage the
 * stored policy: setTosPolicy saves a new policy state, prompt type and text and clears the
 * earlier answer when anything changed, and getAcceptanceState reads the answer back. onCreate
 * chooses between the accept/decline screen and a one-button error screen when the stored text is
 * empty, and every button finishes the activity after recording.
 */
package com.valmelix.locksmith.login;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;

import com.valmelix.locksmith.LocksmithPreferences;
import com.valmelix.locksmith.MiClientConnector;
import com.valmelix.locksmith.R;
import com.valmelix.logger.LogHelper;

/**
 * Activity that shows the Terms of Service to the user and records whether they are accepted or
 * declined.
 */
public class TermsOfServiceActivity extends AppCompatActivity {
    // Acceptance states.
    public enum AcceptanceState {
        UNINITIALIZED("UNINITIALIZED"),
        ACCEPTED("ACCEPTED"),
        DECLINED("DECLINED");

        /**
         * Each label equals the constant's own name, so the string written through toString turns
         * back into the constant with valueOf in getAcceptanceState.
         */
        private final String label;

        AcceptanceState(String label){
            this.label = label;
        }

        @Override
        public String toString() {
            return label;
        }

    }

    /**
     * Returns the status of ToS acceptance.
     * @param context the context to use.
     * @return the current acceptance state.
     */
    public static synchronized AcceptanceState getAcceptanceState(Context context) {

        // Acceptance is only tracked for policy state 2; any other state counts as accepted.
        if (LocksmithPreferences.getTermsOfServicePolicyState(context) == 2)
        {
            // The stored report state must be one of the constant names, because valueOf throws
            // IllegalArgumentException for any other string.
            return AcceptanceState.valueOf(LocksmithPreferences.getTermsOfServiceReportState(context));
        } else {
            return AcceptanceState.ACCEPTED;
        }

    }

    /**
     * After this, getAcceptanceState under policy state 2 returns UNINITIALIZED until a button is
     * pressed.
     */
    public static void resetAcceptance(Context context) {
        LocksmithPreferences.setTermsOfServiceReportState(context, AcceptanceState.UNINITIALIZED.toString());
    }
    /**
     * Updates the local ToS policy. Uses the prefs, sets their values, and performs other book-keeping.
     */
    public static synchronized void setTosPolicy(Context context, int newState, int newPromptType,
                                                  String newText) {
        int currentState = LocksmithPreferences.getTermsOfServicePolicyState(context);
        int currentPromptType = LocksmithPreferences.getTermsOfServicePromptType(context);
        String currentText = LocksmithPreferences.getTermsOfServiceText(context);

        // newText must not be null. When state, prompt type and text all equal the stored values,
        // the earlier answer is kept; any difference clears it.
        if ((newState == currentState) && (newPromptType == currentPromptType)
                && newText.equals(currentText)) {
            LogHelper.discard(TAG, "Same policy, skipping setNewTosPolicy().");
            return;
        }

        // Acceptance is reset before the new values are stored, so a changed policy always needs a
        // fresh answer.
        resetAcceptance(context);
        LocksmithPreferences.setTermsOfServicePolicyState(context, newState);
        LocksmithPreferences.setTermsOfServicePromptType(context, newPromptType);
        LocksmithPreferences.setTermsOfServiceText(context, newText);
    }

    /**
     * The terms text is rendered as HTML.
     */
    private void showTerms(final String termsText) {
        // Kept so the click listeners can pass the activity as the Context for the preference
        // writes.
        final TermsOfServiceActivity activity = this;

        View acceptButton = findViewById(R.id.tos_accept_button);
        acceptButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LocksmithPreferences.setTermsOfServiceReportState(activity,
                        AcceptanceState.ACCEPTED.toString());
                // Accept reports code 1 and decline reports code 2, each after the local state is
                // saved.
                MiClientConnector.setTosReport(getApplicationContext(), 1);
                finish();
            }
        });

        View declineButton = findViewById(R.id.tos_decline_button);
        declineButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LocksmithPreferences.setTermsOfServiceReportState(activity,
                        AcceptanceState.DECLINED.toString());
                MiClientConnector.setTosReport(getApplicationContext(), 2);
                finish();
            }
        });
        final WebView termsWebView = (WebView) findViewById(R.id.web_view_term_of_services);
        // The text is loaded as UTF-8 HTML with no base URL and no history URL.
        termsWebView.loadDataWithBaseURL(null, termsText, "text/html", "utf-8", null);
    }

    /**
     * Used when no terms text is stored: the decline button is removed from action_layout, the
     * accept button is relabelled as OK, and the WebView shows the tos_text_error string.
     */
    private void showTermsError() {
        ((ViewGroup) findViewById(R.id.action_layout))
                .removeView(findViewById(R.id.tos_decline_button));
        final Button button = (Button) findViewById(R.id.tos_accept_button);
        button.setText(R.string.okay_action);
        final TermsOfServiceActivity activity = this;
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Pressing OK stores ACCEPTED, reports to the client connector and closes the
                // activity.
                LocksmithPreferences.setTermsOfServiceReportState(activity,
                        AcceptanceState.ACCEPTED.toString());
                MiClientConnector.setTosReport(getApplicationContext(), 2);
                finish();
            }
        });

        final String errorPlaceholderString = getResources().getString(R.string.tos_text_error);
        final WebView termsWebView = (WebView) findViewById(R.id.web_view_term_of_services);
        termsWebView.loadDataWithBaseURL(null, errorPlaceholderString, "text/html", "utf-8", null);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.terms_of_service);
        final String tosText = LocksmithPreferences.getTermsOfServiceText(this);
        // An empty stored text leads to the error screen rather than a blank page.
        if (!tosText.isEmpty()){
            showTerms(tosText);
        }
        else{
            showTermsError();
        }
    }

    private static final String TAG = "TermsOfServiceActivity";
}
