/*
 * Checks that tapping a sticker without the lock mark shares it. The activity must start a chooser
 * wrapping an ACTION_SEND of a PNG whose content URI, read back through the app's content
 * resolver, gives the same bytes as the PNG file in the assets. It must also log the
 * free-selection analytics event. A second case checks that a tap still shares after a swipe has
 * scrolled the grid.
 */
package ru.bravevan.advancestickers;

import android.content.ContentResolver;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.GridView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;

import ru.bravevan.advancestickers.activity.PackDisplayActivity;
import ru.bravevan.advancestickers.model.ImagesConfig;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ShareStickerTest {

    @Test
    public void tappingAFreeStickerSharesItsPng() throws Exception {
        PackDisplayActivity activity = Screens.launch();
        // First position without the lock mark; indexing IMAGES_CATS with it assumes the grid
        // lists that array in order.
        int free = 0;
        while (Screens.locked(activity).contains(free)) {
            free++;
        }
        String name = ImagesConfig.IMAGES_CATS[free].replace(".webp", "");
        Screens.tapSticker(activity, free);

        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/png", send.getType());
        // The receiving app can open the URI only through this read grant.
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("ru.bravevan.advancestickers.provider", uri.getAuthority());

        ContentResolver resolver = activity.getContentResolver();
        assertEquals("image/png", resolver.getType(uri));
        try (InputStream in = resolver.openInputStream(uri)) {
            // Resolved against the working directory, so the test must run from the module root;
            // an entry x.webp is expected to match cats/png512/x.png.
            byte[] expected = Files.readAllBytes(Paths.get("src/main/assets/cats/png512/" + name + ".png"));
            assertArrayEquals(expected, in.readAllBytes());
        }
        String event = Screens.logged("free_sticker_selected");
        // The leading spaces keep each key whole, so " pack_id=cats" cannot match inside a longer
        // key name.
        assertTrue(event.contains(" pack_id=cats") && event.contains(" sticker_id=cats/" + name));
    }

    @Test
    public void aTapAfterAVerticalSwipeStillShares() {
        PackDisplayActivity activity = Screens.launch();
        GridView grid = Screens.grid(activity);
        // An upward swipe of 300 px scrolls the grid on, so the first rows may no longer be
        // visible.
        Screens.drag(activity, 100, 400, 100, 100);
        int free = grid.getFirstVisiblePosition();
        while (Screens.locked(activity).contains(free)) {
            free++;
        }
        // getChildAt counts only visible children, so the adapter position is shifted by the first
        // visible one: position 7 with 4 first visible is child 3.
        View cell = grid.getChildAt(free - grid.getFirstVisiblePosition());
        float x = cell.getLeft() + cell.getWidth() / 2f;
        float y = cell.getTop() + cell.getHeight() / 2f;
        // Same start and end point gives a tap at the cell's centre. It goes through touch
        // handling, unlike tapSticker, so the earlier swipe can affect it.
        Screens.drag(activity, x, y, x, y);
        assertNotNull(shadowOf(activity).getNextStartedActivity());
    }
}
