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
        } else {
            LockSmithWrapper.launchMiActivity(this, null, Util.getMdmStatus(this));
        }
        finish();
    }
}
