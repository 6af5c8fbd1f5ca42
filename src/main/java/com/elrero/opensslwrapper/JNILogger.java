package com.elrero.opensslwrapper;

import android.util.Log;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * JNI logger - redirects logging from JNI (C) layer to java.
 */
public final class JNILogger
{

    /**
     * Static and unsynchronized; one logger serves the whole process.
     */
    private static Logger mLogger = null;


    private
    JNILogger()
    {
        super();
    }


    public static void
    setLogger( final Logger logger )
    {
        mLogger = logger;
    }


    public static Logger
    getLogger()
    {
        return mLogger;
    }


    /**
     * Forwards a message to the Logger, if one is set, and to the LogCat.
     *
     * @param level   android log priority
     * @param tag     log tag
     * @param message log message
     */
    public static void
    log( final int level, final String tag, final String message )
    {
        if ( null != mLogger )
        {
            // Always logged at INFO; the Android priority is kept only as a number in the text.
            mLogger.log( Level.INFO, level + " - " + tag + " : " + message );
        }

        switch ( level )
        {
            case Log.VERBOSE:
                Log.v( tag, message );
                break;

            case Log.DEBUG:
                Log.d( tag, message );
                break;

            case Log.INFO:
                Log.i( tag, message );
                break;

            case Log.WARN:
                Log.w( tag, message );
                break;

            case Log.ERROR:
                Log.e( tag, message );
                break;

            // Unknown priorities, including ASSERT, go out as debug.
            default:
                Log.d( tag, message );
                break;
        }
    }
}
