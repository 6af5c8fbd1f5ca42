package com.valmelix.locksmith;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.Signature;
import android.provider.Settings;

import com.elrero.MdmClient;
import com.valmelix.device.TimaKeyStore;

/**
 * Robolectric runs this in place of LockSmithApplication. Before LockSmith's providers and onCreate run, as on a
 * device where the MDM client is installed, it installs the MDM client stand-in (the host's part), the device
 * keystore TIMAKeyStore and the android_id every device has, and signs LockSmith's own package as an installed app
 * is; the real onCreate then runs unchanged.
 */
public class TestLockSmithApplication extends LockSmithApplication {

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        MdmClient.install(base, 400);
        TimaKeyStore.install();
        shadowOf(base.getPackageManager()).getInternalMutablePackageInfo(base.getPackageName()).signatures = new Signature[] { new Signature("4c6f636b536d697468") };
        Settings.Secure.putString(base.getContentResolver(), Settings.Secure.ANDROID_ID, "5f3a9c2e71b04d68");
    }
}
