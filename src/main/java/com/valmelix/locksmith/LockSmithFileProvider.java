/*
 * Extends FileProvider so that files named with a "._ac" suffix get the MIME type of the name
 * without it. Query results also carry a _data column and a display name taken from the URI path.
 * query copies each row of the base result into a new MatrixCursor, filling _data with a path
 * under Util.tmpDir when the base result lacks one, and then closes the original cursor.
 */
package com.valmelix.locksmith;

import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.OpenableColumns;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.FileProvider;

import com.valmelix.locksmith.util.Util;
import com.valmelix.logger.LogHelper;

import java.util.Arrays;


/*
 * FileProvider that resolves the type of "._ac" files by their name without that suffix,
 * and adds a _data column to query results for apps that expect one.
 */
public final class LockSmithFileProvider extends FileProvider
{
    private static final String TAG = LockSmithFileProvider.class.getSimpleName();

    /**
     * The _data column is appended last and only when missing, so every other column keeps its
     * index from the source cursor.
     */
    private MatrixCursor createMatrixCursor(Cursor cursor, boolean hasDataColumn)
    {
        String[] columns = cursor.getColumnNames();

        if (!hasDataColumn)
        {
            columns = Arrays.copyOf(columns, columns.length + 1);
            columns[columns.length - 1] = MediaStore.MediaColumns.DATA;
        }

        return new MatrixCursor(columns);
    }

    /**
     * Builds a path below the temp directory for the given file name, for apps that expect an absolute path
     * in the _data column.
     *
     * @return the path, or null if the file name is null
     */
    @Nullable
    private String toUnjailedPath(@Nullable String filename)
    {
        // E.g. a name of report.pdf becomes the absolute temp directory path followed by
        // /report.pdf; a null name stays null.
        if (filename != null) filename = Util.tmpDir.getAbsolutePath() + "/" + filename;

        LogHelper.discard(TAG, "Add unjailed path to _data column:" + filename);

        return filename;
    }

    private boolean hasDataColumn(Cursor cursor)
    {
        return cursor.getColumnIndex(MediaStore.MediaColumns.DATA) != -1;
    }

    @Override
    public String getType(@NonNull Uri uri)
    {
        String path = uri.getPath();

        if (path != null)
        {
            Uri.Builder builder = uri.buildUpon();

            if (path.endsWith("._ac"))
            {
                // Drops the four characters of "._ac", e.g. /files/doc.pdf._ac resolves as
                // /files/doc.pdf.
                path = path.substring(0, path.length() - 4);
                builder.path(path);
                return super.getType(builder.build());
            }
        }

        return super.getType(uri);
    }

    @Override
    public Cursor query(@NonNull Uri uri, String[] projection, @Nullable String selection, @Nullable String[] selectionArgs, @Nullable String sortOrder)
    {
        Cursor cursor = super.query(uri, projection, selection, selectionArgs, sortOrder);

        if (cursor == null)
        {
            return null;
        }

        boolean hasDataColumn = hasDataColumn(cursor);
        MatrixCursor matrix = createMatrixCursor(cursor, hasDataColumn);
        String filename = StreamProxy.getFileName(uri.getPath());

        while (cursor.moveToNext())
        {
            MatrixCursor.RowBuilder row = matrix.newRow();

            // Values are copied with getString, so every column, numeric ones included, reaches
            // the new cursor as a string.
            for (int i = 0; i < matrix.getColumnNames().length; i++)
            {
                switch (matrix.getColumnName(i))
                {
                case MediaStore.MediaColumns.DATA:
                    // An appended _data column lies past the source's columns, so it is never read
                    // from the cursor; an existing one is copied as is.
                    row.add(hasDataColumn ? cursor.getString(i) : toUnjailedPath(filename));
                    break;
                case OpenableColumns.DISPLAY_NAME:
                    // The display name is always replaced by the name derived from the URI path,
                    // whatever the base provider returned.
                    row.add(filename);
                    break;
                default:
                    row.add(cursor.getString(i));
                }
            }
        }

        // The source cursor is closed here, and callers receive only the copy.
        cursor.close();

        return matrix;
    }
}
