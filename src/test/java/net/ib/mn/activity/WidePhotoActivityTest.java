/*
 * Follows an article's photo from the community list to the wide photo screen and saves it. The
 * test finds the seeded article by its exact text and taps its photo. It builds the wide screen
 * from the started intent, then presses download with mounted storage and write permission in
 * place. It expects the saved toast and more files in the download folder than before.
 */
package net.ib.mn.activity;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.widget.ListView;

import com.exodus.myloveidol.R;

import java.io.File;

import net.ib.mn.AppTestBase;
import net.ib.mn.model.ArticleModel;
import net.ib.mn.utils.Const;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class WidePhotoActivityTest extends AppTestBase {

    @Test
    public void theArticlesPhotoOpensWideAndIsSaved() {
        signIn("fan2@example.com", "fanpass2");
        CommunityActivity community = CommunityActivityTest.open(CommunityActivityTest.idol(1));
        ListView list = CommunityActivityTest.list(community);
        // Stays -1 if the article is not listed. When several rows match, the last one wins.
        int position = -1;
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof ArticleModel && "Hana's new single is out today!".equals(((ArticleModel) item).getContent())) {
                position = i;
            }
        }
        row(list, position).findViewById(R.id.attach_photo).performClick();
        // The screen places its date label on every layout pass, which asks for the next one: frames run as the clock moves
        org.robolectric.shadows.ShadowChoreographer.setPaused(true);
        // Frames are paused before the screen is built, so its repeated layout passes do not keep
        // running while the test waits.
        WidePhotoActivity wide = Robolectric.buildActivity(WidePhotoActivity.class, nextStarted(community)).setup().get();

        // Storage state and write permission are set before the click, so the save has somewhere
        // to write.
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // listFiles returns null when the folder does not exist yet, and that counts as zero
        // files.
        File[] before = new File(Const.DOWNLOAD_PATH).listFiles();
        wide.findViewById(R.id.btn_download).performClick();
        waitFor(() -> wide.getString(R.string.msg_save_ok).equals(ShadowToast.getTextOfLatestToast()));
        File[] after = new File(Const.DOWNLOAD_PATH).listFiles();
        assertTrue((before == null ? 0 : before.length) < after.length);
    }
}
