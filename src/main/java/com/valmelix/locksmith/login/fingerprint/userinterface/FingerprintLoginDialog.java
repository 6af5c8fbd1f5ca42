/*
 * Shows fingerprint login in a dialog with two modes: a scanning mode that runs
 * FingerprintAuthenticator, and a setup mode used when the device is not secure or has no usable
 * fingerprint. onViewCreated finds the views, builds the authenticator and picks the mode.
 * onResume then starts scanning only in scanning mode, and onPause stops it, so a scan runs only
 * while the dialog is in the foreground. Results go to the hosting activity, which must implement
 * FingerprintDialogHost or onAttach throws.
 */
package com.valmelix.locksmith.login.fingerprint.userinterface;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.hardware.fingerprint.FingerprintManagerCompat;
import androidx.fragment.app.DialogFragment;

import com.valmelix.locksmith.R;
import com.valmelix.locksmith.login.biometric.fingerprint.FingerprintUtils;

public class FingerprintLoginDialog extends DialogFragment implements FingerprintAuthenticator.FingerprintAuthListener {

    /**
     * Mode and crypto object are set as plain fields on the new instance, not through the
     * fragment's arguments.
     */
    public static FingerprintLoginDialog newInstance(FingerprintManagerCompat.CryptoObject cryptoObject){
        FingerprintLoginDialog dialog = new FingerprintLoginDialog();
        dialog.mode = FingerprintLoginMode.FINGERPRINT;
        dialog.cryptoObject = cryptoObject;
        return dialog;
    }
    private FingerprintAuthenticator fingerprintAuthenticator;
    /**
     * Passed unchanged to every startListening call made in onResume.
     */
    private FingerprintManagerCompat.CryptoObject cryptoObject;

    private View contentView;
    private View removedView;
    private TextView titleView;
    private Button dismissButton;
    private Button settingsButton;

    private FingerprintDialogHost host;
    public interface FingerprintDialogHost{
        void onAuthResult(boolean success);
    }

    public enum FingerprintLoginMode {
        FINGERPRINT,
        NO_FINGERPRINT_ENROLLED
    }

    /**
     * Starts as FINGERPRINT; only showNoEnrollment changes it, and nothing switches it back.
     */
    private FingerprintLoginMode mode = FingerprintLoginMode.FINGERPRINT;


    /**
     * Needs the views and the authenticator already assigned, which is why onViewCreated calls it
     * only after creating both. At that point no scan has started, so stopListening does nothing.
     */
    private void showNoEnrollment(){
        mode = FingerprintLoginMode.NO_FINGERPRINT_ENROLLED;
        updateUi();
        FingerprintUtils.declineSetup();
        fingerprintAuthenticator.stopListening();
    }


    /**
     * The FINGERPRINT case leaves the visibility of contentView and removedView untouched, so the
     * layout's own defaults apply in that mode.
     */
    private void updateUi(){
        switch (mode){
            case NO_FINGERPRINT_ENROLLED:
                titleView.setText(R.string.set_up_fingerprint_login);
                contentView.setVisibility(View.GONE);
                removedView.setVisibility(View.VISIBLE);
                dismissButton.setText(R.string.not_now);
                dismissButton.setVisibility(View.VISIBLE);

                settingsButton.setText(R.string.go_to_settings);
                settingsButton.setVisibility(View.VISIBLE);
                break;
            case FINGERPRINT:
                titleView.setText(R.string.fingerprint_login_title);
                dismissButton.setText(getString(R.string.login_using_passcode));
                dismissButton.setVisibility(View.VISIBLE);
                settingsButton.setVisibility(View.GONE);
                break;
        }
    }

    @Override
    public void onFingerprintSuccess() {
        // host is assigned in onAttach, which runs before any view or scan exists.
        host.onAuthResult(true);
    }

    @Override
    public void onFingerprintError() {
        host.onAuthResult(false);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Throwing here fails at attach time rather than at the first fingerprint result.
        if (context instanceof FingerprintDialogHost) {
            host = (FingerprintDialogHost) context;
        } else {
            throw new ClassCastException(context.toString() + " must implement " + FingerprintDialogHost.class.getSimpleName());
        }
    }

    @Override
    public void onCreate(Bundle savedBundle){
        super.onCreate(savedBundle);
        // The title comes from titleView inside the layout, so the window title is removed.
        setStyle(DialogFragment.STYLE_NO_TITLE, android.R.style.Theme_Material_Light_Dialog);
    }
    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup container, Bundle savedInstance){
        return layoutInflater.inflate(R.layout.fingerprint_dialog_login_container,
                container, false);
    }

    @Override
    public void onPause(){
        super.onPause();
        // Paired with onResume: each resume creates a new signal, and each pause cancels it and
        // marks the cancellation so that no error is shown.
        fingerprintAuthenticator.stopListening();
    }
    @Override
    public void onResume(){
        super.onResume();
        // In setup mode no scan is started, so the stop in onPause has nothing to cancel.
        if(mode == FingerprintLoginMode.FINGERPRINT) {
            fingerprintAuthenticator.startListening(cryptoObject);
        }
    }
    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstance){

        super.onViewCreated(view, savedInstance);
        // Set up dialog controls
        titleView = view.findViewById(R.id.dialogTitle);
        dismissButton = view.findViewById(R.id.first_dialog_button);
        // In both modes this button only closes the dialog; the host gets no result from it.
        dismissButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
        settingsButton = view.findViewById(R.id.second_dialog_button);
        settingsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Acts only in setup mode; in FINGERPRINT mode updateUi hides this button.
                switch (mode){
                    case NO_FINGERPRINT_ENROLLED:
                        FingerprintUtils.openSecuritySettings(getContext());
                        break;
                }
            }
        });


        contentView = view.findViewById(R.id.fingerprint_login_content);
        // Created before the mode is chosen below, because both isFingerprintAvailable and
        // showNoEnrollment use it. Because onViewCreated runs before onResume, the mode is set
        // before the first startListening.
        fingerprintAuthenticator = new FingerprintAuthenticator(
                FingerprintManagerCompat.from(getActivity()),
                (ImageView) view.findViewById(R.id.fingerprint_icon),
                (TextView) view.findViewById(R.id.fingerprint_status), this);

        removedView = view.findViewById(R.id.fingerprint_removed_by_user);

        // Device security is checked first, then sensor and enrolment; failing either check leads
        // to the same setup screen.
        if(!FingerprintUtils.isDeviceSecure(getContext())){
            showNoEnrollment();
        } else if(!fingerprintAuthenticator.isFingerprintAvailable()) {
            showNoEnrollment();
        } else {
            updateUi();
        }
    }

}
