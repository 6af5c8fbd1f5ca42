package com.elrero.opensslwrapper;

import android.util.Base64;
import android.util.Log;

import java.io.File;
import java.nio.charset.Charset;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.Arrays;

/**
 * The implementation of the crypto functionality using <a href="http://www.openssl.org">OpenSSL library</a>
 */
public final class CryptoProvider {

    /**
     * Output slots of generatePrivateKeyAndCsr; they differ from the IDX_ constants, which index
     * the native generateCSR result.
     */
    public static final int CSR_IDX  = 2  ;
    public static final int PRIVATE_KEY_IDX       = 0  ;
    public static final int PRIVATE_KEY_TYPE_IDX       = 1  ;

    /**
     * Slots in the byte[][] returned by native generateCSR.
     */
    private  static final int IDX_CERTIFICATE_REQUEST  = 0  ;
    private  static final int IDX_PRIVATE_KEY_PEM_PKCS8       = 1  ;

    public static final int VERSION = 2 ;

    /**
     * DEFAULT_IV_LENGTH passes 12 to the native GCM call whatever the array length;
     * VARIABLE_IV_LENGTH passes iv.length.
     */
    public static enum IV_LENGTH_VERSION {
        DEFAULT_IV_LENGTH,
        VARIABLE_IV_LENGTH
    };

    /**
     * The ordinal is sent to native code as the cipher type, so reordering these constants changes
     * which cipher runs.
     */
    public static enum CIPHER {
        CBC,
        GCM,
        CBC_NOPADDING
    }


    private CryptoProvider() {
        super();
    }


    /**
     * Output is sized to the input, since padded CBC plaintext is never longer than its
     * ciphertext; a result of 0 or less yields null.
     */
    public static  synchronized byte[] decryptCBC(byte [] key, byte[] iv, byte[] input){
       byte[] output = new byte[input.length];
       int len = decrypt(CIPHER.CBC.ordinal(), key,  key.length, iv, iv.length, input, input.length, null, -1, output, output.length);
       // Trims the buffer to the bytes actually written, removing the space taken by padding.
       return  len > 0? Arrays.copyOf(output, len) : null;
    }

    public static  synchronized boolean decryptCBC(byte [] key, byte[] iv, byte[] input, byte[] output){
       int len = decrypt(CIPHER.CBC.ordinal(), key,  key.length, iv, iv.length, input, input.length, null, -1, output, output.length);
       return  len != 0;
    }

    public static  synchronized boolean decryptCBCNoPadding(byte [] key, byte[] iv, byte[] input, byte[] output){
       // No padding is involved, so plaintext and ciphertext lengths must match exactly.
       if ( input.length != output.length ) throw new RuntimeException( "invalid input parameters" );
       int len = decrypt(CIPHER.CBC_NOPADDING.ordinal(), key,  key.length, iv, iv.length, input, input.length, null, -1, output, output.length);
       return  len != 0;
    }

    public static  synchronized boolean decryptGCM(IV_LENGTH_VERSION version, byte[] key, byte[] iv, byte[] in, byte[] tag, byte[] out){
        if ( in.length != out.length ) {
            throw new RuntimeException( "invalid input parameters" );
        }

        // For the default version only the first 12 bytes of iv are passed, so iv must hold at
        // least 12.
        int len = decrypt(CIPHER.GCM.ordinal(), key,  key.length,
              iv, version == IV_LENGTH_VERSION.DEFAULT_IV_LENGTH ? 12 : iv.length,
              in, in.length, tag, tag.length, out, out.length);
        return  len != 0;
    }

    /**
     * Uses the full iv length.
     */
    public static  synchronized boolean decryptGCM(byte[] key, byte[] iv, byte[] in, byte[] tag, byte[] out){
        return decryptGCM( IV_LENGTH_VERSION.VARIABLE_IV_LENGTH, key, iv, in, tag, out );
    }


    /**
     * All native calls return 0 on failure; the wrappers treat any nonzero value as success.
     */
    public static native int decrypt(int type, byte[] key, int kl, byte[] iv, int il, byte[] in, int ill, byte[] tag, int tl, byte[] out, int ol);
    public static native int encrypt(int type, byte[] key, int kl, byte[] iv, int il, byte[] in, int ill, byte[] tag, int tl, byte[] out, int ol);

    public static  synchronized byte[] encryptCBC(byte [] key, byte[] iv, byte[] input){

        // room for the padding: always grows to the next full block
        int len = input.length;
        // Always true for non-negative lengths, so a whole extra block is added when input is
        // already aligned; the IV length serves as the block size. Example: 32 bytes with a
        // 16-byte iv becomes 48, 20 becomes 32.
        if(len % iv.length >= 0) {
            len += iv.length - len % iv.length;
        }

        byte[] out = new byte[len];

        int outLen = encrypt(CIPHER.CBC.ordinal(), key,  key.length, iv, iv.length, input, input.length, null, -1, out, out.length);
        // The full buffer is returned, not trimmed to outLen.
        return  outLen != 0 ? out : null;
    }

    public static  synchronized boolean encryptCBC(byte [] key, byte[] iv, byte[] input, byte[] output){
       // Output must be the input grown to the next full block, as encryptCBC(key, iv, input) sizes it.
       if ( input.length + iv.length - input.length % iv.length != output.length ) throw new RuntimeException( "invalid input parameters" );
       int len = encrypt(CIPHER.CBC.ordinal(), key,  key.length, iv, iv.length, input, input.length, null, -1, output, output.length);
       return  len != 0;
    }

    public static  synchronized boolean encryptCBCNoPadding(byte [] key, byte[] iv, byte[] input, byte[] output){
       if ( input.length != output.length ) throw new RuntimeException( "invalid input parameters" );
       int len = encrypt(CIPHER.CBC_NOPADDING.ordinal(), key,  key.length, iv, iv.length, input, input.length, null, -1, output, output.length);
       return  len != 0;
    }

    public static  synchronized boolean encryptGCM(IV_LENGTH_VERSION version, byte[] key, byte[] iv, byte[] in, byte[] tag, byte[] out){
       if ( in.length != out.length ) {
           throw new RuntimeException( "invalid input parameters" );
       }
      int len = encrypt(CIPHER.GCM.ordinal(), key,  key.length,
              iv, version == IV_LENGTH_VERSION.DEFAULT_IV_LENGTH ? 12 : iv.length,
              in, in.length, tag, tag.length, out, out.length);
      return  len != 0;
    }

    public static  synchronized boolean encryptGCM(byte[] key, byte[] iv, byte[] in, byte[] tag, byte[] out){
        return encryptGCM( IV_LENGTH_VERSION.VARIABLE_IV_LENGTH, key, iv, in, tag, out );
    }



    /**
     * encrypts input using x509 cert, returns PKCS7 envelope as output
     *
     * @param certificatex509 recipient certificate
     * @param input           data to encrypt
     * @return  PKCS7 envelope as output, or null in case of error
     */
    public static byte[] encryptPKCS7( X509Certificate certificatex509, byte[] input ) {
        // Null arguments throw instead of returning null; only an encoding failure returns null.
        if( null == certificatex509 || null == input ) {
            throw new RuntimeException( "invalid input parameters" );
        }
        byte[] certificate = null;
        try {
            certificate = certificatex509.getEncoded();
        } catch( CertificateEncodingException ce ) {
            return null;
        }

        return encryptPKCS7( certificate, certificate.length, input, input.length );
    }


    public static native byte [] encryptPKCS7(byte[] cert, int cl, byte[] input, int il);


    /**
     * Derives a key from a password and salt; the password bytes are wiped afterwards.
     *
     * @param password   password
     * @param salt       salt
     * @param iterations iteration count
     * @param keyLength  length of the derived key, passed to the native code
     * @param out        receives the derived key
     * @return  result of the native call
     */
    public static synchronized int generateKey( char [] password, byte[] salt, int iterations, int keyLength, byte[] out ) {
        // The byte copy of the password is zeroed after the native call; the caller's char array
        // is not touched.
        byte[] pb = Util.charToBytes(password);
        int res = generateKey(pb, pb.length, salt, salt.length, iterations, keyLength, out);
        Arrays.fill(pb, (byte) 0);
        return res;
    }

    public static native int generateKey(byte[] password, int pl, byte[] salt, int sl, int iterations, int keyLength, byte[] out);





    /**
     * return values are as follows:
     * String[ CSR_IDX ] =  CSR, Base64 encoded;
     * String[ PRIVATE_KEY_IDX] = PrivateKeyValue, PEM body without header, footer and line breaks;
     * String[ PRIVATE_KEY_TYPE_IDX] = bKeyRSA as passed in;
     *
     * @param keySize - Key size
     * @param bKeyRSA           key type
     * @param pemSubject -  subject in PEM format
     * @param symAlgCallFlow   passed to the native code as is
     * @param randomContent
     * @param randomContentLength
     * @return String [ PrivateKeyValue, key type, CSRValue ], or null in case of error
     */
    public static  String [] generatePrivateKeyAndCsr(int keySize, String bKeyRSA, String pemSubject, String symAlgCallFlow, String randomContent, int randomContentLength ) {
        String[] result = null;

        byte[][] res = generateCSR(keySize, bKeyRSA, pemSubject, symAlgCallFlow, randomContent, randomContentLength);

        // Checks slot 0 (the CSR) and slot 1 (the PEM key) of the native result before any
        // conversion.
        if( null != res
                && null != res[IDX_CERTIFICATE_REQUEST]
                && null != res[IDX_PRIVATE_KEY_PEM_PKCS8]  ) {

            result = new String[CSR_IDX+1];
            String private_key_pem = new String( res[IDX_PRIVATE_KEY_PEM_PKCS8], Charset.defaultCharset() );


            // Removes a 27-character header and a 25-character footer, so the PEM must have
            // exactly that framing or the substring gives a wrong body or throws.
            private_key_pem = private_key_pem.substring(27, private_key_pem.length()-25 );
            // Line breaks are removed so the key body is returned as one line.
            private_key_pem = private_key_pem.replace("\n", "");
            private_key_pem = private_key_pem.replace("\r", "");

            result[CSR_IDX ] = Base64.encodeToString( res[IDX_CERTIFICATE_REQUEST], Base64.NO_WRAP );
            result[PRIVATE_KEY_IDX] = private_key_pem;
            result[PRIVATE_KEY_TYPE_IDX] = bKeyRSA;



        }

        return result;
    }
    /**
     * returns the certificate request and the PEM private key
     * @return byte arrays of CSR and private key, or null in case of error
     */

    public static native byte[][] generateCSR(int keySize, String bKeyRSA, String pemSubject, String symAlgCallFlow, String randomContent, int randomContentLength);

    public static  synchronized boolean generateRandomNumber(byte[] out){
       // Null or empty output is rejected before the native call; a native failure throws rather
       // than returning false.
       if ( null == out || 0 == out.length ) {
           throw new RuntimeException( "invalid input parameters" );
       }
        if (generateRandomNumber(out.length, out) == 0) {
            throw new RuntimeException( "generateRandomNumber failed" );
        }
        return true;
    }

    public static native int generateRandomNumber(int len, byte[] out);


    /**
     *
     * @param symKey         keymaterial
     * @param buff           input buffer
     * @param idx            offset in input buffer
     * @param len            length of data in input buffer starting from offset idx
     * @param res            hmac as a result of the function call
     * @return true if operation was successful
     */
    public static  synchronized boolean hmacRaw(byte[] symKey, byte[] buff, int idx, int len, byte[] res){
        // Only the upper bound is checked; negative idx or len reach the native call unchecked.
        if ( (buff.length < idx +len) ) {
            throw new RuntimeException( "invalid input parameters, input array length : " + buff.length + ", start : " + idx + ", length : " + len + ", key length : " + symKey.length + ", output length : " + res.length);
        }

        int ret = calcHmac(symKey, buff, idx, len, res);

        if ( (ret != 0 ) ) {
            return true;
        } else {
            return false;
        }
    }

    public static native int calcHmac(byte[] symKey, byte[] buff, int idx, int len, byte[] res);

    public static  synchronized boolean encryptPKCS7( X509Certificate cert, File src, File target ) {
        if ( null == cert ) {
            throw new RuntimeException("certificate == null");
        }
        if ( null == src ) {
            throw new RuntimeException("inFile == null)");
        }
        if ( !src.exists() ) {
            throw new RuntimeException("!inFile.exists()");
        }
        if( null == target ) {
            throw new RuntimeException("outFile == null");
        }
        byte[] certificate = null;
        try {
            certificate = cert.getEncoded();
        } catch( CertificateEncodingException ce ) {
            throw new RuntimeException( ce );
        }

        // The native init, update and finish calls share state, which is why this method is
        // synchronized.
        int res = encryptPkcs7StreamInit( certificate, certificate.length );
        if ( res == 0 ) {
            Log.w("openssl", "encryptPkcs7StreamInit failed");
            return false;
        }

        boolean b_res = 0 != encryptPkcs7StreamUpdate(src.getAbsolutePath() , target.getAbsolutePath() );
        if( !b_res ) {
            // Finish still runs after a failed update so native stream state is ended before the
            // next init.
            encryptPkcs7StreamFinish();
            return false;
        }

        return 0 != encryptPkcs7StreamFinish();
    }

    public static native int encryptPkcs7StreamInit(byte[] cert, int certLen );

    public static native int encryptPkcs7StreamUpdate(String src, String target);

    public static native int encryptPkcs7StreamFinish();
    public static native byte[] sha256(byte[] in);
    public static native byte[] doSHA1(byte[] in);

    public static native int initCipher(int flags);
    public static native int initCipher();

    public static native void cleanCipher();


}
