/*
 * Serves cached PNG files to other apps as read-only content. Every read goes through resolve,
 * which accepts only this package's own authority and a single UUID-style .png name. It maps that
 * name to a file directly inside the cache's zimachat-share directory. openFile and query build on
 * resolve, and all write operations throw.
 */
package ir.weldevia.zimachat.media;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

public final class ZimaChatImageProvider extends ContentProvider {
    /**
     * Rejects anything but a content URI with the exact authority, one path segment and no query
     * or fragment; every rejection surfaces as FileNotFoundException.
     */
    private File resolve(Uri uri) throws FileNotFoundException {
        Context context = getContext();
        if (context == null
                || !ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())
                || !(context.getPackageName() + ".zimachat.images").equals(uri.getAuthority())
                || uri.getPathSegments().size() != 1
                || uri.getQuery() != null || uri.getFragment() != null) {
            throw new FileNotFoundException();
        }
        String name = uri.getLastPathSegment();
        // The pattern allows only 36 hex digits or dashes followed by .png, so path separators and
        // dot segments never reach the file lookup.
        if (name == null || !name.matches("[a-f0-9\\-]{36}\\.png")) {
            throw new FileNotFoundException();
        }
        try {
            // Canonical paths are compared, so the file must sit directly in the directory and
            // exist as a regular file; any I/O error is also reported as not found.
            File directory = new File(context.getCacheDir(), "zimachat-share")
                    .getCanonicalFile();
            File file = new File(directory, name).getCanonicalFile();
            if (!directory.equals(file.getParentFile()) || !file.isFile()) {
                throw new FileNotFoundException();
            }
            return file;
        } catch (IOException ignored) {
            throw new FileNotFoundException();
        }
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("Read only");
    }

    @Override
    public String getType(Uri uri) {
        return "image/png";
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("Read only");
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // Only the mode "r" is accepted; "rw", "w" and every other mode get FileNotFoundException.
        if (!"r".equals(mode)) {
            throw new FileNotFoundException("Read only");
        }
        return ParcelFileDescriptor.open(resolve(uri), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public Cursor query(
            Uri uri,
            String[] projection,
            String selection,
            String[] selectionArgs,
            String sortOrder
    ) {
        try {
            File file = resolve(uri);
            if (projection == null) {
                // A null projection means the two standard openable columns, display name then
                // size.
                projection = new String[] {OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE};
            }
            MatrixCursor cursor = new MatrixCursor(projection, 1);
            Object[] row = new Object[projection.length];
            for (int index = 0; index < projection.length; ++index) {
                // Every file gets the same fixed display name rather than its cache name, and
                // requested columns other than name and size are left null.
                if (OpenableColumns.DISPLAY_NAME.equals(projection[index])) {
                    row[index] = "ZimaChat-image.png";
                } else if (OpenableColumns.SIZE.equals(projection[index])) {
                    row[index] = file.length();
                }
            }
            cursor.addRow(row);
            return cursor;
        } catch (FileNotFoundException ignored) {
            // A URI that cannot be resolved yields null instead of an empty cursor.
            return null;
        }
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("Read only");
    }
}
