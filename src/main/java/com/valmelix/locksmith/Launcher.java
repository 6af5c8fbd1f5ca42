package com.valmelix.locksmith;

import android.os.Bundle;

import com.valmelix.locksmith.util.Util;

/**
 * The launcher entry: unlocks the container when it needs it, else opens the MI zone in the MDM client.
 */
public class Launcher extends AbstractInternalActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppConnectContainer container = AppConnectContainer.getInstance(getApplicationContext());
        if (container.needsUnlock()) {
            container.unlock();
        }
        // Unlocked here (no password needed) or already: open the MI zone; else the unlock screen is up.
        if (!container.needsUnlock()) {
            LockSmithWrapper.launchMiActivity(this, null, Util.getMdmStatus(this));
        }
        finish();
    }
}
