package com.valmelix.locksmith.storage;

/**
 * Purpose:    This defines the contract for the generic secure store so that the encryption services
 * are decoupled from where the data being encrypted is going to (i.e., a database or a flat file).
 */
public interface SecureStore {

    /**
     * Replaces any previously stored data.
     */
    public void write(byte[] data) throws StorageException;

    /**
     * False if the store is absent or empty.
     */
    public boolean exists() throws StorageException;

    /**
     * Does nothing if the store does not exist.
     */
    public void erase() throws StorageException;

    public byte[] read() throws StorageException;
}
