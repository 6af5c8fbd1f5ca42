package com.valmelix.locksmith;

import android.os.ParcelFileDescriptor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowParcelFileDescriptor;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for ParcelFileDescriptor.detachFd, which Robolectric's descriptors lack: the real one takes the number out
 * of the FileDescriptor through Android's libcore (FileDescriptor.getOwnerId$), which the JVM does not have. The
 * number is handed over and the descriptor kept, so that collecting it never closes the number under its new owner.
 * getFd also answers for a descriptor with no file of Robolectric's behind it (one made by adoptFd): the number
 * that its FileDescriptor holds. The rest is Robolectric's own. Registered for every test in robolectric.properties.
 */
@Implements(ParcelFileDescriptor.class)
public class ShadowDetachableParcelFileDescriptor extends ShadowParcelFileDescriptor {

    private static final List<ParcelFileDescriptor> detached = new ArrayList<ParcelFileDescriptor>();

    @RealObject
    private ParcelFileDescriptor descriptor;

    @Implementation
    protected int detachFd() {
        synchronized (detached) {
            detached.add(descriptor);
        }
        // Android marks it closed here, so later calls throw; this stub keeps returning the
        // number.
        return getFd();
    }

    @Implementation
    protected int getFd() {
        if (ReflectionHelpers.getField(this, "file") != null) {
            return super.getFd();
        }
        return (Integer) ReflectionHelpers.getField(descriptor.getFileDescriptor(), "fd");
    }
}
