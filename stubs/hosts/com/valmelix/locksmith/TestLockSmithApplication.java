package com.valmelix.locksmith;

import android.content.Context;
import android.provider.Settings;

import com.elrero.MdmClient;

/**
 * Robolectric runs this in place of LockSmithApplication. Before LockSmith's providers and onCreate run, as on a
 * device where the MDM client is installed, it installs the MDM client stand-in (the host's part); the real
 * onCreate then runs unchanged.
 */
public class TestLockSmithApplication extends LockSmithApplication {

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        MdmClient.install(base, 400);
        // Every device has an android_id (the generated password derives from it).
        Settings.Secure.putString(base.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
    }
}
