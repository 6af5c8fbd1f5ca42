/*
 * Tells the user that the password policy no longer requires a password, using the branded theme
 * and the passcode policy change layout. Its single button closes the screen with RESULT_CANCELED.
 */
package com.valmelix.locksmith.login.password.userinterface;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.valmelix.locksmith.BrandingHelper;
import com.valmelix.locksmith.R;

public class ForgotPasswordToNoPasswordTransitionAlert extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The theme is applied before setContentView so the inflated layout picks it up.
        BrandingHelper.applyTheme(this);
        setContentView(R.layout.passcode_policy_change);
        TextView alertMsg = (TextView) findViewById(R.id.mi_zone_password_policy_change_msg);
        alertMsg.setText(getString(R.string.password_not_required_policy_change));
        Button actionButton = (Button) findViewById(R.id.mi_zone_password_policy_change_action_button);
        actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });
    }
}
