package com.valmelix.locksmith;

import android.system.ErrnoException;
import android.system.OsConstants;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLinux;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Paths;

/**
 * Stand-in for readlink of libcore's Linux (behind android.system.Os.readlink), a native call that Robolectric leaves
 * returning null: reads the link on the JVM, so that /proc/self/fd/N names the open file. The rest is Robolectric's
 * own ShadowLinux. Registered for every test in robolectric.properties.
 */
@Implements(className = "libcore.io.Linux", minSdk = 26, isInAndroidSdk = false)
public class ShadowReadlinkLinux extends ShadowLinux {

    @Implementation
    protected String readlink(String path) throws ErrnoException {
        try {
            return Files.readSymbolicLink(Paths.get(path)).toString();
        } catch (IOException e) {
            // Other failures all give EINVAL, unlike Linux's own errno.
            throw new ErrnoException("readlink", e instanceof NoSuchFileException ? OsConstants.ENOENT : OsConstants.EINVAL);
        }
    }
}
