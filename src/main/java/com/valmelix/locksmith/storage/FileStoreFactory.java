package com.valmelix.locksmith.storage;

import android.content.Context;

/**
 * Purpose:    This class is the FileStore implementation (to saving data in a flat file) of the
 * factory for a secure store.  Each secure store is an abstraction for holding raw data that
 * can be encrypted in someway.
 */
public class FileStoreFactory implements StoreFactory {
    /**
     * Context handed to every store it opens.
     */
    private Context context;

    public FileStoreFactory(Context context) {
        this.context = context;
    }

    @Override
    public SecureStore openStore(String name) {
        // Each call returns a new instance backed by the same file for the same name.
        return new FileSecureStore(this.context, name);
    }
}
