package com.valmelix.locksmith;

import android.content.Context;
import android.os.Environment;

import com.valmelix.locksmith.util.Util;
import com.valmelix.transformer.wrapper.FPFile;

import java.io.File;

/**
 * The copies of log files that SendLogsActivity hands to other apps.
 */
public final class LogCollector {

    private LogCollector() {
    }

    /** Deletes the copies, on emulated and on legacy external storage. */
    public static void clear() {
        Context context = LockSmithWrapper.getAppContext();
        if (context == null) {
            return;
        }
        Util.deleteRecursively(new File(EmulatedSdcardProvider.getEmulatedSdcardPath(context), "tmp_logs._ac"));
        Util.deleteRecursively(new FPFile(Environment.getExternalStorageDirectory().getAbsolutePath(), "tmp_logs").getFile());
    }
}
