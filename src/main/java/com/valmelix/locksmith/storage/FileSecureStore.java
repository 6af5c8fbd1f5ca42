package com.valmelix.locksmith.storage;

import android.content.Context;

import com.valmelix.locksmith.PasswordKeyManager;
import com.valmelix.logger.LogHelper;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Purpose:    This class is the definition of a SecureStore that implements a flat file form of the
 * the specified file name.  It will store the file in the application's private area.
 */
public final class FileSecureStore implements SecureStore {
    /**
     * One store per file, named after the store with ".bin" added.
     */
    private Context context;
    private String fileName;

    public FileSecureStore(Context context, String storeName) {
        this.context = context;
        this.fileName = storeName + ".bin";
    }

    @Override
    public void write(byte[] data) throws StorageException {
        // Replaces any previous contents; the file is private to the app.
        try (FileOutputStream fos = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
            fos.write(data);
        } catch (IOException e) {
            throw new StorageException(e);
        }
    }

    private File file() {
        return new File(context.getFilesDir(), fileName);
    }

    @Override
    public boolean exists() {
        File file = file();
        // An empty file counts as absent.
        return file.exists() && file.length() > 0;
    }

    @Override
    public void erase() throws StorageException {
        // Overwrite the file a few times with random data, and then delete it
        File file = file();

        // A missing file is a no-op.
        if (!file.exists())
            return;

        try {
            for (int i = 0; i < 3; i++) {
                // erase the contents of the file, writing random bytes in place of
                // each byte
                try (RandomAccessFile raf = new RandomAccessFile(file, "rw")) {
                    // The cast assumes files under 2 GiB.
                    int length = (int) raf.length();
                    if (length != 0)
                        raf.write(PasswordKeyManager.randomBytes(length));
                }
            }

            // Finally, erase it once and for all, writing 0 in place of each byte
            try (RandomAccessFile raf = new RandomAccessFile(file, "rw")) {
                raf.write(new byte[(int) raf.length()]);
            }

            // A failed delete is only logged, not thrown, though the contents have already been
            // zeroed.
            boolean deleted = file.delete();

            if (!deleted)
                LogHelper.error("SecureFile", "Error deleting file: " + file);
        } catch (IOException e) {
            throw new StorageException(e);
        }
    }

    @Override
    public byte[] read() throws StorageException {
        File file = file();
        // Buffer is sized from the current file length; a missing file gives length 0, and opening
        // it throws StorageException.
        byte[] data = new byte[(int)file.length()];

        try (DataInputStream dis = new DataInputStream(new FileInputStream(file))) {
            dis.readFully(data);
        } catch (IOException e) {
            throw new StorageException(e);
        }

        return data;
    }
}
