/*
 * Runs the launcher screen under Robolectric, waits until it starts another activity, builds that
 * activity from the same intent, and prints its text and renders it to a PNG; the server addresses
 * are printed first, and waitFor and screenText are inherited helpers.
 */
package net.ib.mn;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import java.io.FileOutputStream;

import net.ib.mn.activity.StartupActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

/**
 * The README's start command: starts the stand-in servers, opens the launcher screen under Robolectric, follows it to the
 * screen it opens, prints what that screen shows and writes a picture of it to target/app-start.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart extends AppTestBase {

    @Test
    public void start() throws Exception {
        System.out.println("API stand-in server: " + net.ib.mn.remote.ApiPaths.API_BASE_URL);
        System.out.println("Talk stand-in server: " + net.ib.mn.remote.ApiPaths.HOST);
        ActivityController<StartupActivity> controller = Robolectric.buildActivity(StartupActivity.class).setup();
        StartupActivity activity = controller.get();
        // The hand-off may not happen during setup, so this waits until an intent is recorded;
        // peek leaves it queued for getNextStartedActivity below.
        waitFor(() -> Shadows.shadowOf(activity).peekNextStartedActivity() != null);
        Intent next = Shadows.shadowOf(activity).getNextStartedActivity();
        System.out.println("== StartupActivity opens " + next.getComponent().getClassName());
        // The class named in the intent is loaded by reflection, so whichever activity it targets
        // is built with the intent's extras.
        Activity shown = Robolectric.buildActivity(
                Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
        // Idling the main looper runs posted work before the screen text is read.
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("== " + shown.getClass().getSimpleName() + " shows:");
        System.out.println(screenText(shown));
        View root = shown.getWindow().getDecorView();
        // Exact 480x800 specs give the decor view a fixed size so its layout matches the bitmap.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The target directory must already exist, or the stream throws.
        try (FileOutputStream out = new FileOutputStream("target/app-start.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
