/*
 * Stand-in of the vendor's libopensslwrapper.so, which cannot be had: the JNI natives of
 * com.elrero.opensslwrapper.CryptoProvider and SSLProvider, written over the system's OpenSSL 3.
 * SSLSocket's natives are not here: that class stays out of the build.
 * Native state is shared without locks: the Java wrappers that reach it are synchronized.
 */
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <strings.h>
#include <openssl/core_names.h>
#include <openssl/crypto.h>
#include <openssl/err.h>
#include <openssl/evp.h>
#include <openssl/hmac.h>
#include <openssl/pem.h>
#include <openssl/pkcs7.h>
#include <openssl/provider.h>
#include <openssl/rand.h>
#include <openssl/ssl.h>
#include <openssl/x509.h>

#define LOG_DEBUG 3 /* android.util.Log priorities, as JNILogger.log reads them */
#define LOG_ERROR 6
#define TAG_LEN 16  /* GCM tag */
#define BLOCK 16    /* AES block */

static struct {
    int debug;            /* nativeEnableDebugTracers */
    int strict_x509;      /* nativeEnforceStrictX509, for the socket layer */
    int restrict_curves;  /* nativeRestrictEllipticCurves, for the socket layer */
    int timeout_ms;       /* socket timeout, 0 = none */
    X509_STORE *cas;      /* CA bundle of nativeLoadCerts */
    X509 *p7_cert;        /* recipient of the PKCS#7 stream (Init .. Finish) */
    int p7_done;          /* an Update since Init succeeded */
} state;

/* With debug tracers on, sends a line to JNILogger.log(int, String, String). */
static void trace(JNIEnv *env, int level, const char *fmt, ...)
{
    char msg[512];
    va_list ap;
    jclass cls;
    jmethodID log;
    jstring tag, text;

    if (!state.debug || (*env)->ExceptionCheck(env))
        return;
    va_start(ap, fmt);
    vsnprintf(msg, sizeof msg, fmt, ap);
    va_end(ap);
    cls = (*env)->FindClass(env, "com/elrero/opensslwrapper/JNILogger");
    log = cls ? (*env)->GetStaticMethodID(env, cls, "log", "(ILjava/lang/String;Ljava/lang/String;)V") : NULL;
    if (log != NULL) {
        tag = (*env)->NewStringUTF(env, "opensslwrapper");
        text = (*env)->NewStringUTF(env, msg);
        if (tag != NULL && text != NULL)
            (*env)->CallStaticVoidMethod(env, cls, log, (jint) level, tag, text);
    }
    /* logging never leaves an exception behind for the caller */
    (*env)->ExceptionClear(env);
}

/* Traces what failed with OpenSSL's reason, clears its error queue and returns 0. */
static int fail(JNIEnv *env, const char *what)
{
    unsigned long e = ERR_peek_last_error();

    trace(env, LOG_ERROR, "%s failed%s%s", what, e ? ": " : "", e ? ERR_reason_error_string(e) : "");
    ERR_clear_error();
    return 0;
}

/* Pins a Java byte array holding at least need bytes; NULL when it is missing or shorter. */
static unsigned char *pin(JNIEnv *env, jbyteArray a, jint need)
{
    if (a == NULL || need < 0 || (*env)->GetArrayLength(env, a) < need)
        return NULL;
    return (unsigned char *) (*env)->GetByteArrayElements(env, a, NULL);
}

/* Releases a pinned array without copying back (all pinned arrays are read only). */
static void unpin(JNIEnv *env, jbyteArray a, unsigned char *p)
{
    if (p != NULL)
        (*env)->ReleaseByteArrayElements(env, a, (jbyte *) p, JNI_ABORT);
}

/* A new Java byte[] with a copy of n bytes, NULL when p is NULL. */
static jbyteArray to_java(JNIEnv *env, const unsigned char *p, int n)
{
    jbyteArray a;

    if (p == NULL || n < 0 || (a = (*env)->NewByteArray(env, n)) == NULL)
        return NULL;
    (*env)->SetByteArrayRegion(env, a, 0, n, (const jbyte *) p);
    return a;
}

/* The DER certificate in cert[0, cl), NULL when it does not parse. */
static X509 *read_cert(JNIEnv *env, jbyteArray cert, jint cl)
{
    unsigned char *der = pin(env, cert, cl);
    const unsigned char *p = der;
    X509 *x = der ? d2i_X509(NULL, &p, cl) : NULL;

    unpin(env, cert, der);
    if (x == NULL)
        fail(env, "reading the certificate");
    return x;
}

/* Cipher type 0 = AES-CBC with PKCS#7 padding, 1 = AES-GCM, 2 = AES-CBC without padding;
 * the AES size follows the key length. */
static const EVP_CIPHER *aes(jint type, jint kl)
{
    int i = kl == 16 ? 0 : kl == 24 ? 1 : kl == 32 ? 2 : -1;

    if (i < 0)
        return NULL;
    if (type == 1)
        return i == 0 ? EVP_aes_128_gcm() : i == 1 ? EVP_aes_192_gcm() : EVP_aes_256_gcm();
    if (type == 0 || type == 2)
        return i == 0 ? EVP_aes_128_cbc() : i == 1 ? EVP_aes_192_cbc() : EVP_aes_256_cbc();
    return NULL;
}

/*
 * encrypt/decrypt: runs the cipher over in[0, inl) into out[0, ol). CBC takes a 16-byte IV; GCM the
 * first il IV bytes and a 16-byte tag (written by encrypt, verified by decrypt). Returns the bytes
 * written to out, 0 on failure (bad arguments, output too small, wrong padding or tag).
 */
static jint run_cipher(JNIEnv *env, int enc, jint type, jbyteArray key, jint kl, jbyteArray iv, jint il,
                       jbyteArray in, jint inl, jbyteArray tag, jint tl, jbyteArray out, jint ol)
{
    const EVP_CIPHER *c = aes(type, kl);
    int gcm = type == 1, n = 0, m = 0, ok = 0;
    unsigned char *k = NULL, *v = NULL, *i = NULL, *t = NULL, *buf = NULL, mac[TAG_LEN];
    EVP_CIPHER_CTX *ctx = NULL;

    if (c == NULL || inl < 0 || ol < 0 || out == NULL || (*env)->GetArrayLength(env, out) < ol
            || (gcm ? il < 1 || tl < TAG_LEN || tag == NULL || (*env)->GetArrayLength(env, tag) < TAG_LEN
                    : il < BLOCK))
        return fail(env, enc ? "encrypt" : "decrypt");
    k = pin(env, key, kl);
    v = pin(env, iv, il);
    i = pin(env, in, inl);
    if (gcm && !enc)
        t = pin(env, tag, TAG_LEN);
    buf = malloc((size_t) inl + 2 * BLOCK);
    ctx = EVP_CIPHER_CTX_new();
    ok = k && v && i && buf && ctx && (!gcm || enc || t)
        && EVP_CipherInit_ex(ctx, c, NULL, NULL, NULL, enc)
        && (!gcm || EVP_CIPHER_CTX_ctrl(ctx, EVP_CTRL_GCM_SET_IVLEN, il, NULL))
        && (type != 2 || EVP_CIPHER_CTX_set_padding(ctx, 0))
        && EVP_CipherInit_ex(ctx, NULL, NULL, k, v, enc)
        && (!gcm || enc || EVP_CIPHER_CTX_ctrl(ctx, EVP_CTRL_GCM_SET_TAG, TAG_LEN, t))
        && EVP_CipherUpdate(ctx, buf, &n, i, inl)
        && EVP_CipherFinal_ex(ctx, buf + n, &m)
        && (!gcm || !enc || EVP_CIPHER_CTX_ctrl(ctx, EVP_CTRL_GCM_GET_TAG, TAG_LEN, mac))
        && n + m <= ol;
    if (ok) {
        (*env)->SetByteArrayRegion(env, out, 0, n + m, (const jbyte *) buf);
        if (gcm && enc)
            (*env)->SetByteArrayRegion(env, tag, 0, TAG_LEN, (const jbyte *) mac);
        trace(env, LOG_DEBUG, "%s type %d: %d bytes in, %d out", enc ? "encrypt" : "decrypt", type, inl, n + m);
    } else {
        fail(env, enc ? "encrypt" : "decrypt");
    }
    EVP_CIPHER_CTX_free(ctx);
    if (buf != NULL)
        OPENSSL_clear_free(buf, (size_t) inl + 2 * BLOCK);
    unpin(env, key, k);
    unpin(env, iv, v);
    unpin(env, in, i);
    unpin(env, tag, t);
    return ok ? n + m : 0;
}

JNIEXPORT jint JNICALL
Java_com_elrero_opensslwrapper_CryptoProvider_encrypt(JNIEnv *env, jclass cls, jint type, jbyteArray key, jint kl,
        jbyteArray iv, jint il, jbyteArray in, jint inl, jbyteArray tag, jint tl, jbyteArray out, jint ol)
{
    return run_cipher(env, 1, type, key, kl, iv, il, in, inl, tag, tl, out, ol);
}

JNIEXPORT jint JNICALL
Java_com_elrero_opensslwrapper_CryptoProvider_decrypt(JNIEnv *env, jclass cls, jint type, jbyteArray key, jint kl,
        jbyteArray iv, jint il, jbyteArray in, jint inl, jbyteArray tag, jint tl, jbyteArray out, jint ol)
{
    return run_cipher(env, 0, type, key, kl, iv, il, in, inl, tag, tl, out, ol);
}

/* PBKDF2-HMAC-SHA1 of password[0, pl) and salt[0, sl) into out[0, keylen); the sixth argument (keyLength in
 * Java) is the key length, as PasswordKeyManager passes it. Returns keylen, 0 on failure. */
JNIEXPORT jint JNICALL
Java_com_elrero_opensslwrapper_CryptoProvider_generateKey(JNIEnv *env, jclass cls, jbyteArray password, jint pl,
        jbyteArray salt, jint sl, jint iterations, jint keylen, jbyteArray out)
{
    unsigned char *p = pin(env, password, pl), *s = pin(env, salt, sl);
    unsigned char *k = keylen > 0 ? malloc(keylen) : NULL;
    int ok = p && s && k && iterations > 0 && out != NULL && (*env)->GetArrayLength(env, out) >= keylen
        && PKCS5_PBKDF2_HMAC((const char *) p, pl, s, sl, iterations, EVP_sha1(), keylen, k);

    if (ok)
        (*env)->SetByteArrayRegion(env, out, 0, keylen, (const jbyte *) k);
    else
        fail(env, "generateKey");
    if (k != NULL)
        OPENSSL_clear_free(k, keylen);
    unpin(env, password, p);
    unpin(env, salt, s);
    return ok ? keylen : 0;
}

/* HMAC-SHA256 with the whole key over buff[idx, idx + len) into res (32 bytes). Returns 32, 0 on failure. */
JNIEXPORT jint JNICALL
Java_com_elrero_opensslwrapper_CryptoProvider_calcHmac(JNIEnv *env, jclass cls, jbyteArray key, jbyteArray buff,
        jint idx, jint len, jbyteArray res)
{
    jint kl = key ? (*env)->GetArrayLength(env, key) : 0;
    unsigned char *k = pin(env, key, kl);
    unsigned char *b = idx >= 0 && len >= 0 ? pin(env, buff, idx + len) : NULL;
    unsigned char mac[EVP_MAX_MD_SIZE];
    unsigned int n = 0;
    int ok = k && b && res != NULL && (*env)->GetArrayLength(env, res) >= 32
        && HMAC(EVP_sha256(), k, kl, b + idx, len, mac, &n) != NULL;

    if (ok)
        (*env)->SetByteArrayRegion(env, res, 0, n, (const jbyte *) mac);
    else
        fail(env, "calcHmac");
    unpin(env, key, k);
    unpin(env, buff, b);
    return ok ? (jint) n : 0;
}

/* The digest of the whole array, NULL on failure. */
static jbyteArray digest(JNIEnv *env, jbyteArray in, const EVP_MD *md)
{
    jint n = in ? (*env)->GetArrayLength(env, in) : 0;
    unsigned char *p = pin(env, in, n), d[EVP_MAX_MD_SIZE];
    unsigned int dl = 0;
    int ok = p && EVP_Digest(p, n, d, &dl, md, NULL);

    unpin(env, in, p);
    if (!ok)
        fail(env, "digest");
    return ok ? to_java(env, d, dl) : NULL;
}

JNIEXPORT jbyteArray JNICALL
Java_com_elrero_opensslwrapper_CryptoProvider_sha256(JNIEnv *env, jclass cls, jbyteArray in)
{
    return digest(env, in, EVP_sha256());
}

JNIEXPORT jbyteArray JNICALL
Java_com_elrero_opensslwrapper_CryptoProvider_doSHA1(JNIEnv *env, jclass cls, jbyteArray in)
{
    return digest(env, in, EVP_sha1());
}

/* Fills out[0, len) from OpenSSL's random generator. Returns len, 0 on failure. */
JNIEXPORT jint JNICALL
Java_com_elrero_opensslwrapper_CryptoProvider_generateRandomNumber(JNIEnv *env, jclass cls, jint len, jbyteArray out)
{
    unsigned char *r = len > 0 ? malloc(len) : NULL;
    int ok = r && out != NULL && (*env)->GetArrayLength(env, out) >= len && RAND_bytes(r, len) == 1;

    if (ok)
        (*env)->SetByteArrayRegion(env, out, 0, len, (const jbyte *) r);
    else
        fail(env, "generateRandomNumber");
    if (r != NULL)
        OPENSSL_clear_free(r, len);
    return ok ? len : 0;
}

/* Loads OpenSSL's ciphers, digests and error strings. The flags are accepted; OpenSSL 3 needs no more.
 * Returns 1, 0 on failure. */
JNIEXPORT jint JNICALL
Java_com_elrero_opensslwrapper_CryptoProvider_initCipher__I(JNIEnv *env, jclass cls, jint flags)
{
    if (!OPENSSL_init_crypto(OPENSSL_INIT_ADD_ALL_CIPHERS | OPENSSL_INIT_ADD_ALL_DIGESTS
            | OPENSSL_INIT_LOAD_CRYPTO_STRINGS, NULL))
        return fail(env, "initCipher");
    trace(env, LOG_DEBUG, "initCipher(%d): %s", flags, OpenSSL_version(OPENSSL_VERSION));
    return 1;
}

JNIEXPORT jint JNICALL
Java_com_elrero_opensslwrapper_CryptoProvider_initCipher__(JNIEnv *env, jclass cls)
{
    return Java_com_elrero_opensslwrapper_CryptoProvider_initCipher__I(env, cls, 0);
}

/* OpenSSL 3 frees its tables at exit: only the thread's error queue is left to clear. */
JNIEXPORT void JNICALL
Java_com_elrero_opensslwrapper_CryptoProvider_cleanCipher(JNIEnv *env, jclass cls)
{
    ERR_clear_error();
}

/* PKCS#7 enveloped data (AES-256-CBC) of input[0, il) for the DER certificate cert[0, cl), DER encoded;
 * NULL on failure. */
JNIEXPORT jbyteArray JNICALL
Java_com_elrero_opensslwrapper_CryptoProvider_encryptPKCS7(JNIEnv *env, jclass cls, jbyteArray cert, jint cl,
        jbyteArray input, jint il)
{
    X509 *x = read_cert(env, cert, cl);
    STACK_OF(X509) *to = sk_X509_new_null();
    unsigned char *p = pin(env, input, il), *der = NULL;
    BIO *data = p ? BIO_new_mem_buf(p, il) : NULL;
    PKCS7 *p7 = NULL;
    int n = 0;
    jbyteArray res = NULL;

    if (x && to && data && sk_X509_push(to, x)
            && (p7 = PKCS7_encrypt(to, data, EVP_aes_256_cbc(), PKCS7_BINARY)) != NULL
            && (n = i2d_PKCS7(p7, &der)) > 0)
        res = to_java(env, der, n);
    else
        fail(env, "encryptPKCS7");
    OPENSSL_free(der);
    PKCS7_free(p7);
    BIO_free(data);
    unpin(env, input, p);
    sk_X509_free(to);
    X509_free(x);
    return res;
}

/* Starts a file envelope for the DER certificate cert[0, certLen). Returns 1, 0 on failure. */
JNIEXPORT jint JNICALL
Java_com_elrero_opensslwrapper_CryptoProvider_encryptPkcs7StreamInit(JNIEnv *env, jclass cls, jbyteArray cert,
        jint certLen)
{
    X509_free(state.p7_cert);
    state.p7_cert = read_cert(env, cert, certLen);
    state.p7_done = 0;
    return state.p7_cert != NULL;
}

/* Envelopes the file src into the file target (PKCS#7, AES-256-CBC, streamed BER). Returns 1, 0 on failure. */
JNIEXPORT jint JNICALL
Java_com_elrero_opensslwrapper_CryptoProvider_encryptPkcs7StreamUpdate(JNIEnv *env, jclass cls, jstring src,
        jstring target)
{
    const int flags = PKCS7_BINARY | PKCS7_STREAM;
    const char *s = src ? (*env)->GetStringUTFChars(env, src, NULL) : NULL;
    const char *t = target ? (*env)->GetStringUTFChars(env, target, NULL) : NULL;
    STACK_OF(X509) *to = sk_X509_new_null();
    BIO *in = s ? BIO_new_file(s, "rb") : NULL;
    BIO *out = in && t ? BIO_new_file(t, "wb") : NULL;
    PKCS7 *p7 = NULL;

    state.p7_done = state.p7_cert && to && in && out && sk_X509_push(to, state.p7_cert)
        && (p7 = PKCS7_encrypt(to, in, EVP_aes_256_cbc(), flags)) != NULL
        && i2d_PKCS7_bio_stream(out, p7, in, flags)
        && BIO_flush(out) == 1;
    if (state.p7_done)
        trace(env, LOG_DEBUG, "encryptPkcs7StreamUpdate: %s enveloped into %s", s, t);
    else
        fail(env, "encryptPkcs7StreamUpdate");
    PKCS7_free(p7);
    BIO_free(out);
    BIO_free(in);
    sk_X509_free(to);
    if (s != NULL)
        (*env)->ReleaseStringUTFChars(env, src, s);
    if (t != NULL)
        (*env)->ReleaseStringUTFChars(env, target, t);
    return state.p7_done;
}

/* Ends the file envelope. Returns 1 when an update since Init succeeded, else 0. */
JNIEXPORT jint JNICALL
Java_com_elrero_opensslwrapper_CryptoProvider_encryptPkcs7StreamFinish(JNIEnv *env, jclass cls)
{
    int done = state.p7_cert != NULL && state.p7_done;

    X509_free(state.p7_cert);
    state.p7_cert = NULL;
    state.p7_done = 0;
    return done;
}

/* Reads "/CN=x/O=y" (or "CN=x,O=y") into name; 0 on a malformed or empty subject. */
static int parse_subject(X509_NAME *name, const char *subject)
{
    char *copy = OPENSSL_strdup(subject), *field, *eq, *save = NULL;
    int ok = copy != NULL;

    for (field = ok ? strtok_r(copy, subject[0] == '/' ? "/" : ",", &save) : NULL; ok && field;
            field = strtok_r(NULL, subject[0] == '/' ? "/" : ",", &save)) {
        while (*field == ' ')
            field++;
        eq = strchr(field, '=');
        ok = eq != NULL && eq != field;
        if (ok) {
            *eq = 0;
            ok = X509_NAME_add_entry_by_txt(name, field, MBSTRING_UTF8, (unsigned char *) eq + 1, -1, -1, 0);
        }
    }
    OPENSSL_free(copy);
    return ok && X509_NAME_entry_count(name) > 0;
}

/* A new key: RSA of keySize bits unless keyType is "false" or "EC", then EC on P-384/P-521 by keySize,
 * else P-256. */
static EVP_PKEY *new_key(int keySize, const char *keyType)
{
    if (keyType && (!strcasecmp(keyType, "false") || !strcasecmp(keyType, "EC")))
        return EVP_PKEY_Q_keygen(NULL, NULL, "EC", keySize == 384 ? "P-384" : keySize == 521 ? "P-521" : "P-256");
    return EVP_PKEY_Q_keygen(NULL, NULL, "RSA", (size_t) keySize);
}

/*
 * A new key pair and a certificate request for pemSubject signed with it. randomContent[0,
 * randomContentLength) seeds the random generator; symAlgCallFlow names the signing digest (SHA-256
 * when empty or unknown). Returns { CSR (DER), private key as PKCS#8 PEM without the final newline },
 * NULL on failure.
 */
JNIEXPORT jobjectArray JNICALL
Java_com_elrero_opensslwrapper_CryptoProvider_generateCSR(JNIEnv *env, jclass cls, jint keySize, jstring bKeyRSA,
        jstring pemSubject, jstring symAlgCallFlow, jstring randomContent, jint randomContentLength)
{
    const char *type = bKeyRSA ? (*env)->GetStringUTFChars(env, bKeyRSA, NULL) : NULL;
    const char *subj = pemSubject ? (*env)->GetStringUTFChars(env, pemSubject, NULL) : NULL;
    const char *alg = symAlgCallFlow ? (*env)->GetStringUTFChars(env, symAlgCallFlow, NULL) : NULL;
    const char *seed = randomContent ? (*env)->GetStringUTFChars(env, randomContent, NULL) : NULL;
    const EVP_MD *md = alg && *alg && EVP_get_digestbyname(alg) ? EVP_get_digestbyname(alg) : EVP_sha256();
    EVP_PKEY *key = NULL;
    X509_REQ *req = X509_REQ_new();
    BIO *pem = BIO_new(BIO_s_mem());
    unsigned char *der = NULL;
    char *text = NULL;
    long tl = 0;
    int n = 0;
    jclass bytes;
    jobjectArray res = NULL;

    if (seed != NULL && randomContentLength > 0)
        RAND_seed(seed, randomContentLength < (jint) strlen(seed) ? randomContentLength : (int) strlen(seed));
    if (subj && req && pem && (key = new_key(keySize, type)) != NULL
            && X509_REQ_set_version(req, 0)
            && parse_subject(X509_REQ_get_subject_name(req), subj)
            && X509_REQ_set_pubkey(req, key)
            && X509_REQ_sign(req, key, md) > 0
            && (n = i2d_X509_REQ(req, &der)) > 0
            && PEM_write_bio_PKCS8PrivateKey(pem, key, NULL, NULL, 0, NULL, NULL)
            && (tl = BIO_get_mem_data(pem, &text)) > 0
            && (bytes = (*env)->FindClass(env, "[B")) != NULL
            && (res = (*env)->NewObjectArray(env, 2, bytes, NULL)) != NULL) {
        while (tl > 0 && (text[tl - 1] == '\n' || text[tl - 1] == '\r'))
            tl--;
        (*env)->SetObjectArrayElement(env, res, 0, to_java(env, der, n));
        (*env)->SetObjectArrayElement(env, res, 1, to_java(env, (unsigned char *) text, (int) tl));
        trace(env, LOG_DEBUG, "generateCSR: %d-bit %s key for %s", keySize, EVP_PKEY_get0_type_name(key), subj);
    } else {
        fail(env, "generateCSR");
    }
    OPENSSL_free(der);
    BIO_free(pem);
    X509_REQ_free(req);
    EVP_PKEY_free(key);
    if (type != NULL)
        (*env)->ReleaseStringUTFChars(env, bKeyRSA, type);
    if (subj != NULL)
        (*env)->ReleaseStringUTFChars(env, pemSubject, subj);
    if (alg != NULL)
        (*env)->ReleaseStringUTFChars(env, symAlgCallFlow, alg);
    if (seed != NULL)
        (*env)->ReleaseStringUTFChars(env, randomContent, seed);
    return res;
}

/* Initialises libssl (and libcrypto). */
JNIEXPORT void JNICALL
Java_com_elrero_opensslwrapper_SSLProvider_nativeInitSSL(JNIEnv *env, jclass cls)
{
    if (!OPENSSL_init_ssl(OPENSSL_INIT_LOAD_SSL_STRINGS | OPENSSL_INIT_LOAD_CRYPTO_STRINGS, NULL))
        fail(env, "nativeInitSSL");
    else
        trace(env, LOG_DEBUG, "nativeInitSSL: %s", OpenSSL_version(OPENSSL_VERSION));
}

/* Replaces the native CA store with the PEM bundle in cert_file; on failure the old one stays. */
JNIEXPORT void JNICALL
Java_com_elrero_opensslwrapper_SSLProvider_nativeLoadCerts(JNIEnv *env, jclass cls, jstring cert_file)
{
    const char *f = cert_file ? (*env)->GetStringUTFChars(env, cert_file, NULL) : NULL;
    X509_STORE *store = X509_STORE_new();

    if (f && store && X509_STORE_load_file(store, f)) {
        X509_STORE_free(state.cas);
        state.cas = store;
        trace(env, LOG_DEBUG, "nativeLoadCerts: %d certificates from %s",
              sk_X509_OBJECT_num(X509_STORE_get0_objects(store)), f);
    } else {
        X509_STORE_free(store);
        fail(env, "nativeLoadCerts");
    }
    if (f != NULL)
        (*env)->ReleaseStringUTFChars(env, cert_file, f);
}

JNIEXPORT jint JNICALL
Java_com_elrero_opensslwrapper_SSLProvider_nativeGetSocketTimeout(JNIEnv *env, jclass cls)
{
    return state.timeout_ms;
}

JNIEXPORT void JNICALL
Java_com_elrero_opensslwrapper_SSLProvider_nativeSetSocketTimeout(JNIEnv *env, jclass cls, jint millisecs)
{
    state.timeout_ms = millisecs;
    trace(env, LOG_DEBUG, "socket timeout %d ms", millisecs);
}

JNIEXPORT void JNICALL
Java_com_elrero_opensslwrapper_SSLProvider_nativeEnableDebugTracers(JNIEnv *env, jclass cls, jboolean enable)
{
    state.debug = enable;
    trace(env, LOG_DEBUG, "debug tracers on");
}

JNIEXPORT void JNICALL
Java_com_elrero_opensslwrapper_SSLProvider_nativeEnforceStrictX509(JNIEnv *env, jclass cls, jboolean enforce)
{
    state.strict_x509 = enforce;
    trace(env, LOG_DEBUG, "strict X509 %s", enforce ? "on" : "off");
}

JNIEXPORT void JNICALL
Java_com_elrero_opensslwrapper_SSLProvider_nativeRestrictEllipticCurves(JNIEnv *env, jclass cls, jboolean enforce)
{
    state.restrict_curves = enforce;
    trace(env, LOG_DEBUG, "elliptic curve restriction %s", enforce ? "on" : "off");
}

/* Packs major.minor.patch as 0xMNNFF00F (a release), the layout SSLProvider.formatVersionString reads. */
static jlong pack_version(unsigned major, unsigned minor, unsigned patch)
{
    return ((jlong) (major & 0xf) << 28) | ((minor & 0xff) << 20) | ((patch & 0xff) << 12) | 0xf;
}

JNIEXPORT jlong JNICALL
Java_com_elrero_opensslwrapper_SSLProvider_versionOpenssl(JNIEnv *env, jclass cls)
{
    return pack_version(OPENSSL_version_major(), OPENSSL_version_minor(), OPENSSL_version_patch());
}

/* The FIPS provider's version, 0 when there is none. */
JNIEXPORT jlong JNICALL
Java_com_elrero_opensslwrapper_SSLProvider_versionFipsModule(JNIEnv *env, jclass cls)
{
    OSSL_PROVIDER *fips = OSSL_PROVIDER_available(NULL, "fips") ? OSSL_PROVIDER_try_load(NULL, "fips", 1) : NULL;
    char *version = NULL;
    OSSL_PARAM params[] = { OSSL_PARAM_utf8_ptr(OSSL_PROV_PARAM_VERSION, &version, 0), OSSL_PARAM_END };
    unsigned major = 0, minor = 0, patch = 0;
    jlong res = 0;

    if (fips && OSSL_PROVIDER_get_params(fips, params) && version
            && sscanf(version, "%u.%u.%u", &major, &minor, &patch) >= 2)
        res = pack_version(major, minor, patch);
    if (fips != NULL)
        OSSL_PROVIDER_unload(fips);
    ERR_clear_error();
    return res;
}
