package com.valmelix.locksmith.storage;

/**
 * Purpose:    This exception is a wrapping of the underlying exception that occurs when we have a
 * failure to access data in the file system or database.
 */
public class StorageException extends Exception {
    /**
     * Wraps IO failures so callers handle one checked type.
     */
    public StorageException(Throwable e) {
        super(e);
    }
}
