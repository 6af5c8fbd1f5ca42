/*
 * Gets four runtime permissions for the host activity and reports the outcome through
 * PermissionCallback, which the host must implement or onAttach throws. If all four are already
 * granted, onCreateView reports true and shows nothing; otherwise the layout is inflated and
 * onViewCreated starts or restores a stage. The introduction stage shows a splash and, after 300
 * ms, a non-cancellable dialog whose confirmation requests the missing permissions. A full grant
 * reports true; anything less reports false and switches to a screen that opens the app's
 * settings. onResume checks again, so permissions granted in settings are reported when the user
 * returns.
 */
package com.valmelix.locksmith.setup;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.valmelix.locksmith.R;
import com.valmelix.locksmith.ui.MessageDialogFragment;
import com.valmelix.logger.LogHelper;

import java.util.ArrayList;
import java.util.List;

public class PermissionFragment extends Fragment implements MessageDialogFragment.ConfirmListener {

    private static final String TAG = PermissionFragment.class.getSimpleName();
    /**
     * These are checked as a group: the flow reports success only when every one of them is held.
     */
    private static final String[] REQUIRED_PERMISSIONS = new String[]{
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_CONTACTS,
            Manifest.permission.CAMERA,
            Manifest.permission.CALL_PHONE
    };

    private View turnOnView;

    private View splashView;

    /**
     * The current step of the flow. It is saved in onSaveInstanceState and restored in
     * onViewCreated, so a recreated fragment returns to the same screen.
     */
    private PermissionStage stage;

    /**
     * The host activity, set in onAttach; every outcome is reported through it.
     */
    private PermissionCallback callback;

    /**
     * Obtains a list of permissions requested, but not yet granted.
     *
     * @param context     context.
     * @param permissions Permissions.
     * @return list of permissions not yet granted.
     */
    private List<String> findMissingPermissions(Context context, String... permissions) {
        // Keeps the input order; for example, if only CAMERA and CALL_PHONE are denied the result
        // is [CAMERA, CALL_PHONE].
        final List<String> result = new ArrayList<>();
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                result.add(permission);
            }
        }
        return result;
    }

    /**
     * Determines if the user granted all of the permissions.
     *
     * @param context     context.
     * @param permissions Permissions.
     * @return true, all permissions are granted.
     */
    private boolean hasAllPermissions(Context context, String... permissions) {
        // Returns at the first missing permission; an empty argument list yields true.
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * @param context     context.
     * @param requestCode request.
     * @param permissions permission.
     * @return true, everything was granted.
     */
    private boolean requestMissingPermissions(Context context, int requestCode, String... permissions) {
        final List<String> missingPermissions = findMissingPermissions(context, permissions);
        // Only the missing ones are requested, and the answer arrives later in
        // onRequestPermissionsResult. So false here means an answer is pending, not a denial.
        if (!missingPermissions.isEmpty()) {
            requestPermissions(missingPermissions.toArray(new String[missingPermissions.size()]), requestCode);
            return false;
        }
        return true;
    }

    /**
     * Opens application's settings screen.
     */
    private void openAppSettings() {
        final Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        // The package: URI points the settings screen at this app's own details page.
        intent.setData(Uri.fromParts("package", getContext().getPackageName(), null));
        startActivity(intent);
    }

    /**
     * Shows the dialog explaining the permission request.
     */
    private void showPermissionDialog() {
        // The tag lookup stops a second dialog from being added when showStage runs again, such as
        // after recreation when the dialog has already been restored.
        if (getChildFragmentManager().findFragmentByTag("dialog") == null) {
            final DialogFragment dialogFragment = MessageDialogFragment.newInstance(R.string.permission_storage_message);
            // Back presses and touches outside the dialog do not dismiss it.
            dialogFragment.setCancelable(false);
            dialogFragment.show(getChildFragmentManager(), "dialog");
        }
    }

    /**
     * Shows visuals related to the current stage.
     */
    private void showStage() {
        switch (stage) {
            case INTRODUCTION:
                splashView.setVisibility(View.VISIBLE);
                turnOnView.setVisibility(View.GONE);

                // The dialog is posted to run 300 ms later from the splash view, so the splash is
                // on screen before the prompt appears.
                splashView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        showPermissionDialog();
                    }
                }, 300);
                break;
            case PERMISSION_TURN_ON:
                splashView.setVisibility(View.GONE);
                turnOnView.setVisibility(View.VISIBLE);

                // The button opens this app's settings page. Returning from it triggers onResume,
                // which reports a grant if the user enabled everything there.
                turnOnView.findViewById(R.id.btnTurnOn).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openAppSettings();
                    }
                });
                break;
            // While the system prompt is up, the screen is left as it was.
            case PREMISSION_REQUESTING:
                // do nothing
                break;
            default:
                LogHelper.assertFailure(TAG, "Unknown stage: " + stage);
        }
    }

    @Override
    public void onConfirm() {
        // Request code 1 is the one onRequestPermissionsResult checks for.
        stage = PermissionStage.PREMISSION_REQUESTING;
        requestMissingPermissions(getContext(), 1, REQUIRED_PERMISSIONS);
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        if (context instanceof PermissionCallback) {
            callback = (PermissionCallback) context;
        } else {
            throw new ClassCastException(context.toString() + " must implement " + PermissionCallback.class.getSimpleName());
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // With nothing to ask, the host is told at once and no view is created, so onViewCreated
        // does not run.
        if (hasAllPermissions(getContext(), REQUIRED_PERMISSIONS)) {
            callback.onPermissionStateChanged(true);
            return null;
        } else {
            return inflater.inflate(R.layout.permission_screen_container, container, false);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (requestCode == 1) {
            int granted = 0;
            if (grantResults.length > 0) {
                for (int i = 0; i < grantResults.length; i++) {
                    if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                        ++granted;
                    }
                }
            }
            // Success needs a non-empty result and a grant for every permission asked; an empty
            // result counts as a denial. For example, 3 asked and 2 granted reports false and
            // shows the turn-on screen.
            if (grantResults.length > 0 && granted == permissions.length) {
                callback.onPermissionStateChanged(true);
            } else {
                callback.onPermissionStateChanged(false);
                stage = PermissionStage.PERMISSION_TURN_ON;
                showStage();
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Only a full grant is reported here; a missing permission triggers no callback.
        if (hasAllPermissions(getContext(), REQUIRED_PERMISSIONS)) {
            callback.onPermissionStateChanged(true);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putSerializable("STATE_KEY", stage);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        turnOnView = view.findViewById(R.id.permission_turn_on);
        splashView = view.findViewById(R.id.splash_screen);

        if (savedInstanceState != null) {
            // Reads back the stage that onSaveInstanceState wrote under STATE_KEY.
            stage = (PermissionStage) savedInstanceState.get("STATE_KEY");
        } else {
            stage = PermissionStage.INTRODUCTION;
        }
        showStage();
    }

    private enum PermissionStage {
        INTRODUCTION, PREMISSION_REQUESTING, PERMISSION_TURN_ON
    }

    public interface PermissionCallback {
        void onPermissionStateChanged(boolean granted);
    }

}
