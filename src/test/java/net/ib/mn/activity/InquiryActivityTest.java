/*
 * Walks the inquiry screen, opened from settings, across its three pager pages: the FAQ list, the
 * send form and the user's own inquiries. page moves the pager and returns the view of the visible
 * fragment, so each page is read only after it becomes current. The test checks that an empty
 * submit is refused on the form itself, that a filled one is sent and confirmed, and that the sent
 * text then heads the first row of the own-inquiries list with its body collapsed.
 */
package net.ib.mn.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.exodus.myloveidol.R;

import net.ib.mn.AppTestBase;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

public class InquiryActivityTest extends AppTestBase {

    private static View page(InquiryActivity screen, int position) {
        ViewPager pager = screen.findViewById(R.id.pager);
        pager.setCurrentItem(position);
        // The condition always holds; the call is there only for the pass through waitFor before
        // the fragment lookup.
        waitFor(() -> true);
        return screen.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f.getUserVisibleHint() && f.getView() != null).findFirst().get().getView();
    }

    @Test
    public void faqsShowAndAnInquirySentShowsAmongMine() {
        signIn("fan2@example.com", "fanpass2");
        SettingActivity setting = Robolectric.buildActivity(SettingActivity.class).setup().get();
        setting.findViewById(R.id.setting_inquiry).performClick();
        Intent intent = shadowOf(setting).getNextStartedActivity();
        InquiryActivity screen = Robolectric.buildActivity(InquiryActivity.class, intent).setup().get();

        ListView faqs = page(screen, 0).findViewById(android.R.id.list);
        // Two FAQ rows are expected from the backend.
        waitFor(() -> faqs.getChildCount() == 2);
        assertTrue(screenText(screen).contains("How do I get hearts?"));

        View form = page(screen, 1);
        EditText input = form.findViewById(R.id.input);
        form.findViewById(R.id.btn_submit).performClick();
        // the code's own check refuses an empty inquiry and sends nothing
        assertEquals(screen.getString(R.string.required_field), input.getError().toString());
        waitFor(() -> true);
        // No dialog is shown at all: the field error is the whole refusal.
        assertNull(ShadowDialog.getLatestDialog());

        // nanoTime makes the text unique, so the match below finds this run's inquiry and not one
        // sent earlier.
        String text = "Where is my coupon? " + System.nanoTime();
        input.setText(text);
        form.findViewById(R.id.btn_submit).performClick();
        // The form clears its field once the send succeeds.
        waitFor(() -> input.getText().length() == 0);
        assertEquals(screen.getString(R.string.registered),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());

        ListView mine = page(screen, 2).findViewById(android.R.id.list);
        waitFor(() -> mine.getChildCount() > 0
                && text.equals(((TextView) mine.getChildAt(0).findViewById(R.id.content)).getText().toString().split("\n")[0]));
        View row = mine.getChildAt(0);
        // The answer body starts hidden.
        assertEquals(View.GONE, row.findViewById(R.id.content_wrapper).getVisibility());
        assertTrue(((TextView) row.findViewById(R.id.title)).getText().toString().startsWith("Asked at "));
    }
}
