/*
 * Logs Firebase Analytics events when a sticker is selected, a pack is bought, or a pack is added
 * to WhatsApp. Each static method builds a Bundle keyed by pack_id and logs it through
 * FirebaseAnalytics.getInstance(context). Two of the methods ask ImagesConfig whether an image is
 * locked or a pack is full-version.
 */
package ru.bravevan.advancestickers.utils;

import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

import ru.bravevan.advancestickers.model.ImagesConfig;

public class AnalyticsHelper {
    public static void registerStickerSelected(Context context, String packName,
                                               String image) {
        // An image logs as locked only when ImagesConfig marks it locked and the pack is not
        // full-version, so a locked image in an unlocked pack logs as free.
        String eventName =
                ImagesConfig.isImageLocked(image, packName) && !ImagesConfig.isFullVersion(
                        context, packName) ? "locked_sticker_selected" : "free_sticker_selected";
        Bundle bundle = new Bundle();
        bundle.putString("pack_id", packName);
        // Every ".webp" is removed, so pack "cats" with image "cat1.webp" gives "cats/cat1".
        bundle.putString("sticker_id",
                packName + "/" + image.replace(".webp", ""));
        FirebaseAnalytics.getInstance(context).logEvent(eventName, bundle);
    }

    public static void registerPackPurchased(Context context, String packName) {
        Bundle bundle = new Bundle();
        bundle.putString("pack_id", packName);
        FirebaseAnalytics.getInstance(context).logEvent("pack_purchased", bundle);
    }

    public static void registerPackAddedToWhatsApp(Context context, String packName) {
        boolean isFullVersion = ImagesConfig.isFullVersion(context, packName);
        Bundle bundle = new Bundle();
        bundle.putString("pack_id", packName);
        bundle.putString("pack_category", isFullVersion ? "full_version" : "free");
        bundle.putString("pack_description",
                packName + ": " + (isFullVersion ? "full_version" : "free"));
        FirebaseAnalytics.getInstance(context).logEvent("pack_added_to_whatsapp", bundle);
    }
}
