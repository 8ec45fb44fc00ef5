/*
 * Checks the pack screen at start. The default launch shows the cats pack with 30 stickers, 18 of
 * them locked, and the expected titles for the pack and the add button. A second launch must lock
 * the same positions. Launching with a pack id opens that pack instead.
 */
package ru.bravevan.advancestickers;

import android.content.Context;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Set;

import ru.bravevan.advancestickers.activity.PackDisplayActivity;
import ru.bravevan.advancestickers.model.ImagesConfig;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void startShowsCatsWithTheSameLockedStickersEachTime() {
        PackDisplayActivity first = Screens.launch();
        assertEquals("Котики", ((TextView) first.findViewById(R.id.pack_viewer_title)).getText().toString());
        assertEquals(30, Screens.grid(first).getAdapter().getCount());
        Set<Integer> locked = Screens.locked(first);
        assertEquals(18, locked.size());
        assertEquals("Добавить в WhatsApp",
                ((TextView) first.findViewById(R.id.pack_display_btn_send_to_whatsapp)).getText().toString());

        PackDisplayActivity second = Screens.launch();
        // A second, separate activity must lock exactly the same positions, so the locked set
        // cannot be drawn at random per launch.
        assertEquals(locked, Screens.locked(second));
    }

    @Test
    public void launchIntentOpensTheGivenPack() {
        Context context = RuntimeEnvironment.getApplication();
        // The intent built for "cats_2" must make the activity show that pack rather than the
        // default cats pack.
        PackDisplayActivity activity = Screens.launch(PackDisplayActivity.getLaunchIntent(context, "cats_2"));
        assertEquals("Котики 2", ((TextView) activity.findViewById(R.id.pack_viewer_title)).getText().toString());
        // cats_2 is outside PACKS: it has no locked list, so every sticker is locked.
        assertEquals(ImagesConfig.IMAGES_CATS_2.length, Screens.locked(activity).size());
    }
}
