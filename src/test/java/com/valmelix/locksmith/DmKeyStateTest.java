package com.valmelix.locksmith;

import static com.valmelix.locksmith.AppDriver.value;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.net.Uri;
import android.util.Base64;

import com.elrero.MdmClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.security.MessageDigest;

/** The MDM client reads the key and lock state and unlocks with the external VSP key. */
@RunWith(RobolectricTestRunner.class)
public class DmKeyStateTest {

    @Test
    public void keyAndLockState() throws Exception {
        AppDriver.run();
        AppDriver.ownKeyProviderCalls();
        AppDriver.as(MdmClient.PACKAGE, Uri.parse(AppDriver.DM));
        assertEquals("false", value("has_password"));

        // The user creates a password: the container is unlocked and holds a session key for the MDM client.
        AppDriver.createPassword();
        assertEquals("true", value("has_password"));
        assertEquals("true", value("can_enable"));
        assertEquals("true", value("is_unlocked_heartbeat"));
        assertEquals("true", value("query_key_in_ram"));
        assertEquals("AES-256", value("encryption_mode"));
        assertEquals("false", value("is_tima_used"));
        assertEquals("true", value("lock"));
        assertEquals("true", value("shutdown"));

        // The key comes back Base64 without padding or line breaks, which is how it is decoded
        // below.
        String vspKey = value("query_vspkey");
        String wrongKey = Base64.encodeToString(new byte[32], Base64.NO_PADDING | Base64.NO_WRAP);
        assertEquals("true", value("verify_secret", vspKey));
        assertNull(value("verify_secret", wrongKey));
        // A wrong key gets null, not "false".
        assertNull(value("unlock", wrongKey, "true"));
        assertEquals("true", value("unlock", vspKey, "true"));
        // Unlocking with "true" as the second argument starts the forgotten-passcode flow.
        assertTrue(PasswordKeyManager.isForgotPasscodeInProgress());
        assertEquals("true", value("delete_vspkey"));

        // The checksum is the SHA-256 of the session key; a match uses it up.
        StringBuilder checksum = new StringBuilder();
        // Upper-case hex, two digits per byte: a 32-byte key gives 64 characters.
        for (byte b : MessageDigest.getInstance("SHA-256").digest(Base64.decode(vspKey, Base64.NO_PADDING))) {
            checksum.append(String.format("%02X", b));
        }
        // A mismatch answers "false" and leaves the key in place; only the match at the next line
        // uses it up.
        assertEquals("false", value("check_appconnect_checksum", "00"));
        assertEquals("true", value("check_appconnect_checksum", checksum.toString()));
        assertNull(value("query_vspkey"));

        // Locked: the key stays in memory but is not handed out.
        PasswordKeyManager.logout(true);
        AppDriver.run();
        // Once locked, "lock" gets null, not "false".
        assertNull(value("lock"));
        assertEquals("false", value("is_unlocked_heartbeat"));
        assertEquals("true", value("query_key_in_ram"));
    }
}
