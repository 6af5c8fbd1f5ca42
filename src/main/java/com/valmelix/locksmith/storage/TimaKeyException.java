package com.valmelix.locksmith.storage;

/**
 * Purpose:    This class is the exception type that may occur when we attempt to access a key that we're
 * holding in a TIMA Android Keystore.
 */
public class TimaKeyException extends Exception {
    /**
     * Used when no keystore instance is returned.
     */
    public TimaKeyException() {

    }

    /**
     * Wraps the underlying keystore failure.
     */
    public TimaKeyException(Throwable e) {
        super(e);
    }
}
