package net.ib.mn.activity;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.FileOutputStream;

import net.ib.mn.AppTestBase;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class J16ScratchTest extends AppTestBase {
    static void shot(Activity a, String name) throws Exception {
        View root = a.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        Bitmap b = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(b));
        try (FileOutputStream out = new FileOutputStream("/tmp/J16/" + name + ".png")) {
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    @Test
    public void shots() throws Exception {
        signUpFresh("Shot");
        android.content.Context app = RuntimeEnvironment.getApplication();
        IdolQuizMainActivity m = Robolectric.buildActivity(IdolQuizMainActivity.class, IdolQuizMainActivity.newIntent(app)).setup().get();
        waitFor(() -> !m.idolList.isEmpty());
        shot(m, "main");
        IdolQuizSolveActivity s = Robolectric.buildActivity(IdolQuizSolveActivity.class, IdolQuizSolveActivity.createIntent(app, 0, 3, 1, 0, 5)).setup().get();
        waitFor(() -> s.findViewById(com.exodus.myloveidol.R.id.quizChoiceWrapper).getVisibility() == View.VISIBLE);
        shot(s, "solve");
        s.findViewById(com.exodus.myloveidol.R.id.quizChoice4).performClick();
        shot(s, "solve2");
        IdolQuizWriteActivity w = Robolectric.buildActivity(IdolQuizWriteActivity.class, IdolQuizWriteActivity.createIntent(app)).setup().get();
        shot(w, "write");
        IdolQuizInfoActivity i = Robolectric.buildActivity(IdolQuizInfoActivity.class, IdolQuizInfoActivity.newIntent(app)).setup().get();
        waitFor(() -> false == false);
        Thread.sleep(500); waitFor(() -> true);
        shot(i, "info");
        IdolQuizRankingActivity r = Robolectric.buildActivity(IdolQuizRankingActivity.class, IdolQuizRankingActivity.createIntent(app)).setup().get();
        r.findViewById(com.exodus.myloveidol.R.id.tabbtn_alltime).performClick();
        Thread.sleep(500); waitFor(() -> true);
        shot(r, "ranking");
    }
}
