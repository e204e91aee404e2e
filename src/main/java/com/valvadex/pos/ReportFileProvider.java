/*
 * Serves cached PDF reports to other apps as read-only content. Every entry point resolves the URI
 * through file(), which accepts only a two-segment path under "reports" whose name matches the
 * report pattern and that points to an existing file directly inside the cache's report-share
 * directory. openFile returns a read-only descriptor, query returns one row with a fixed display
 * name and the file size, and insert, update and delete always throw.
 */
package com.valvadex.pos;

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

public class ReportFileProvider extends ContentProvider {
    private File file(Uri uri) throws FileNotFoundException {
        if (uri.getPathSegments().size() != 2 || !"reports".equals(uri.getPathSegments().get(0)))
            throw new FileNotFoundException();
        String name = uri.getLastPathSegment();
        // Any failure, including I/O errors while building canonical paths, is turned into
        // FileNotFoundException, so callers deal with only one kind of failure.
        if (name == null || !name.matches("VALVADEX-report-[0-9]+\\.pdf")) throw new FileNotFoundException();
        try {
            File root = new File(getContext().getCacheDir(), "report-share").getCanonicalFile();
            File target = new File(root, name).getCanonicalFile();
            // Canonical paths resolve links and dot segments, so this compares the file's real
            // parent with the root; isFile also rejects directories and missing names.
            if (!root.equals(target.getParentFile()) || !target.isFile()) {
                throw new FileNotFoundException();
            }
            return target;
        } catch (IOException e) {
            throw new FileNotFoundException();
        }
    }
    @Override public boolean onCreate() { return true; }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // Modes such as "rw" or "w" are refused before the path is even resolved.
        if (!"r".equals(mode)) throw new FileNotFoundException("Reports are read-only.");
        return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override public String getType(Uri uri) { return "application/pdf"; }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args,
                        String sortOrder) {
        try {
            File file = file(uri);
            String[] columns = projection == null
                    ? new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE} : projection;
            MatrixCursor cursor = new MatrixCursor(columns);
            Object[] values = new Object[columns.length];
            for (int i = 0; i < columns.length; i++) {
                // Requested columns that are not recognised stay null, and the display name never
                // includes the numbered file name.
                if (OpenableColumns.DISPLAY_NAME.equals(columns[i]))
                    values[i] = "VALVADEX-report.pdf";
                else if (OpenableColumns.SIZE.equals(columns[i])) values[i] = file.length();
            }
            cursor.addRow(values);
            return cursor;
        } catch (FileNotFoundException e) {
            // An unresolvable URI gives a null cursor rather than an exception.
            return null;
        }
    }

    @Override public Uri insert(Uri uri, ContentValues values) { throw new UnsupportedOperationException(); }
    @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { throw new UnsupportedOperationException(); }
    @Override public int delete(Uri uri, String selection, String[] args) { throw new UnsupportedOperationException(); }
}
