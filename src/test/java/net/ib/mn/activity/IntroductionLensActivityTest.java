/*
 * Covers two screens that open from a button. The introduction, opened from settings, shows a
 * message loaded from the backend and finishes with RESULT_OK when closed. The lens page, opened
 * from a community, loads a page for the idol into its WebView. Each test builds the recorded
 * intent into an activity by hand, because Robolectric records starts without running them.
 */
package net.ib.mn.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.exodus.myloveidol.R;

import net.ib.mn.AppTestBase;
import net.ib.mn.model.IdolModel;

import org.junit.Test;
import org.robolectric.Robolectric;

public class IntroductionLensActivityTest extends AppTestBase {

    @Test
    public void introductionShowsTheServersMessageAndClosesWithOk() {
        signIn("fan1@example.com", "fanpass1");
        SettingActivity setting = Robolectric.buildActivity(SettingActivity.class).setup().get();
        setting.findViewById(R.id.setting_introduction).performClick();
        Intent intent = shadowOf(setting).getNextStartedActivity();
        IntroductionActivity intro = Robolectric.buildActivity(IntroductionActivity.class, intent).setup().get();
        TextView message = intro.findViewById(R.id.message);
        waitFor(() -> message.getText().length() > 0);
        assertTrue(message.getText().toString(),
                message.getText().toString().matches("[0-9,]+ fans are voting for their idols\\."));
        // the player stand-in reports that no player service is here; the screen stays until closed
        assertTrue(intro.getSupportFragmentManager().findFragmentById(R.id.playerView).isAdded());
        assertTrue(!intro.isFinishing());

        intro.findViewById(R.id.btnClose).performClick();
        assertTrue(intro.isFinishing());
        // Closing finishes the activity with RESULT_OK.
        assertEquals(Activity.RESULT_OK, shadowOf(intro).getResultCode());
    }

    @Test
    public void lensButtonOfTheCommunityShowsTheIdolsLensPage() {
        // getMost gives fan1's chosen idol, whose community is opened.
        IdolModel idol = signIn("fan1@example.com", "fanpass1").getMost();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The main activity serves only as the context for createIntent.
        CommunityActivity community = Robolectric.buildActivity(CommunityActivity.class,
                CommunityActivity.createIntent(main, idol)).setup().get();
        View lens = community.findViewById(R.id.btn_lens);
        assertEquals(View.VISIBLE, lens.getVisibility());
        lens.performClick();

        Intent intent = shadowOf(community).getNextStartedActivity();
        LensActivity screen = Robolectric.buildActivity(LensActivity.class, intent).setup().get();
        WebView web = screen.findViewById(R.id.webview);
        assertEquals("http://127.0.0.1:" + api.port() + "/lens/1", shadowOf(web).getLastLoadedUrl());
    }
}
