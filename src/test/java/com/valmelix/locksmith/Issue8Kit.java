package com.valmelix.locksmith;

import android.content.IntentFilter;
import android.net.Uri;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;

/** What the screens of issue 8 need around them: the intent filters of the apps they offer and files encrypted with the app's own FileUtils. */
final class Issue8Kit {

    private Issue8Kit() {
    }

    static IntentFilter filter(String action, String type, String scheme) {
        IntentFilter filter = new IntentFilter(action);
        try {
            if (type != null) {
                filter.addDataType(type);
            }
        } catch (IntentFilter.MalformedMimeTypeException e) {
            throw new IllegalArgumentException(e);
        }
        if (scheme != null) {
            filter.addDataScheme(scheme);
        }
        return filter;
    }

    /** Writes the bytes encrypted, bound to name (null: the file's path), as the app does. */
    static File encrypt(File file, String name, byte[] bytes) throws Exception {
        file.getParentFile().mkdirs();
        FileUtils.writeStream(new ByteArrayInputStream(bytes), file, name);
        return file;
    }

    static byte[] decrypt(Uri uri) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        FileUtils.readUri(AppDriver.app(), uri, out);
        return out.toByteArray();
    }
}
