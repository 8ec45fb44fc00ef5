/*
 * Stand-in for CWAC-Provider's StreamProvider, which no registry here serves: it serves this
 * app's assets read-only at content://<authority>/<prefix>/assets/<path>.
 */
package com.commonsware.cwac.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.List;

public class StreamProvider extends ContentProvider {

    private static final String PREFIX = "stream";

    /**
     * Ignores the authority and always returns "stream", unlike CWAC-Provider, which looks up the
     * prefix of the provider registered for that authority.
     */
    public static String getUriPrefix(String authority) {
        return PREFIX;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    private static String assetPath(Uri uri) throws FileNotFoundException {
        List<String> segments = uri.getPathSegments();
        if (segments.size() < 3 || !PREFIX.equals(segments.get(0)) || !"assets".equals(segments.get(1))) {
            throw new FileNotFoundException("Not an asset: " + uri);
        }
        return TextUtils.join("/", segments.subList(2, segments.size()));
    }

    @Override
    public AssetFileDescriptor openAssetFile(Uri uri, String mode) throws FileNotFoundException {
        if (!"r".equals(mode)) {
            throw new SecurityException("Read-only: " + uri);
        }
        try {
            return getContext().getAssets().openFd(assetPath(uri));
        } catch (IOException e) {
            throw new FileNotFoundException(e.getMessage());
        }
    }

    @Override
    public String getType(Uri uri) {
        String extension = MimeTypeMap.getFileExtensionFromUrl(uri.toString());
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {
        MatrixCursor cursor = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE});
        try (AssetFileDescriptor fd = openAssetFile(uri, "r")) {
            cursor.addRow(new Object[]{uri.getLastPathSegment(), fd.getLength()});
        } catch (IOException e) {
            return null;
        }
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("Read-only provider");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("Read-only provider");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("Read-only provider");
    }
}
