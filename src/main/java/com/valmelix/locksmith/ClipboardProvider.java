package com.valmelix.locksmith;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;

/**
 * The system clipboard, which wrapped apps may have filled with container data.
 */
public final class ClipboardProvider {

    private ClipboardProvider() {
    }

    /** Replaces the clipboard's content with empty text. */
    public static void clearClipboard() {
        Context context = LockSmithWrapper.getAppContext();
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        if (clipboard != null) {
            clipboard.setPrimaryClip(ClipData.newPlainText("", ""));
        }
    }
}
