/*
 * Runs one fingerprint scan through FingerprintManagerCompat, shows each callback on an icon and a
 * status text, and reports the outcome to a listener after a short delay. startListening makes a
 * fresh CancellationSignal and clears the cancelled flag before calling authenticate.
 * stopListening sets the flag before cancelling, so the error callback caused by its own cancel is
 * ignored. Failure, help and error messages all go through showError, which shows a warning for
 * 1600 ms and then restores the hint through one shared runnable. Success drops any pending hint
 * reset and notifies the listener after 1300 ms.
 */
package com.valmelix.locksmith.login.fingerprint.userinterface;

import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.hardware.fingerprint.FingerprintManagerCompat;
import androidx.core.os.CancellationSignal;

import com.valmelix.locksmith.R;

public class FingerprintAuthenticator extends FingerprintManagerCompat.AuthenticationCallback {
    private final FingerprintManagerCompat fingerprintManager;
    private final ImageView iconView;
    private final TextView statusView;
    private final FingerprintAuthListener listener;
    /**
     * Non-null only while a scan started by startListening has not been stopped; stopListening
     * relies on null to skip when nothing is running.
     */
    private CancellationSignal cancellationSignal;
    /**
     * Set before cancel() so that onAuthenticationError raised by that cancellation neither shows
     * a message nor calls onFingerprintError; startListening clears it for each new scan.
     */
    private boolean cancelled;
    public interface FingerprintAuthListener{
        void onFingerprintSuccess();
        void onFingerprintError();
    }

    FingerprintAuthenticator(
            @NonNull FingerprintManagerCompat fingerprintManager,
            @NonNull ImageView iconView,
            @NonNull TextView statusView,
            @NonNull FingerprintAuthListener listener ){
        this.fingerprintManager = fingerprintManager;
        this.iconView = iconView;
        this.statusView = statusView;
        this.listener = listener;
    }

    /**
     * Kept as a single instance so that removeCallbacks in showError and onAuthenticationSucceeded
     * can find and drop the pending reset.
     */
    private Runnable resetHintRunnable = new Runnable() {
        @Override
        public void run() {
            statusView.setTextColor(
                    statusView.getResources().getColor(R.color.hint_color, null));
            statusView.setText(statusView.getResources().getString(R.string.fingerprint_hint));
            iconView.setImageResource(R.drawable.ic_fp);
        }
    };

    /**
     * Removing before posting keeps at most one pending reset, so repeated errors extend the
     * warning: errors at 0 ms and 1000 ms restore the hint at 2600 ms, not at 1600 ms.
     */
    private void showError(CharSequence error){
        iconView.setImageResource(R.drawable.ic_fingerprint_error);
        statusView.setText(error);
        statusView.setTextColor(statusView.getResources().getColor(R.color.warning_color, null));
        statusView.removeCallbacks(resetHintRunnable);
        statusView.postDelayed(resetHintRunnable, 1600);
    }

    /**
     * Both a sensor and at least one enrolled fingerprint are required; the dialog switches to its
     * setup screen when this is false.
     */
    public boolean isFingerprintAvailable(){
        return fingerprintManager.isHardwareDetected()
                && fingerprintManager.hasEnrolledFingerprints();
    }

    public void startListening(FingerprintManagerCompat.CryptoObject cryptoObject){
        // Returning here leaves cancellationSignal null, so a later stopListening does nothing.
        if(!isFingerprintAvailable()){
            return;
        }
        cancellationSignal = new CancellationSignal();
        cancelled = false;
        // This object receives the callbacks, and the signal stored above is the one stopListening
        // cancels.
        fingerprintManager.authenticate(cryptoObject, 0, cancellationSignal, this, null);
        iconView.setImageResource(R.drawable.ic_fp);
    }

    public void stopListening(){
        if(cancellationSignal != null){
            cancelled = true;
            cancellationSignal.cancel();
            cancellationSignal = null;
        }
    }

    @Override
    public void onAuthenticationError(int errMsgId, final CharSequence errString) {
        if(!cancelled){
            showError(errString);
            // The listener is called only after the message has shown for the same 1600 ms that
            // showError keeps the warning up.
            iconView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    listener.onFingerprintError();
                }
            }, 1600);
        }

    }


    @Override
    public void onAuthenticationFailed() {
        // Only the message changes here; the listener is not called, so the scan's outcome is
        // still reported later through success or error.
        showError(iconView.getResources().getString(R.string.fingerprint_not_recognized));
    }

    @Override
    public void onAuthenticationHelp(int helpMsgId, CharSequence helpString) {
        showError(helpString);
    }

    @Override
    public void onAuthenticationSucceeded(FingerprintManagerCompat.AuthenticationResult result) {
        // Without this, a reset posted by an earlier error could overwrite the success message
        // during the 1300 ms wait.
        statusView.removeCallbacks(resetHintRunnable);
        iconView.setImageResource(R.drawable.ic_fingerprint_success);
        statusView.setTextColor(
                statusView.getResources().getColor(R.color.success_color, null));
        statusView.setText(statusView.getResources().getString(R.string.fingerprint_success));
        iconView.postDelayed(new Runnable() {
            @Override
            public void run() {
                listener.onFingerprintSuccess();
            }
        }, 1300);
    }
}
