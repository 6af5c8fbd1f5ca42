/*
 * Implements CryptoOps by passing each call unchanged to the matching static CryptoProvider method
 * and returning its result. fillRandom fills the caller's array in place.
 */
package com.valmelix.locksmith.storage;

import com.elrero.opensslwrapper.CryptoProvider;

/**
 * Purpose:    This class is the implementation of the CryptoOps interface that uses the "native"
 * crypto provider called OpenSSLWrapper's CryptoProvider
 */
public class DefaultCryptoOps implements CryptoOps {

    @Override
    public void fillRandom(byte[] output){
        CryptoProvider.generateRandomNumber(output);
    }

    @Override
    public byte[] sha256(byte[] input) {
        return CryptoProvider.sha256(input);
    }

    @Override
    public int deriveKey(char[] pass, byte[] salt, int iterations, int keyLength, byte[] out) {
        // The provider writes the derived key into out; its int result is returned as is.
        return CryptoProvider.generateKey(pass, salt, iterations, keyLength, out);
    }

    @Override
    public boolean encryptCbc(byte[] key, byte[] iv, byte[] plaintext, byte[] ciphertext) {
        // The caller allocates ciphertext as an output buffer; the boolean is the provider's
        // success flag.
        return CryptoProvider.encryptCBCNoPadding(key, iv, plaintext, ciphertext);
    }

    @Override
    public boolean decryptCbc(byte[] key, byte[] iv, byte[] ciphertext, byte[] plaintext) {
        return CryptoProvider.decryptCBCNoPadding(key, iv, ciphertext, plaintext);
    }
}
