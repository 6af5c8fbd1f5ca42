/*
 * Queries the key provider with argument lists that each fail a different check. Each one expects
 * no key, the error text in the row and the same text as the latest toast.
 */
package com.valmelix.locksmith;

import static com.valmelix.locksmith.KeyProviderTest.queryKey;
import static com.valmelix.locksmith.AppDriver.MAIL;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.valmelix.locksmith.util.Util;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The key provider refuses bad library versions, unknown apps and incomplete arguments, with the error as toast. */
@RunWith(RobolectricTestRunner.class)
public class KeyProviderErrorsTest {

    private static void assertRefused(int message, String caller, String... args) {
        // The row from queryKey holds the key first and the error text second.
        String[] row = queryKey(caller, "", args);
        assertNull(row[0]);
        assertEquals(AppDriver.app().getString(message), row[1]);
        assertEquals(AppDriver.app().getString(message), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void refusesWithTheErrorText() {
        AppDriver.run();
        AppDriver.install(MAIL);
        // A key is stored first, so each refusal below happens with a key present.
        PasswordKeyManager.storeKeyInProvider(new byte[32]);
        // Only the first argument differs between these three; a non-numeric value gets the
        // app-version error.
        assertRefused(R.string.ext_invalid_gz_ver, MAIL, "9201", MAIL, "1.0", "1");
        assertRefused(R.string.ext_invalid_app_ver, MAIL, "1009", MAIL, "1.0", "1");
        assertRefused(R.string.ext_invalid_app_ver, MAIL, "x", MAIL, "1.0", "1");
        // Missing arguments, a package other than the caller, or an uninstalled caller all get the
        // invalid-app error.
        assertRefused(R.string.ext_invalid_app, MAIL, "9200");
        assertRefused(R.string.ext_invalid_app, MAIL, "9200", "valmelix.com.example.other", "1.0", "1");
        assertRefused(R.string.ext_invalid_app, "valmelix.com.example.other", "9200", "valmelix.com.example.other", "1.0", "1");
        // no auth policy stored for the app: blocked
        assertRefused(R.string.ext_access_blocked, MAIL, "9200", MAIL, "1.0", "1");
    }
}
