/*
 * Robolectric tests of buying, restoring and resetting a pack's full version through TestStore.
 * One test calls TestStore.reset(true) to run with paid purchases, and the @After hook resets the
 * store to false so that this does not carry into the next test. Each test taps a locked sticker
 * or a settings button and calls Screens.idle. It then checks the alerts, ImagesConfig's
 * full-version flag, the grid's lock marks and whether the grid adapter was replaced.
 */
package ru.bravevan.advancestickers;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ListAdapter;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

import ru.bravevan.advancestickers.activity.PackDisplayActivity;
import ru.bravevan.advancestickers.iab_utils.TestStore;
import ru.bravevan.advancestickers.model.ImagesConfig;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PurchaseTest {

    @After
    public void unpaid() {
        TestStore.reset(false);
    }

    private static AlertDialog tapLocked(PackDisplayActivity activity) {
        // Taps the first locked position that Screens.locked reports and returns the dialog that
        // the tap opened.
        Screens.tapSticker(activity, Screens.locked(activity).iterator().next());
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static void restore(PackDisplayActivity activity) {
        activity.findViewById(R.id.pack_viewer_btn_menu).performClick();
        // The menu is opened first; the restore answer arrives only after a later Screens.idle.
        Screens.idle();
        activity.findViewById(R.id.settings_btn_restore_purchases).performClick();
    }

    /** Every alert shown since the test started, oldest first. */
    private static List<String> alerts() {
        List<String> result = new ArrayList<>();
        // getShownDialogs keeps every dialog, not only the latest, so several alerts from one
        // action can be checked in order.
        for (android.app.Dialog dialog : ShadowAlertDialog.getShownDialogs()) {
            result.add(shadowOf((AlertDialog) dialog).getMessage().toString());
        }
        return result;
    }

    @Test
    public void unpaidPurchaseFailsAndThePackStaysLocked() {
        PackDisplayActivity activity = Screens.launch();
        AlertDialog dialog = tapLocked(activity);
        // Tapping a locked sticker is logged before any purchase starts.
        assertNotNull(Screens.logged("locked_sticker_selected"));
        assertEquals("Этот стикер есть только в полной версии набора «котики». Цена полной версии: 149,00 руб.",
                shadowOf(dialog).getMessage().toString());
        assertEquals("Позже", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());

        // With the store unpaid, the purchase fails: the flag stays off, the 18 lock marks remain
        // and the store waiter is hidden again.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Screens.idle();
        assertTrue(Screens.alertMessage().startsWith("Покупка не удалась: "));
        assertFalse(ImagesConfig.isFullVersion(activity, "cats"));
        assertEquals(18, Screens.locked(activity).size());
        assertEquals(View.GONE, activity.findViewById(R.id.store_waiter).getVisibility());
    }

    @Test
    public void packWithoutDetailsShowsPriceUnknownWithOkAlone() {
        Context context = RuntimeEnvironment.getApplication();
        // The pack launched as cats_2 has no store details, so the dialog offers only a neutral OK
        // and hides the buy button.
        AlertDialog dialog = tapLocked(Screens.launch(PackDisplayActivity.getLaunchIntent(context, "cats_2")));
        assertTrue(shadowOf(dialog).getMessage().toString().endsWith("Цена полной версии: неизвестна"));
        assertEquals("OK", dialog.getButton(DialogInterface.BUTTON_NEUTRAL).getText().toString());
        assertEquals(View.GONE, dialog.getButton(DialogInterface.BUTTON_POSITIVE).getVisibility());
    }

    @Test
    public void restoreSetsFlagsAndReportsDoneOrAlreadyRequested() {
        PackDisplayActivity activity = Screens.launch();
        // The dogs flag is set with no owned purchase behind it.
        ImagesConfig.setFullVersion(activity, "dogs_full_version");
        View waiter = activity.findViewById(R.id.settings_waiter);

        restore(activity);
        // The waiter shows while the restore query is pending, before Screens.idle runs it.
        assertEquals(View.VISIBLE, waiter.getVisibility());
        Screens.idle();
        assertEquals("Покупки восстановлены", Screens.alertMessage());
        assertEquals(View.GONE, waiter.getVisibility());
        // Restore sets the flags from what the store owns, so the dogs flag, with no purchase
        // behind it, is cleared.
        assertFalse(ImagesConfig.isFullVersion(activity, "dogs"));

        // A second tap while the first query runs.
        activity.findViewById(R.id.settings_btn_restore_purchases).performClick();
        // The second click is refused with an alert, and the waiter stays hidden.
        activity.findViewById(R.id.settings_btn_restore_purchases).performClick();
        assertEquals("Покупки уже запрошены, попробуйте позже", Screens.alertMessage());
        assertEquals(View.GONE, waiter.getVisibility());

        // The store's broadcast runs the query again.
        Screens.idle();
        // The flag is set again first, so if it is cleared, that can only be the work of the query
        // the broadcast starts.
        ImagesConfig.setFullVersion(activity, "dogs_full_version");
        activity.sendBroadcast(new Intent("com.android.vending.billing.PURCHASES_UPDATED"));
        Screens.idle();
        assertFalse(ImagesConfig.isFullVersion(activity, "dogs"));
    }

    @Test
    public void resetWithNothingOwnedSaysSoForEachSku() {
        PackDisplayActivity activity = Screens.launch();
        // With nothing owned, the reset raises one alert per product id, in the order cats, dogs,
        // fennecs.
        activity.onResetPurchasesPressed();
        Screens.idle();
        assertEquals(List.of("no purchase for sku cats_full_version", "no purchase for sku dogs_full_version",
                "no purchase for sku fennecs_full_version"), alerts());
    }

    @Test
    public void paidPurchaseUnlocksRestoreRefreshesAndResetLocksAgain() {
        // Paid mode, so the purchase below succeeds and the store then owns it.
        TestStore.reset(true);
        PackDisplayActivity activity = Screens.launch();
        int formerlyLocked = Screens.locked(activity).iterator().next();
        tapLocked(activity).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Screens.idle();
        assertEquals("Спасибо! Все стикеры набора открыты", Screens.alertMessage());
        assertTrue(ImagesConfig.isFullVersion(activity, "cats"));
        assertTrue(Screens.locked(activity).isEmpty());
        assertNotNull(Screens.logged("pack_purchased"));
        // The formerly locked sticker now opens a share chooser instead of the purchase dialog.
        Screens.tapSticker(activity, formerlyLocked);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());

        // The flag is lost; restoring the owned purchase brings it back and refreshes the grid.
        ImagesConfig.resetFullVersion(activity, "cats_full_version");
        // The adapter is kept so the check below can tell that restore built a new grid adapter
        // instead of updating the old one.
        ListAdapter before = Screens.grid(activity).getAdapter();
        restore(activity);
        Screens.idle();
        assertTrue(ImagesConfig.isFullVersion(activity, "cats"));
        assertNotSame(before, Screens.grid(activity).getAdapter());
        assertTrue(Screens.locked(activity).isEmpty());

        before = Screens.grid(activity).getAdapter();
        // Reset drops the owned purchase, clears the flag and rebuilds the grid with its 18 lock
        // marks back.
        activity.onResetPurchasesPressed();
        Screens.idle();
        assertEquals("Покупка сброшена : cats_full_version", Screens.alertMessage());
        assertFalse(ImagesConfig.isFullVersion(activity, "cats"));
        assertNotSame(before, Screens.grid(activity).getAdapter());
        assertEquals(18, Screens.locked(activity).size());
    }
}
