/*
 * Holds a char array encrypted in memory with GCM under a random 16-byte per-object key, and
 * decrypts it lazily into a cached buffer on the first getChars call. The constructor encodes the
 * chars to UTF-8, which zeroes the caller's array, then encrypts them. clear wipes only the
 * decrypted copy, so the next getChars decrypts again. finalize zeroes the stored ciphertext and
 * any cached plaintext.
 */
package com.valmelix.locksmith.secure;

import androidx.annotation.NonNull;

import com.elrero.opensslwrapper.CryptoProvider;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.util.Arrays;

/**
 * Secure buffer for char[] data. Data is stored encrypted within a ByteBuffer and only
 * decrypted on retrieval into a CharBuffer.
 */
public class SecureBuffer {
    /**
     * Kept for the object's whole life next to the ciphertext in data, since every decrypt needs
     * it.
     */
    private byte[] key;
    private ByteBuffer data;
    private CharBuffer chars;
    /**
     * Original char count, used to cut the decoded UTF-8 back to exactly the constructor's size.
     */
    private final int length;

    public SecureBuffer(@NonNull char[] data) {
        if( data == null || data.length == 0 )
            throw new IllegalArgumentException("Invalid raw data.");

        this.length = data.length;
        this.key = randomBytes(16);
        this.data = ByteBuffer.wrap(encrypt(key,
                HexUtils.encodeUtf8(data)));
    }

    private byte[] decrypt(byte[] key, byte[] in) {
        ByteBuffer inBuff = ByteBuffer.wrap(in);

        // Reads the layout encrypt writes: one length byte, then the IV, one length byte, then the
        // tag, and the rest is ciphertext; with 16-byte IV and tag the ciphertext starts at offset
        // 34.
        byte ivLength = inBuff.get();
        byte[] iv = new byte[ivLength];
        inBuff.get(iv);

        byte tagLength = inBuff.get();
        byte[] tag = new byte[tagLength];
        inBuff.get(tag);

        byte[] cipherText = new byte[inBuff.remaining()];
        inBuff.get(cipherText);

        // GCM adds no padding, so the plaintext is exactly as long as the ciphertext.
        byte[] result = new byte[cipherText.length];

        if (CryptoProvider.decryptGCM(key, iv, cipherText, tag, result))
            return result;

        throw new RuntimeException("SecureBuffer decrypt failed.");
    }

    private byte[] encrypt(byte[] key, byte[] in) {
        byte[] iv = randomBytes(16);
        byte[] tag = new byte[16];
        byte[] cipherText = new byte[in.length];

        try {
            if (CryptoProvider.encryptGCM(key, iv, in, tag, cipherText)) {
                // Example: 5 UTF-8 bytes give 1 + 16 + 1 + 16 + 5 = 39 bytes.
                ByteBuffer outBuff = ByteBuffer.allocate(1 + iv.length + 1 + tag.length + cipherText.length);

                // Currently iv.length is constant at 16.
                outBuff.put((byte) iv.length);
                outBuff.put(iv);

                // Tag is currently set to 16 byte tag requirement length.
                outBuff.put((byte) tag.length);
                outBuff.put(tag);

                outBuff.put(cipherText);

                return outBuff.array();
            }
        } finally {
            // The plaintext input is zeroed whether encryption succeeds, fails or throws.
            Arrays.fill(in, (byte) 0);
        }

        throw new RuntimeException("SecureBuffer encrypt failed.");
    }

    private byte[] randomBytes(int length) {
        byte randomBytes[] = new byte[length];

        CryptoProvider.generateRandomNumber(randomBytes);

        return randomBytes;
    }

    /**
     * Synchronized so concurrent first calls cannot both decrypt and replace the cache; every
     * later call returns the same cached array, so changes to it by any caller are seen by all.
     */
    public synchronized char[] getChars() {
        if (data.hasArray() && chars == null) {
            this.chars = CharBuffer.wrap(HexUtils.decodeUtf8Chars(decrypt(key, data.array()), length));

            return this.chars.array();
        } else if (chars.hasArray()) {
            return chars.array();
        }

        return new char[0];
    }

    public synchronized void clear() {
        if (chars != null) {
            // Zeroes the very array earlier getChars calls handed out, not a copy.
            Arrays.fill(this.chars.array(), (char) 0);

            this.chars = null;
        }
    }

    @Override
    protected void finalize() throws Throwable {
        if (this.data != null) {
            Arrays.fill(this.data.array(), (byte) 0);
        }

        if (this.chars != null) {
            Arrays.fill(this.chars.array(), (char) 0);
        }

        super.finalize();
    }
}
