/*
 * Maps paths under "/fakeroot/sdcard/" onto a directory in app-specific external storage through
 * one lazily created, shared CommandEvaluator. call forwards method and argument commands to it
 * and reports nonzero result codes. openFile turns paths into file descriptors; the other provider
 * operations do nothing.
 */
package com.valmelix.locksmith;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.valmelix.locksmith.util.CommandEvaluator;
import com.valmelix.logger.LogHelper;

import java.io.File;
import java.io.FileNotFoundException;

public class EmulatedSdcardProvider extends ContentProvider {
    private static CommandEvaluator sdcardMapper;

    /**
     * The "sdcard-emulated" directory sits under getExternalFilesDir(null) and is created on
     * demand. A failure to create it is only logged, and the path is returned anyway.
     */
    static String getEmulatedSdcardPath(Context context) {
        String fragment = "sdcard-emulated";
        File file = new File(context.getExternalFilesDir(null), fragment);
        if(!file.exists() && !file.mkdir()) {
            LogHelper.error("EmulatedSdcardProvider", "can't create sdcard subdir");
        }
        return file.getAbsolutePath();
    }

    /**
     * Synchronized so one mapper is built; the path from the first caller's context is kept for
     * all later calls.
     */
    private static synchronized CommandEvaluator getSdcardMapper(Context context) {
        if (sdcardMapper != null) {
            return sdcardMapper;
        } else {
            String localPath = getEmulatedSdcardPath(context);
            CommandEvaluator ret = new CommandEvaluator("/fakeroot/sdcard/", localPath);
            sdcardMapper = ret;
            return ret;
        }
    }

    @Nullable
    public Bundle call(@NonNull String authority, @Nullable String method, @Nullable String arg, @Nullable Bundle extras) {
        // A result code of 0 yields a null bundle; any other code is returned under "result".
        int code = getSdcardMapper(getContext()).evaluate(method, arg);
        if (code != 0) {
            Bundle ret = new Bundle();
            ret.putInt("result", code);
            return ret;
        }
        return null;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // A negative descriptor becomes a FileNotFoundException carrying the code. Otherwise
        // adoptFd takes ownership, so the descriptor closes when the returned ParcelFileDescriptor
        // closes.
        int fd = getSdcardMapper(getContext()).open(uri.getPath(), mode);
        if (fd < 0) {
            throw new FileNotFoundException(Integer.toString(fd));
        }
        return ParcelFileDescriptor.adoptFd(fd);
    }

    public boolean onCreate() {
        return true;
    }

    @Nullable
    public Uri insert(@NonNull Uri uri, @Nullable ContentValues values) {
        return null;
    }

    @Nullable
    public Cursor query(@NonNull Uri uri, @Nullable String[] projection, @Nullable String selection, @Nullable String[] selectionArgs, @Nullable String sortOrder) {
        return null;
    }

    public int update(@NonNull Uri uri, @Nullable ContentValues values, @Nullable String selection, @Nullable String[] selectionArgs) {
        return 0;
    }

    public int delete(@NonNull Uri uri, @Nullable String selection, @Nullable String[] selectionArgs) {
        return 0;
    }

    @Nullable
    public String getType(@NonNull Uri uri) {
        return null;
    }
}
