/*
 * Lets other apps read files from the app cache's "exports" directory through content URIs under
 * this package's ".exports" authority. Both openFile and query resolve the URI through file(),
 * getType matches the name against TextExport's parallel extension and MIME arrays, and every
 * write operation is refused.
 */
package com.fenrito.persiandictation;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

public final class ExportProvider extends ContentProvider {
    @Override public boolean onCreate() { return true; }
    /**
     * Only a single path segment is accepted. Both the root and the target are canonicalised, so a
     * ".." segment or a link resolving elsewhere fails the parent check. A missing file and an
     * IOException both surface as FileNotFoundException.
     */
    private File file(Uri uri) throws FileNotFoundException {
        if (!"content".equals(uri.getScheme())
                || !(getContext().getPackageName() + ".exports").equals(uri.getAuthority())
                || uri.getPathSegments().size() != 1) throw new FileNotFoundException("Invalid export URI");
        try {
            File root = new File(getContext().getCacheDir(), "exports").getCanonicalFile();
            File result = new File(root, uri.getLastPathSegment()).getCanonicalFile();
            if (!root.equals(result.getParentFile()) || !result.isFile()) throw new FileNotFoundException("Export missing");
            return result;
        } catch (IOException e) {
            throw new FileNotFoundException("Export missing");
        }
    }
    @Override public String getType(Uri uri) {
        String path = uri.getLastPathSegment();
        if (path != null)
            for (int i = 0; i < TextExport.EXTENSIONS.length; ++i)
                if (path.endsWith('.' + TextExport.EXTENSIONS[i])) return TextExport.MIME_TYPES[i];
        return "application/octet-stream";
    }
    @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // Only the exact mode "r" is allowed, so "rw", "w" and even "rt" fail.
        if (!"r".equals(mode)) throw new FileNotFoundException("Read only");
        return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.MODE_READ_ONLY);
    }
    @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
        File file;
        // An invalid or missing export gives a null cursor instead of an exception.
        try { file = file(uri); } catch (FileNotFoundException e) { return null; }
        // When no projection is given, the cursor offers name and size. A requested column other
        // than these two gets null in the single row.
        if (projection == null) projection = new String[] { OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE };
        MatrixCursor cursor = new MatrixCursor(projection);
        Object[] row = new Object[projection.length];
        for (int i = 0; i < projection.length; ++i)
            row[i] = OpenableColumns.DISPLAY_NAME.equals(projection[i]) ? file.getName()
                    : OpenableColumns.SIZE.equals(projection[i]) ? Long.valueOf(file.length()) : null;
        cursor.addRow(row);
        return cursor;
    }
    @Override public Uri insert(Uri uri, ContentValues values) { throw new UnsupportedOperationException(); }
    @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { throw new UnsupportedOperationException(); }
    @Override public int delete(Uri uri, String selection, String[] args) { throw new UnsupportedOperationException(); }
}
