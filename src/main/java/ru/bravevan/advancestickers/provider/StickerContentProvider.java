/*
 * Answers WhatsApp's content queries from ImagesConfig's packs and the files under each pack's
 * asset folder. query and getType route by the UriMatcher codes, and metadata rows come from
 * packsCursor. Both the stickers listing and openAssetFile go through servedStickers, so apart
 * from the tray icon a file can be opened only if it is also listed. The full-version flag is read
 * on every call, so a purchase changes what is served without recreating the provider. Inserts,
 * updates and deletes are refused.
 */
package ru.bravevan.advancestickers.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ru.bravevan.advancestickers.model.ImagesConfig;

/**
 * Serves the packs to WhatsApp by its sticker protocol: metadata, metadata/<id>, stickers/<id>
 * and stickers_asset/<id>/<file>. A pack without its full version serves its unlocked stickers
 * only.
 */
public class StickerContentProvider extends ContentProvider {

    public static final String AUTHORITY = "ru.bravevan.advancestickers.stickercontentprovider";

    private static final String PUBLISHER = "BraveVan";
    private static final String TRAY_ICON = "tray_icon.png";

    private static final int METADATA = 1;
    private static final int METADATA_SINGLE = 2;
    private static final int STICKERS = 3;
    private static final int STICKERS_ASSET = 4;

    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        // Each "*" matches exactly one path segment. For example, stickers_asset/cats/a.webp
        // matches STICKERS_ASSET, but stickers_asset/cats alone matches nothing.
        MATCHER.addURI(AUTHORITY, "metadata", METADATA);
        MATCHER.addURI(AUTHORITY, "metadata/*", METADATA_SINGLE);
        MATCHER.addURI(AUTHORITY, "stickers/*", STICKERS);
        MATCHER.addURI(AUTHORITY, "stickers_asset/*/*", STICKERS_ASSET);
    }

    @Override
    public boolean onCreate() {
        // Called from onCreate so it runs before any query or file request reaches this provider.
        ImagesConfig.setupLocked(getContext());
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {
        switch (MATCHER.match(uri)) {
            case METADATA:
                return packsCursor(Arrays.asList(ImagesConfig.PACKS));
            case METADATA_SINGLE:
                // The requested id is wrapped as a one-element list, so this path uses the same
                // filtering and version logic as the full listing.
                return packsCursor(Arrays.asList(uri.getLastPathSegment()));
            case STICKERS:
                MatrixCursor cursor = new MatrixCursor(new String[]{"sticker_file_name", "sticker_emoji"});
                for (String image : servedStickers(uri.getLastPathSegment())) {
                    // The emoji column is left empty for every sticker.
                    cursor.addRow(new Object[]{image, ""});
                }
                return cursor;
        }
        // Also reached for stickers_asset URIs, because those files are served by openAssetFile
        // and never as cursor rows.
        throw new IllegalArgumentException("Unknown URI: " + uri);
    }

    private Cursor packsCursor(List<String> packs) {
        MatrixCursor cursor = new MatrixCursor(new String[]{"sticker_pack_identifier",
                "sticker_pack_name", "sticker_pack_publisher", "sticker_pack_icon", "image_data_version"});
        for (String pack : packs) {
            // Packs with no images are left out of the metadata.
            if (ImagesConfig.imagesForPack(pack).length == 0) {
                continue;
            }
            // The served stickers change with the full version, so WhatsApp has to read them again.
            String version = ImagesConfig.isFullVersion(getContext(), pack) ? "2" : "1";
            // For example, a pack reports version 1 until its full version is owned and 2
            // afterwards.
            cursor.addRow(new Object[]{pack, ImagesConfig.getNameForPack(getContext(), pack),
                    PUBLISHER, TRAY_ICON, version});
        }
        return cursor;
    }

    private List<String> servedStickers(String pack) {
        boolean isFullVersion = ImagesConfig.isFullVersion(getContext(), pack);
        List<String> result = new ArrayList<>();
        for (String image : ImagesConfig.imagesForPack(pack)) {
            // The full-version check is made once per pack, outside the loop; an unlocked image is
            // served either way.
            if (isFullVersion || !ImagesConfig.isImageLocked(image, pack)) {
                result.add(image);
            }
        }
        return result;
    }

    @Override
    public AssetFileDescriptor openAssetFile(Uri uri, String mode) throws FileNotFoundException {
        if (MATCHER.match(uri) != STICKERS_ASSET) {
            throw new FileNotFoundException("Unknown URI: " + uri);
        }
        List<String> segments = uri.getPathSegments();
        String pack = segments.get(1);
        String file = segments.get(2);
        // The tray icon skips the lock filter, so the pack icon always opens. Every other file
        // must be in the served list; for example, a locked sticker of a pack without its full
        // version gets FileNotFoundException here even though its asset exists.
        if (!file.equals(TRAY_ICON) && !servedStickers(pack).contains(file)) {
            throw new FileNotFoundException("Not served: " + uri);
        }
        try {
            // openFd works only for assets stored uncompressed in the package. Its IOException is
            // rethrown as FileNotFoundException, the only checked exception this override may
            // declare.
            return getContext().getAssets().openFd(pack + "/" + file);
        } catch (IOException e) {
            throw new FileNotFoundException(e.getMessage());
        }
    }

    @Override
    public String getType(Uri uri) {
        switch (MATCHER.match(uri)) {
            case METADATA:
                return "vnd.android.cursor.dir/vnd." + AUTHORITY + ".metadata";
            case METADATA_SINGLE:
                return "vnd.android.cursor.item/vnd." + AUTHORITY + ".metadata";
            case STICKERS:
                return "vnd.android.cursor.dir/vnd." + AUTHORITY + ".stickers";
            case STICKERS_ASSET:
                // The type comes from the extension alone: tray_icon.png gets image/png, and any
                // other name gets image/webp whatever its contents.
                return uri.getLastPathSegment().endsWith(".png") ? "image/png" : "image/webp";
        }
        throw new IllegalArgumentException("Unknown URI: " + uri);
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
