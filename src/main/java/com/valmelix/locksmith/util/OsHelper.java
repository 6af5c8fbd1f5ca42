package com.valmelix.locksmith.util;

import android.os.Build;
import android.system.ErrnoException;
import android.system.Os;

/**
 * Facts about the device and its file system.
 */
public final class OsHelper {

    private OsHelper() {
    }

    /** True when the device runs 64-bit Arm code. */
    public static boolean isArm64() {
        // Looks only at the preferred 64-bit ABI; a device whose first 64-bit ABI is another one
        // gives false.
        return Build.SUPPORTED_64_BIT_ABIS.length > 0 && "arm64-v8a".equals(Build.SUPPORTED_64_BIT_ABIS[0]);
    }

    /** The target of a symbolic link, or null when it can't be read. */
    public static String readLink(String path) {
        try {
            return Os.readlink(path);
        } catch (ErrnoException e) {
            // Also null when the path is missing or is not a link.
            return null;
        }
    }
}
