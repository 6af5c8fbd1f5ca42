package com.valmelix.locksmith.storage;

/**
 * Purpose:    This interface is for wrapping up our "crypto" routines including key generation, random
 * number generation, hashing, etc.  The current implementation uses the OpenSSL wrapper's
 * CryptoProvider.
 */
public interface CryptoOps {

    /**
     * Fills the whole array in place.
     */
    public void fillRandom(byte[] output);

    public byte[] sha256(byte[] input);

    /**
     * Writes the derived key into the last array; the meaning of the int result is defined by the
     * implementation.
     */
    public int deriveKey(char[] pass, byte[] salt, int iterations, int keyLength, byte[] secretKey);

    /**
     * No padding: the input must already be a whole number of cipher blocks.
     */
    public boolean encryptCbc(byte[] key, byte[] iv, byte[] in, byte[] out);

    public boolean decryptCbc(byte[] key, byte[] iv, byte[] in, byte[] out);
}
