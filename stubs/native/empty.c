/* Stand-in of libgnustl_shared.so, libcrypto.so.1.0.0 and libssl.so.1.0.0 of the device build: an empty
 * library, so that System.loadLibrary / System.load of them succeed here. */
