/*
 * Runs one Robolectric test. It calls SSLProvider.init, confirms through /proc/self/maps that both
 * OpenSSL libraries were mapped from the app's files directory, and then sends the native trace
 * lines through JNILogger into a captured list. The settings are called in a fixed order, and only
 * calls made while the tracers are on leave a line, so the expected list depends on that order.
 * Finally, the library's version string is compared with the version the openssl command reports.
 */
package com.elrero.opensslwrapper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * SSLProvider: init copies its assets for this architecture and loads them; the settings reach the native state,
 * which Java reads back only for the timeout; the rest shows in the native tracer's lines.
 */
@RunWith(RobolectricTestRunner.class)
public class SSLProviderTest {

    @Test
    public void initLoadsItsAssetsAndTheNativeStateFollowsTheCalls() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        SSLProvider.init(context);
        // The app's start loaded LibraryProvider's copies; these are init's, copied from the assets to the files.
        String maps = new String(Files.readAllBytes(Paths.get("/proc/self/maps")));
        // /proc/self/maps lists every file mapped into this process, so finding each
        // files-directory path shows that those copies were loaded.
        for (String lib : new String[] {"libcrypto.so.1.0.0", "libssl.so.1.0.0"}) {
            assertTrue(lib, maps.contains(new File(context.getFilesDir(), lib).getAbsolutePath()));
        }

        List<String> lines = new ArrayList<>();
        Logger logger = Logger.getAnonymousLogger();
        // Turning off parent handlers keeps the lines off the console; the handler collects each
        // message in arrival order.
        logger.setUseParentHandlers(false);
        logger.addHandler(new Handler() {
            @Override public void publish(LogRecord record) { lines.add(record.getMessage()); }
            @Override public void flush() { }
            @Override public void close() { }
        });
        JNILogger.setLogger(logger);
        // Set before the tracers are on, so 500 leaves no line; the next call overrides it.
        SSLProvider.setSocketTimeout(500);
        SSLProvider.enableDebugTracers(true);
        SSLProvider.setSocketTimeout(1500);
        // The value read back is the last one set, 1500, not 500.
        assertEquals(1500, SSLProvider.getSocketTimeout());
        SSLProvider.enforceStrictX509(true);
        SSLProvider.restrictEllipticCurves(true);
        // The returned path appears verbatim in the loadCerts line, after the count that
        // Util.getNumberOfCAs() gives.
        String bundle = Util.createCertFile(context);
        SSLProvider.loadCerts(bundle);
        // The two calls from here on run with tracing off, so the expected list ends with the
        // certificate line.
        SSLProvider.enableDebugTracers(false);
        SSLProvider.restrictEllipticCurves(false);
        assertEquals(Arrays.asList("3 - opensslwrapper : debug tracers on",
                "3 - opensslwrapper : socket timeout 1500 ms",
                "3 - opensslwrapper : strict X509 on",
                "3 - opensslwrapper : elliptic curve restriction on",
                "3 - opensslwrapper : nativeLoadCerts: " + Util.getNumberOfCAs() + " certificates from " + bundle),
                lines);

        Process p = new ProcessBuilder("openssl", "version").start();
        Matcher m = Pattern.compile("OpenSSL (\\d+\\.\\d+\\.\\d+)").matcher(new String(p.getInputStream().readAllBytes()));
        String version = null;
        // Each find() overwrites version, so with two matches the second one is kept; with no
        // match, version stays null and the assertion expects "OpenSSL: null".
        while (m.find()) {
            version = m.group(1); // the library's, where the command names it last
        }
        assertEquals("OpenSSL: " + version, SSLProvider.getOpenSslVersionString());
    }
}
