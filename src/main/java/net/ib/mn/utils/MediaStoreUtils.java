package net.ib.mn.utils;

import android.app.Activity;
import android.content.Intent;
import android.provider.MediaStore;

/**
 * 미디어 스토어 관련 도우미.
 */
public class MediaStoreUtils {

    /**
     * Intent that lets the user pick one image from the media store. The caller checks that some
     * app resolves it and starts it for a result; the picked image's URI comes back as data.
     */
    public static Intent getPickImageIntent(Activity activity) {
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        intent.setType("image/*");
        return intent;
    }

    public static Intent createPickImage(Activity activity) {
        return getPickImageIntent(activity);
    }
}
