/*
 * Checks whether a pack is whitelisted by querying each WhatsApp app's whitelist-check provider
 * with this app's authority and the pack id. It reports true if either app answers 1 in its result
 * column. The consumer app is asked first, and the business app only when the consumer app does
 * not say yes.
 */
package ru.bravevan.advancestickers.utils;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import ru.bravevan.advancestickers.provider.StickerContentProvider;

/**
 * Asks WhatsApp (the consumer and the business app) whether it already has a pack.
 */
public class WhitelistCheck {

    private static final String CONSUMER_AUTHORITY = "com.whatsapp.provider.sticker_whitelist_check";
    private static final String BUSINESS_AUTHORITY = "com.whatsapp.w4b.provider.sticker_whitelist_check";

    public static boolean isWhitelisted(Context context, String packId) {
        return isWhitelistedBy(context, CONSUMER_AUTHORITY, packId)
                || isWhitelistedBy(context, BUSINESS_AUTHORITY, packId);
    }

    private static boolean isWhitelistedBy(Context context, String whatsAppAuthority, String packId) {
        Uri uri = new Uri.Builder().scheme("content").authority(whatsAppAuthority)
                .appendPath("is_whitelisted")
                .appendQueryParameter("authority", StickerContentProvider.AUTHORITY)
                .appendQueryParameter("identifier", packId)
                .build();
        // No cursor means that app is not installed.
        try (Cursor cursor = context.getContentResolver().query(uri, null, null, null, null)) {
            // A cursor with no rows, or a result other than 1, counts as not added; a cursor
            // lacking the result column throws.
            return cursor != null && cursor.moveToFirst()
                    && cursor.getInt(cursor.getColumnIndexOrThrow("result")) == 1;
        }
    }
}
