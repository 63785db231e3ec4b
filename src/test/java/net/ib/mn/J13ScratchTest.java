package net.ib.mn;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;

import com.exodus.myloveidol.R;

import net.ib.mn.activity.MainActivity;
import net.ib.mn.activity.StatsActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

@org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
public class J13ScratchTest extends AppTestBase {

    static void pause(long ms) {
        long end = System.currentTimeMillis() + ms;
        waitFor(() -> System.currentTimeMillis() > end);
    }

    static void snap(Activity a, String name) {
        try {
            android.view.View root = a.getWindow().getDecorView();
            root.measure(android.view.View.MeasureSpec.makeMeasureSpec(480, android.view.View.MeasureSpec.EXACTLY),
                    android.view.View.MeasureSpec.makeMeasureSpec(900, android.view.View.MeasureSpec.EXACTLY));
            root.layout(0, 0, 480, 900);
            android.graphics.Bitmap b = android.graphics.Bitmap.createBitmap(480, 900, android.graphics.Bitmap.Config.ARGB_8888);
            root.draw(new android.graphics.Canvas(b));
            try (java.io.FileOutputStream out = new java.io.FileOutputStream("/tmp/j13-" + name + ".png")) {
                b.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
            }
        } catch (Exception e) { e.printStackTrace(System.out); }
    }

    @Test
    public void explore() throws Exception {
        signIn("fan1@example.com", "fanpass1");
        MainActivity main = Robolectric.buildActivity(MainActivity.class, MainActivity.createIntent(
                org.robolectric.RuntimeEnvironment.getApplication(), false)).setup().get();
        pause(1500);
        System.out.println("=== TAB0\n" + screenText(main)); snap(main, "tab0");
        ViewPager pager = main.findViewById(R.id.main_pager);
        for (int t : new int[]{1, 3}) {
            try {
                pager.setCurrentItem(t);
                pause(1500);
                System.out.println("=== TAB" + t + "\n" + screenText(main)); snap(main, "tab" + t);
            } catch (Throwable e) {
                System.out.println("=== TAB" + t + " FAILED");
                e.printStackTrace(System.out);
            }
        }
        int[] rows = {R.id.stats_gaon_2017, R.id.stats_gaon_2016, R.id.stats_highest_votes, R.id.stats_donation,
                R.id.stats_top1, R.id.stats_top300};
        StatsActivity stats = Robolectric.buildActivity(StatsActivity.class).setup().get();
        System.out.println("=== STATS\n" + screenText(stats));
        for (int id : rows) {
            try {
                stats.findViewById(id).performClick();
                Intent next = shadowOf(stats).getNextStartedActivity();
                Activity a = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName())
                        .asSubclass(Activity.class), next).setup().get();
                pause(2000);
                System.out.println("=== " + a.getClass().getSimpleName() + "\n" + screenText(a)); snap(a, a.getClass().getSimpleName());
            } catch (Throwable e) {
                System.out.println("=== row " + id + " FAILED");
                e.printStackTrace(System.out);
            }
        }
    }
}
