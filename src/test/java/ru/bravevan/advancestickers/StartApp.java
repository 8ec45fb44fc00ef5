/*
 * Boots the app from the activity the manifest marks as launcher and lays its whole window out at
 * a fixed 480×800 px. It renders the window to a PNG under target and prints the title, the grid
 * size and the add button's text. Nothing is asserted, so it fails only when a step throws. A
 * missing id or a view of another type would make the lookups or casts below throw.
 */
package ru.bravevan.advancestickers;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as Android would: the launcher activity from the manifest, created and resumed.
 * Run by name (mvn test -Dtest=StartApp); prints what the screen shows and saves a screenshot.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    @SuppressWarnings("unchecked")
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Resolved from the manifest's launcher intent filter, so this follows whichever activity
        // is marked there; the unchecked cast below is why the warning is suppressed.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<? extends Activity> launcher =
                (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        // Runs what is already due on the main looper without moving its clock, unlike
        // Screens.idle().
        shadowOf(Looper.getMainLooper()).idle();

        View screen = activity.getWindow().getDecorView();
        // EXACTLY specs force 480×800 whatever the emulated display is, and layout places the
        // views in those bounds before drawing.
        screen.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        screen.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        // Drawing real pixels into the bitmap relies on the NATIVE graphics mode set on the class.
        screen.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/start-screen.png")) {
            // PNG is lossless, so the quality value 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        System.out.println("Title: " + ((TextView) activity.findViewById(R.id.pack_viewer_title)).getText());
        System.out.println("Stickers in the grid: "
                + ((GridView) activity.findViewById(R.id.pack_display_grid)).getAdapter().getCount());
        System.out.println("Add button: "
                + ((Button) activity.findViewById(R.id.pack_display_btn_send_to_whatsapp)).getText());
        System.out.println("Screenshot: target/start-screen.png");
    }
}
