/*
 * Robolectric tests that follow a pack from the add button through StickerContentProvider and
 * back. The first test clicks add and checks the intent's extras, and checks that its authority
 * resolves to the provider. It then reads the metadata, the icon and every listed sticker through
 * the content resolver, and feeds results back. A cancel logs nothing. An OK result, once a
 * whitelist provider answering yes is registered, changes the button, and a second click then
 * shows an alert instead of sending a new request. The second test sets a pack's full version,
 * checks that every image is listed, and checks the toast shown when no activity can take the
 * intent.
 */
package ru.bravevan.advancestickers;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import ru.bravevan.advancestickers.activity.PackDisplayActivity;
import ru.bravevan.advancestickers.model.ImagesConfig;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The tests play WhatsApp: they take the intent, read the pack through the provider and answer. */
@RunWith(RobolectricTestRunner.class)
public class AddToWhatsAppTest {

    /** WhatsApp's whitelist check, answering that every pack is added. */
    public static class WhitelistProvider extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // The URI and its parameters are ignored, so every pack reads as whitelisted; the
            // column name matches what WhitelistCheck reads.
            MatrixCursor cursor = new MatrixCursor(new String[]{"result"});
            cursor.addRow(new Object[]{1});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    private static Button addButton(PackDisplayActivity activity) {
        return activity.findViewById(R.id.pack_display_btn_send_to_whatsapp);
    }

    /** The sticker files that the provider lists for a pack, each opened as WhatsApp would. */
    private static List<String> readPack(ContentResolver resolver, String authority, String pack) throws Exception {
        List<String> files = new ArrayList<>();
        try (Cursor cursor = resolver.query(Uri.parse("content://" + authority + "/stickers/" + pack), null, null, null, null)) {
            while (cursor.moveToNext()) {
                files.add(cursor.getString(cursor.getColumnIndexOrThrow("sticker_file_name")));
            }
        }
        for (String file : files) {
            // Each listed file must open and be non-empty, so a sticker that is listed but refused
            // by openAssetFile, or missing from the assets, fails the test here.
            try (InputStream in = resolver.openInputStream(Uri.parse("content://" + authority + "/stickers_asset/" + pack + "/" + file))) {
                assertTrue(in.readAllBytes().length > 0);
            }
        }
        return files;
    }

    @Test
    public void addButtonHandsThePackToWhatsAppWhichReadsIt() throws Exception {
        PackDisplayActivity activity = Screens.launch();
        addButton(activity).performClick();
        // The click must start the intent for a result, not plainly, so that onActivityResult
        // later sees RC_ADD_PACK.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        Intent intent = started.intent;
        assertEquals("com.whatsapp.intent.action.ENABLE_STICKER_PACK", intent.getAction());
        assertEquals("cats", intent.getStringExtra("sticker_pack_id"));
        assertEquals("Котики", intent.getStringExtra("sticker_pack_name"));
        String authority = intent.getStringExtra("sticker_pack_authority");
        // The extra must name a provider declared in this app's manifest with exactly this class,
        // or WhatsApp could not read the pack.
        assertEquals(activity.getPackageManager().resolveContentProvider(authority, 0).name,
                "ru.bravevan.advancestickers.provider.StickerContentProvider");

        ContentResolver resolver = activity.getContentResolver();
        // metadata/<id> gives one row, and the icon name from that row is opened through
        // stickers_asset like any sticker.
        try (Cursor meta = resolver.query(Uri.parse("content://" + authority + "/metadata/cats"), null, null, null, null)) {
            assertTrue(meta.moveToFirst());
            assertEquals("cats", meta.getString(meta.getColumnIndexOrThrow("sticker_pack_identifier")));
            assertEquals("Котики", meta.getString(meta.getColumnIndexOrThrow("sticker_pack_name")));
            String icon = meta.getString(meta.getColumnIndexOrThrow("sticker_pack_icon"));
            try (InputStream in = resolver.openInputStream(Uri.parse("content://" + authority + "/stickers_asset/cats/" + icon))) {
                assertTrue(in.readAllBytes().length > 0);
            }
        }
        // Without the full version, only the 12 unlocked stickers of the cats pack are listed, and
        // the loop checks that none of them is locked.
        List<String> free = readPack(resolver, authority, "cats");
        assertEquals(12, free.size());
        for (String file : free) {
            assertFalse(ImagesConfig.isImageLocked(file, "cats"));
        }

        // A cancel, or another request's result, changes nothing.
        shadowOf(activity).receiveResult(intent, Activity.RESULT_CANCELED, null);
        // No event logged under this name shows that the cancel did not reach onPackAdded.
        assertNull(Screens.logged("pack_added_to_whatsapp"));

        // Registered just before the OK result, so the whitelist check answers yes from here on;
        // registering the consumer authority alone is enough because WhitelistCheck accepts either
        // app.
        Robolectric.setupContentProvider(WhitelistProvider.class, "com.whatsapp.provider.sticker_whitelist_check");
        shadowOf(activity).receiveResult(intent, Activity.RESULT_OK, null);
        assertTrue(Screens.logged("pack_added_to_whatsapp").contains("pack_category=free"));
        assertEquals("Набор добавлен", addButton(activity).getText().toString());
        addButton(activity).performClick();
        assertEquals("Этот набор уже добавлен в WhatsApp", Screens.alertMessage());
        // No second intent is started, because an already added pack is answered only with the
        // alert.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    @Test
    public void fullVersionServesEveryStickerAndNoWhatsAppIsTold() throws Exception {
        PackDisplayActivity activity = Screens.launch();
        // The flag is set directly, with no purchase flow, and the provider sees it at once
        // because it reads the flag on every query.
        ImagesConfig.setFullVersion(activity, "dogs_full_version");
        String authority = "ru.bravevan.advancestickers.stickercontentprovider";
        assertEquals(ImagesConfig.IMAGES_DOGS.length, readPack(activity.getContentResolver(), authority, "dogs").size());

        // checkActivities(true) makes Robolectric throw ActivityNotFoundException for an intent
        // with no matching activity, which drives the toast branch of addStickerPackToWhatsApp.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        addButton(activity).performClick();
        assertEquals("WhatsApp не установлен", ShadowToast.getTextOfLatestToast());
    }
}
