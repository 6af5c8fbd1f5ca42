package com.elrero.opensslwrapper;

import android.content.Context;

/**
 * The implementation of the SSL functionality using <a href="http://www.openssl.org">OpenSSL library</a>
 */
public final class SSLProvider
{

    public static final int VERSION = 4;

    /**
     * Read and written only inside synchronized init methods, so the native setup runs once.
     */
    static boolean initialized = false;


    /**
     * Private constructor; prevents initialization.
     */
    private
    SSLProvider()
    {
        super();
    }


    /*
     * @param certFile - location of the certificates
     */
    public static native void nativeLoadCerts( String certFile );


    public static synchronized void
    loadCerts( final String certFile )
    {
        nativeLoadCerts( certFile );
    }


    private static native int nativeGetSocketTimeout();


    private static native void nativeSetSocketTimeout( int millisecs );


    public static synchronized long
    getSocketTimeout()
    {
        return nativeGetSocketTimeout();
    }


    public static synchronized void
    setSocketTimeout( final int millisecs )
    {
        nativeSetSocketTimeout( millisecs );
    }


    private static native void nativeEnableDebugTracers( boolean enable );


    private static native void nativeEnforceStrictX509( boolean enforce );


    private static native void nativeRestrictEllipticCurves( boolean enforce );


    // Shared code for the two following init() functions
    public static native void nativeInitSSL();


    /**
     * The init function needs to be called before anything else, it needs the
     * Context to load libcrypto and libssl
     *
     * @param context - used for loading the libraries
     */
    public static synchronized void
    init( final Context context )
    {
        if ( !initialized )
        {
            // libcrypto loads before libssl and the wrapper, in that order of dependency.
            Util.loadLib( context, "libcrypto.so.1.0.0" );
            Util.loadLib( context, "libssl.so.1.0.0" );
            System.loadLibrary( "opensslwrapper" );
            nativeInitSSL();
            initialized = true;
        }
    }


    /**
     * The init function needs to be called before anything else
     */
    public static synchronized void
    init()
    {
        // Skips library loading, so the libraries must already be loaded before this is called.
        if ( !initialized )
        {
            nativeInitSSL();
            initialized = true;
        }
    }


    /**
     * Enables debugging traces in the native layer
     *
     * @param set - true to enable
     */
    public static synchronized void
    enableDebugTracers( final boolean set )
    {
        nativeEnableDebugTracers( set );
    }


    /**
     * Turns strict X509 checking on or off in the native layer
     *
     * @param enforce - true to enforce
     */
    public static synchronized void
    enforceStrictX509( final boolean enforce )
    {
        nativeEnforceStrictX509( enforce );
    }


    /**
     * Turns the elliptic curve restriction on or off in the native layer
     *
     * @param set - true to restrict
     */
    public static synchronized void
    restrictEllipticCurves( final boolean set )
    {
        nativeRestrictEllipticCurves( set );
    }


    /* Versions are packed as 0xMNNFFPPS:
     *
     *  M  <- major
     *  NN <- minor
     *  FF <- fix
     *  PP <- patch letter (1 = 'a', 2 = 'b', ...)
     *  S  <- status, 0xf for a release, otherwise the beta number
     */
    private static native long versionOpenssl();


    private static native long versionFipsModule();


    public static synchronized String
    getOpenSslVersionString()
    {
        StringBuilder s = new StringBuilder();
        long version;

        s.append( "OpenSSL: " );
        version = versionOpenssl();
        s.append( formatVersionString( version ) );

        version = versionFipsModule();
        // A zero FIPS version means no FIPS module and is left out of the string.
        if ( version != 0 )
        {
            s.append( " FIPS: " );
            s.append( formatVersionString( version ) );
        }

        return s.toString();
    }


    private static String
    formatVersionString( final long version )
    {
        int letter;
        int beta;
        StringBuilder s = new StringBuilder();

        // Unpacks the 0xMNNFFPPS layout, e.g. 0x1000207f gives "1.0.2g".
        s.append( ( version >> 28 ) & 0xf );
        s.append( '.' );
        s.append( ( version >> 20 ) & 0xff );
        s.append( '.' );
        s.append( ( version >> 12 ) & 0xff );
        letter = (int) ( ( version >> 4 ) & 0xff );
        if ( letter > 0 )
        {
            // Patch 1 becomes 'a' (0x61), 2 becomes 'b'.
            letter += 0x60; // stored as an ascii value - 0x61 or 0x62 etc.
            s.append( (char) letter );
        }
        beta = (int) ( version & 0x00f );
        // Status 0xf marks a release; any other value is shown as the beta number.
        if ( beta != 0xf )
        {
            s.append( "-beta" );
            s.append( beta );
        }

        return s.toString();
    }

}// end class
