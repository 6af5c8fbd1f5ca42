/*
 * Installs a default uncaught-exception handler in the test application's attachBaseContext. It
 * then lets a worker thread throw and checks that the exception reached that handler and that the
 * log file holds a SEVERE record of it.
 */
package com.valmelix.logger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.valmelix.locksmith.AppDriver;
import com.valmelix.locksmith.TestLockSmithApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** An uncaught exception goes to the file log and then to the handler that was there before the app started. */
@RunWith(RobolectricTestRunner.class)
@Config(application = CrashHandlerTest.WithHandler.class)
public class CrashHandlerTest {

    /**
     * Static so that the application class, which Robolectric creates, and the test method share
     * the same list.
     */
    static final List<Throwable> handedOn = new ArrayList<Throwable>();

    public static class WithHandler extends TestLockSmithApplication {
        @Override
        protected void attachBaseContext(Context base) {
            super.attachBaseContext(base);
            // Installed during attachBaseContext, before the application has started, so it is the
            // earlier handler that exceptions are handed on to.
            Thread.setDefaultUncaughtExceptionHandler((thread, e) -> handedOn.add(e));
        }
    }

    @Test
    public void logsTheCrashAndHandsItOn() throws Exception {
        Thread worker = new Thread(() -> {
            throw new IllegalStateException("worker failed");
        });
        worker.start();
        // join returns only after the thread has died, so the uncaught-exception handling has
        // finished when the list and the file are read.
        worker.join();
        assertEquals("worker failed", handedOn.get(0).getMessage());
        String text = FileLogTest.read(new File(AppDriver.app().getDir("aclogs._ac", 0), "aclogs-0.txt"));
        assertTrue(text, text.contains("SEVERE: ExceptionHandler : worker failed\nThrowable occurred: java.lang.IllegalStateException: worker failed"));
    }
}
