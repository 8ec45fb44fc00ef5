/*
 * Robolectric tests of moving between packs and of opening and closing the menu and settings
 * panels of PackDisplayActivity. Swipes are simulated by Screens.drag across the grid. After each
 * step the tests check the title, the grid's item count and the panels' visibility. Screens.idle
 * is called after each click whose effect a check depends on.
 */
package ru.bravevan.advancestickers;

import android.graphics.Typeface;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

import ru.bravevan.advancestickers.activity.PackDisplayActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ChangePackTest {

    private static String title(PackDisplayActivity activity) {
        return ((TextView) activity.findViewById(R.id.pack_viewer_title)).getText().toString();
    }

    /** A quick horizontal drag across the grid, from fromX to toX. */
    private static void swipe(PackDisplayActivity activity, float fromX, float toX) {
        // Both points use y=100, so the drag is purely horizontal; for example, 20 to 300 travels
        // 280 to the right.
        Screens.drag(activity, fromX, 100, toX, 100);
    }

    @Test
    public void swipesChangePackInOrderAndWrap() {
        PackDisplayActivity activity = Screens.launch();
        // A left-to-right drag moves forward one pack in the menu's order, here from the first
        // pack to the second, whose grid holds 19 stickers.
        swipe(activity, 20, 300);
        assertEquals("Собачки", title(activity));
        assertEquals(19, Screens.grid(activity).getAdapter().getCount());
        // The tap that ends the swipe selects no sticker: no chooser, no purchase dialog.
        assertNull(shadowOf(activity).getNextStartedActivity());
        // The drag that makes the swipe must not also count as a sticker tap.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        swipe(activity, 20, 300);
        // Two more forward swipes pass the third pack and wrap back to the first.
        swipe(activity, 20, 300);
        assertEquals("Котики", title(activity));
        // A right-to-left drag moves backward, and from the first pack it wraps to the last, which
        // has 25 stickers.
        swipe(activity, 300, 20);
        assertEquals("Фенеки", title(activity));
        assertEquals(25, Screens.grid(activity).getAdapter().getCount());
    }

    @Test
    public void menuListsPacksAndSettingsSwitchesAndCloses() {
        PackDisplayActivity activity = Screens.launch();
        View holder = activity.findViewById(R.id.pack_viewer_menu_holder);
        activity.findViewById(R.id.pack_viewer_btn_menu).performClick();
        Screens.idle();
        assertEquals(View.VISIBLE, holder.getVisibility());

        ListView list = activity.findViewById(R.id.menu_lst_items);
        List<String> rows = new ArrayList<>();
        // Each row is built through the adapter's getView, so the check sees MenuAdapter's labels
        // rather than the raw keys.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            rows.add(((TextView) list.getAdapter().getView(i, null, list)).getText().toString());
        }
        // The three pack rows come in pack order, with the settings row last.
        assertEquals(List.of("Котики", "Собачки", "Фенеки", "Настройки"), rows);

        // Clicking row 2, the third pack, both switches the pack and hides the menu.
        list.performItemClick(list, 2, 2);
        Screens.idle();
        assertEquals("Фенеки", title(activity));
        assertEquals(View.GONE, holder.getVisibility());

        activity.findViewById(R.id.pack_viewer_btn_menu).performClick();
        Screens.idle();
        // With the menu open, the back key closes the menu instead of the activity.
        activity.onBackPressed();
        Screens.idle();
        assertEquals(View.GONE, holder.getVisibility());
        assertFalse(activity.isFinishing());

        activity.findViewById(R.id.pack_viewer_btn_menu).performClick();
        Screens.idle();
        // menu_back closes the menu the same way the back key does.
        activity.findViewById(R.id.menu_back).performClick();
        Screens.idle();
        assertEquals(View.GONE, holder.getVisibility());

        // With no panel open, the back key finishes the activity.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void settingsShowsBoldHeadingsAndClosesByItsBackButton() {
        PackDisplayActivity activity = Screens.launch();
        activity.findViewById(R.id.pack_viewer_btn_menu).performClick();
        Screens.idle();
        ListView list = activity.findViewById(R.id.menu_lst_items);
        // Row 3 is the settings entry, which opens the settings panel instead of switching the
        // pack.
        list.performItemClick(list, 3, 3);
        Screens.idle();
        View settings = activity.findViewById(R.id.pack_viewer_settings);
        assertEquals(View.VISIBLE, settings.getVisibility());

        Spanned text = (Spanned) ((TextView) activity.findViewById(R.id.settings_hello)).getText();
        List<String> bold = new ArrayList<>();
        // Every style span on the text must be bold, and the bold parts, in the order getSpans
        // returns them, must be exactly the two headings.
        for (StyleSpan span : text.getSpans(0, text.length(), StyleSpan.class)) {
            assertEquals(Typeface.BOLD, span.getStyle());
            bold.add(text.subSequence(text.getSpanStart(span), text.getSpanEnd(span)).toString());
        }
        assertEquals(List.of("Полная версия", "Восстановление"), bold);

        activity.findViewById(R.id.settings_btn_back).performClick();
        Screens.idle();
        assertEquals(View.GONE, settings.getVisibility());

        // The back key while restoring hides the waiter and the screen.
        settings.setVisibility(View.VISIBLE);
        // Restore is started with the panel made visible directly, so it need not be reopened
        // through the menu.
        activity.findViewById(R.id.settings_btn_restore_purchases).performClick();
        activity.onBackPressed();
        assertEquals(View.GONE, activity.findViewById(R.id.settings_waiter).getVisibility());
        assertEquals(View.GONE, settings.getVisibility());
        // The back key is consumed by the settings panel, so the activity keeps running.
        assertFalse(activity.isFinishing());
    }
}
