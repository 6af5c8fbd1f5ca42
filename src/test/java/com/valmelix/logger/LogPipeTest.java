/*
 * Checks the binder call by which LogService hands a wrapped app a pipe for its log. The test
 * installs the wrapped package, makes the binder see its uid as the caller, grows its log past 512
 * KB, binds the service and asks for a pipe through a raw Parcel transaction. A record written to
 * the pipe as a length and then its bytes must show up in the package's log with a time stamp,
 * after the oversized file has moved to its .1.log name. Asking for another package's pipe throws
 * SecurityException, and once the MDM client package is gone the service binds to null.
 */
package com.valmelix.logger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.IBinder;
import android.os.Parcel;
import android.os.ParcelFileDescriptor;

import com.elrero.MdmClient;
import com.valmelix.locksmith.AppDriver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowParcelFileDescriptor;

import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/** A wrapped app binds LogService, opens its log pipe and writes records that land in logs/<package>.log. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = LogPipeTest.FifoPipe.class)
public class LogPipeTest {

    /** Robolectric's createPipe is a plain file (a reader sees its end at once); as on Android, a real pipe. */
    @Implements(ParcelFileDescriptor.class)
    public static class FifoPipe extends ShadowParcelFileDescriptor {
        @Implementation
        protected static ParcelFileDescriptor[] createPipe() throws IOException {
            // Each pipe gets a new named FIFO in Robolectric's temporary directory, with nanoTime
            // in its name so that repeated calls get separate files.
            File fifo = new File(RuntimeEnvironment.getTempDirectory().createIfNotExists("fifo").toFile(), "pipe" + System.nanoTime());
            try {
                // Creates the FIFO with the system mkfifo tool.
                new ProcessBuilder("mkfifo", fifo.getPath()).start().waitFor();
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
            // The write end is opened read-write first. On Linux a read-only open of a FIFO blocks
            // until a writer exists, while a read-write open does not, so the read-only open that
            // follows returns at once.
            ParcelFileDescriptor writer = ParcelFileDescriptor.open(fifo, ParcelFileDescriptor.MODE_READ_WRITE);
            return new ParcelFileDescriptor[] { ParcelFileDescriptor.open(fifo, ParcelFileDescriptor.MODE_READ_ONLY), writer };
        }
    }

    static final String WRAPPED = "valmelix.com.example.mail";

    /**
     * Sends the interface token and the package name as transaction 1 and rethrows any exception
     * the service wrote into the reply. It then expects the 1 that AIDL writes before a non-null
     * parcelable and reads the descriptor that follows.
     */
    static ParcelFileDescriptor openLogPipe(IBinder binder, String packageName) throws Exception {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        data.writeInterfaceToken("com.valmelix.logger.ILogService");
        data.writeString(packageName);
        binder.transact(1, data, reply, 0);
        // This is how the SecurityException in the test below reaches the caller.
        reply.readException();
        assertEquals(1, reply.readInt());
        return ParcelFileDescriptor.CREATOR.createFromParcel(reply);
    }

    @Test
    public void recordsLandInThePackageLogAndRotate() throws Exception {
        PackageManager pm = AppDriver.app().getPackageManager();
        AppDriver.install(WRAPPED);
        // From here the binder calls count as coming from the wrapped app.
        ShadowBinder.setCallingUid(AppDriver.uid(WRAPPED));

        File log = new File(LogService.getLogDir(AppDriver.app()), WRAPPED + ".log");
        // The log is made one byte larger than 512 KB, so the first record finds it full and moves
        // it to the .1.log name.
        try (RandomAccessFile full = new RandomAccessFile(log, "rw")) {
            full.setLength(512 * 1024 + 1);
        }
        Intent bind = new Intent().setClassName(AppDriver.app(), LogService.class.getName());
        IBinder binder = Robolectric.buildService(LogService.class, bind).create().get().onBind(bind);
        DataOutputStream out = new DataOutputStream(new ParcelFileDescriptor.AutoCloseOutputStream(openLogPipe(binder, WRAPPED)));
        // (One record: the JVM's FileOutputStream(FileDescriptor).close() closes the descriptor LogService keeps, which
        // Android's does not, so here a second record would find it closed and start the file anew.)
        out.writeInt(12);
        // The record is a four-byte big-endian length followed by that many bytes; "mail started"
        // is 12 characters.
        out.writeBytes("mail started");
        out.flush();
        String text = "";
        // The file is polled every 50 ms, up to 100 times (about five seconds), until it ends with
        // the record.
        for (int i = 0; i < 100 && !text.endsWith("mail started\n"); i++) {
            Thread.sleep(50);
            text = FileLogTest.read(log);
        }
        // The line is two two-digit date fields, the time to milliseconds, a space and the record
        // text.
        assertTrue(text, text.matches("\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d\\.\\d{3} mail started\n"));
        assertEquals(512 * 1024 + 1, new File(log.getParentFile(), WRAPPED + ".1.log").length());
        out.close();

        try {
            openLogPipe(binder, "valmelix.com.example.other");
            fail("another package's pipe");
        } catch (SecurityException expected) {
        }

        shadowOf(pm).deletePackage(MdmClient.PACKAGE);
        // A newly built service's onBind returns null once the MDM client package has been
        // removed.
        assertNull(Robolectric.buildService(LogService.class, bind).create().get().onBind(bind));
    }
}
