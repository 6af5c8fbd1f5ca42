/*
 * Runs the new-password flow inside R.id.fragment_container: a PermissionFragment first, then a
 * CreatePasswordFragment once onPermissionStateChanged reports a grant and onPostResume swaps it
 * in. Before any layout is set, onCreate closes the activity when the MDM status check fails or
 * when the caller is neither this app nor a verified MDM package. It shows a blocked screen
 * instead when locked out or when a wipe is due. The fragment's result code goes straight to
 * setResult before finishing, while back, home and the blocked screen's button finish with
 * RESULT_FIRST_USER. A forgot-passcode run ends on screen-off or on pause.
 */
package com.valmelix.locksmith.login.password.userinterface;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.valmelix.locksmith.BrandingHelper;
import com.valmelix.locksmith.LockSmithDMProvider;
import com.valmelix.locksmith.LockSmithWrapper;
import com.valmelix.locksmith.PasswordKeyManager;
import com.valmelix.locksmith.R;
import com.valmelix.locksmith.login.password.PasswordSettings;
import com.valmelix.locksmith.setup.PermissionFragment;
import com.valmelix.locksmith.util.Util;
import com.valmelix.logger.LogHelper;

public class CreatePasswordActivity extends AppCompatActivity implements
        CreatePasswordFragment.PasswordFragmentListener, PermissionFragment.PermissionCallback
{
    private static final String logTag = CreatePasswordActivity.class.getSimpleName();
    private static final String STATE_PERMISSION_GRANTED = "STATE_PERMISSION_GRANTED";
    /**
     * Set by PermissionFragment's callback and kept in the saved state, so a recreated activity
     * still knows whether onPostResume should show password entry.
     */
    private boolean permissionGranted;

    /**
     * Registered in onResume and unregistered in onPause, so it only listens while in the
     * foreground. On screen-off it closes the activity only while a forgot-passcode run is in
     * progress.
     */
    private BroadcastReceiver screenOffReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ((intent != null)
                    && Intent.ACTION_SCREEN_OFF.equals(intent.getAction())
                    && PasswordKeyManager.isForgotPasscodeInProgress()) {
                finish();
            }
        }
    };

    private void initBranding() {
        // setBranding runs first so the branding package is recorded before applyTheme is called.
        setBranding();
        BrandingHelper.applyTheme(this);
    }

    private void configureWindow() {
        // Portrait is forced only on screens Util does not report as large; large screens keep
        // rotating.
        if (!Util.isLargeScreen(this)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        // prevent screenshots
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);

        ActionBar ab = getSupportActionBar();
        ab.setDisplayHomeAsUpEnabled(true);
    }

    private boolean isLockedOut() {
        // Counts as locked out when isPartiallyConfigured is true while hasExtVspKey is false;
        // onCreate then shows the unlock-error blocked screen instead of the password flow.
        return (PasswordKeyManager.isPartiallyConfigured() && (!PasswordKeyManager.hasExtVspKey()));
    }

    private boolean isWiped() {
        return LockSmithDMProvider.isWipeDue(this);
    }

    private void setBranding() {
        String extraPkg = getIntent().getStringExtra("mi_pkg");
        LogHelper.discard(logTag, "setBranding ... extra_branding_pkg: " + extraPkg);
        // The package from the mi_pkg extra wins; when that extra is absent, the MDM package name
        // from Util is used instead.
        if (null == extraPkg) {
            extraPkg = Util.getMdmPackageName(this);
            LogHelper.discard(logTag, "setBranding ... extra_branding_pkg: null. getClientPkgName: " + extraPkg);
        }
        BrandingHelper.setBrandingPackage(this, extraPkg);
    }

    private void showBlockedScreen(int resId) {
        // Replaces the whole content view with the blocked layout, so none of the password views
        // exist afterwards. Its button ends the activity with RESULT_FIRST_USER, the same code as
        // back.
        setContentView(R.layout.access_blocked);
        findViewById(R.id.mi_zone_action_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setResult(RESULT_FIRST_USER);
                finish();
            }
        });
        TextView errMsg = findViewById(R.id.mi_zone_access_blocked_msg_view);
        errMsg.setText(resId);
    }

    private void showPasswordEntry() {
        // The complexity setting becomes the fragment's isPasswordRequired argument; when it is
        // false the fragment saves a generated password without ever showing its form.
        CreatePasswordFragment fragment =
                CreatePasswordFragment.newInstance(PasswordSettings.getInstance().isComplexityEnabled());
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.fragment_container, fragment).commit();
    }

    private void showPasswordSetup() {
        // Only called on a fresh start; after recreation the fragment manager restores whichever
        // fragment was showing.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.fragment_container, new PermissionFragment()).commit();
    }

    @Override
    public void onPermissionStateChanged(boolean permissionGranted) {
        this.permissionGranted = permissionGranted;
    }

    @Override
    public void onPasswordResult(int result) {
        // The success toast appears only for RESULT_OK with complexity enabled. Any other code,
        // including a keystore failure code from the fragment, is passed to setResult unchanged.
        if ((RESULT_OK == result) && PasswordSettings.getInstance().isComplexityEnabled()) {
            Toast.makeText(this, R.string.mi_zone_password_create_success_toast, Toast.LENGTH_LONG).show();
        }

        setResult(result);
        finish();
    }

    @Override
    public void onBackPressed() {
        setResult(RESULT_FIRST_USER);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Util.MdmStatus status = Util.getMdmStatus(this);
        // Any status other than SUCCESS shows the MI error and closes before a layout is set.
        if (status != Util.MdmStatus.SUCCESS) {
            LockSmithWrapper.showMiError(this, status);
            finish();
            return;
        }

        // accept calls from self without validation and from verified MDM packages
        String caller = getCallingPackage();
        // getCallingPackage is null when the activity was not started for a result, and a null
        // caller fails both tests, so such launches are closed without any message.
        if (!(getPackageName().equals(caller) ||
                ((null != caller) && Util.isMdmPackageVerified(this, caller)))) {

            finish();
            return;
        }

        // Lockout is checked before the wipe state. Each blocked path returns before the
        // create_password layout is set.
        if (isLockedOut()) {
            showBlockedScreen(R.string.mi_zone_unlock_err_summary);
            return;
        }

        if (isWiped()) {
            // A due wipe retires the DM provider first and then shows the wiped message.
            LockSmithDMProvider.retire();
            showBlockedScreen(R.string.mi_zone_wiped_msg);
            return;
        }

        setContentView(R.layout.create_password);
        configureWindow();

        initBranding();

        // On recreation only the flag is restored; onPostResume then decides whether password
        // entry still has to be shown.
        if (null == savedInstanceState) {
            showPasswordSetup();
        } else {
            permissionGranted = savedInstanceState.getBoolean(STATE_PERMISSION_GRANTED);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // The action bar's up arrow behaves exactly like back.
        if (itemId == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        // Unregistered here to pair with the registration in onResume.
        unregisterReceiver(screenOffReceiver);
        super.onPause();

        // Leaving the screen during a forgot-passcode run clears the key through clearExtVspKey
        // and ends the activity, so the run cannot continue from here.
        if (PasswordKeyManager.isForgotPasscodeInProgress()) {
            PasswordKeyManager.clearExtVspKey();
            finish();
        }
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        // The password fragment, once shown or restored, keeps its input across resumes.
        if (permissionGranted && !(getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof CreatePasswordFragment)) {
            // Runs once resume is complete, when committing a fragment transaction is allowed. A
            // grant reported while the permission step was showing takes effect on the next
            // resume.
            showPasswordEntry();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        registerReceiver(screenOffReceiver, new IntentFilter(Intent.ACTION_SCREEN_OFF));
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putBoolean(STATE_PERMISSION_GRANTED, permissionGranted);
        super.onSaveInstanceState(outState);
    }

}
