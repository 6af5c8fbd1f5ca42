package com.valmelix.locksmith.storage;

/**
 * Purpose:    This class is the definition of the factory interface for creating a SecureStore.
 */
public interface StoreFactory {

    public SecureStore openStore(String name);
}
