/*
 * Holds one document row read from a documents-provider cursor and turns it into display text,
 * document URIs and type checks. fromCursor is the only way to build an instance, and it sets the
 * root that the URI methods need. getDisplayName falls back to the summary when the name is empty.
 * getSubtitle builds a size and modified-time line, and matchesMimeType compares the stored MIME
 * type against a filter that may use wildcards.
 */
package com.valmelix.documentsprovider;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.text.format.Formatter;

import java.util.Calendar;

/**
 * Representation of a single document read from a {@link Document} cursor.
 */
public final class DocumentInfo {
    String documentId;
    int icon;
    long lastModified;
    long size;
    String mimeType;
    private RootInfo root;
    private String summary;
    private String displayName;
    private int flags;

    private DocumentInfo() {
    }

    /**
     * Picks how much detail to show by comparing the timestamp with now: a different year shows
     * date and year, another day in the same year shows only the date, and the same day shows only
     * the time.
     */
    private static String formatModified(Context context, long when) {
        final Calendar value = Calendar.getInstance();
        value.setTimeInMillis(when);
        final Calendar now = Calendar.getInstance();

        final int flags;
        if (value.get(Calendar.YEAR) != now.get(Calendar.YEAR)) {
            flags = DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR;
        } else if (value.get(Calendar.DAY_OF_YEAR) != now.get(Calendar.DAY_OF_YEAR)) {
            flags = DateUtils.FORMAT_SHOW_DATE;
        } else {
            flags = DateUtils.FORMAT_SHOW_TIME;
        }

        return DateUtils.formatDateTime(context, when, flags | DateUtils.FORMAT_NO_NOON
                | DateUtils.FORMAT_NO_MIDNIGHT | DateUtils.FORMAT_ABBREV_ALL);
    }

    private static boolean mimeMatches(String test, String mimeType) {
        if (mimeType == null) {
            return false;
        }
        if (test == null || "*/*".equals(test)) {
            return true;
        }
        if (test.equals(mimeType)) {
            return true;
        }
        if (test.endsWith("/*")) {
            return mimeType.regionMatches(0, test, 0, test.indexOf('/'));
        }
        return false;
    }

    /**
     * The cursor must already be on the wanted row, because each column is read from its current
     * position.
     */
    static DocumentInfo fromCursor(RootInfo root, Cursor cursor) {
        final DocumentInfo doc = new DocumentInfo();
        doc.root = root;
        doc.documentId = DocumentsActivity.getCursorString(cursor, Document.COLUMN_DOCUMENT_ID);
        doc.flags = DocumentsActivity.getCursorInt(cursor, Document.COLUMN_FLAGS);
        doc.icon = DocumentsActivity.getCursorInt(cursor, Document.COLUMN_ICON);
        doc.displayName = DocumentsActivity.getCursorString(cursor, Document.COLUMN_DISPLAY_NAME);
        doc.summary = DocumentsActivity.getCursorString(cursor, Document.COLUMN_SUMMARY);
        doc.lastModified = DocumentsActivity.getCursorLong(cursor, Document.COLUMN_LAST_MODIFIED);
        doc.size = DocumentsActivity.getCursorLong(cursor, Document.COLUMN_SIZE);
        doc.mimeType = DocumentsActivity.getCursorString(cursor, Document.COLUMN_MIME_TYPE);
        return doc;
    }

    public String getDisplayName() {
        if (!TextUtils.isEmpty(displayName)) {
            return displayName;
        } else {
            return summary;
        }
    }

    public Uri getTreeUri() {
        return DocumentsContract.buildTreeDocumentUri(root.authority, documentId);
    }

    Uri getUri() {
        return DocumentsContract.buildDocumentUri(root.authority, documentId);
    }

    /**
     * Directories show only the modified time, and only when it is not -1. Files show the
     * formatted size followed by ", " when the size is not -1, then the modified time.
     */
    String getSubtitle(Context context) {
        final StringBuilder subtitle = new StringBuilder();
        if (isDirectory() && lastModified != -1) {
            subtitle.append(formatModified(context, lastModified));
        } else if (!isDirectory()) {
            if (size != -1) {
                subtitle.append(Formatter.formatFileSize(context, size) + ", ");
            }
            subtitle.append(formatModified(context, lastModified));
        }
        return subtitle.toString();
    }

    // Whether the directory supports creating new documents in it.
    boolean isCreateSupported() {
        // COLUMN_FLAGS is a bitmask, so this tests the single create bit.
        return ((flags & Document.FLAG_DIR_SUPPORTS_CREATE) != 0);
    }

    public boolean isDirectory() {
        return Document.MIME_TYPE_DIR.equals(mimeType);
    }

    boolean matchesMimeType(final String mimeType) {
        return mimeMatches(mimeType, this.mimeType);
    }
}
