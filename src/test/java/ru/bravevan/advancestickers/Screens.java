/*
 * Test helpers that drive PackDisplayActivity under Robolectric the way a user would. They launch
 * it, let the main looper run, and read the sticker grid's lock marks. They also touch or tap the
 * grid and read back the latest alert message and the analytics lines that were logged. Each
 * action ends with idle(), so callers can assert on the screen as soon as it returns. The grid is
 * looked up by its id on each call rather than held.
 */
package ru.bravevan.advancestickers;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ListAdapter;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;

import ru.bravevan.advancestickers.activity.PackDisplayActivity;

import static org.robolectric.Shadows.shadowOf;

/** What the tests do with the pack screen, as a user sees it. */
final class Screens {

    static PackDisplayActivity launch() {
        return launch(new Intent(RuntimeEnvironment.getApplication(), PackDisplayActivity.class));
    }

    static PackDisplayActivity launch(Intent intent) {
        // setup() takes the activity through create, start and resume before idle() runs what it
        // posted on the way, so a test sees the settled screen.
        PackDisplayActivity activity = Robolectric.buildActivity(PackDisplayActivity.class, intent).setup().get();
        idle();
        return activity;
    }

    /** Runs what is posted, animations included. */
    static void idle() {
        // Moves the main looper's clock forward one second and runs every task due within it. Work
        // posted further ahead stays queued.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    static GridView grid(PackDisplayActivity activity) {
        return activity.findViewById(R.id.pack_display_grid);
    }

    /** Positions of the grid's stickers that show the lock mark. */
    static java.util.Set<Integer> locked(PackDisplayActivity activity) {
        GridView grid = grid(activity);
        ListAdapter adapter = grid.getAdapter();
        java.util.Set<Integer> result = new java.util.TreeSet<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            // A fresh cell per position, with no view to recycle, reflects the adapter's state
            // even for stickers scrolled out of sight, not just the grid's visible children.
            View cell = adapter.getView(i, null, grid);
            if (cell.findViewById(R.id.sticker_lock).getVisibility() == View.VISIBLE) {
                result.add(i);
            }
        }
        return result;
    }

    /** A quick drag across the grid from one point to another; the same point makes a tap. */
    static void drag(PackDisplayActivity activity, float fromX, float fromY, float toX, float toY) {
        GridView grid = grid(activity);
        long down = SystemClock.uptimeMillis();
        // All three events share the down time and come 20 ms apart. The move lands on the
        // midpoint, e.g. (100,400) to (100,100) passes (100,250).
        grid.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, fromX, fromY, 0));
        grid.dispatchTouchEvent(MotionEvent.obtain(down, down + 20, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, (fromY + toY) / 2, 0));
        grid.dispatchTouchEvent(MotionEvent.obtain(down, down + 40, MotionEvent.ACTION_UP, toX, toY, 0));
        idle();
    }

    static void tapSticker(PackDisplayActivity activity, int position) {
        GridView grid = grid(activity);
        // Calls the item click listener directly with the position as both position and id,
        // skipping touch handling; the view passed is the grid, not the cell.
        grid.performItemClick(grid, position, position);
        idle();
    }

    static String alertMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Null when no alert dialog has been shown, otherwise the message of the most recent one.
        return dialog == null ? null : shadowOf(dialog).getMessage().toString();
    }

    /** The logged analytics event with its parameters, or null where it was not logged. */
    static String logged(String event) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FirebaseAnalytics")) {
            // Lines read "event key=value ...", so only an exact name or the name followed by a
            // space matches; free_sticker_selected_x would not match free_sticker_selected. The
            // first match found is returned.
            if (item.msg.equals(event) || item.msg.startsWith(event + " ")) {
                return item.msg;
            }
        }
        return null;
    }
}
