/*
 * Stand-in for Android-Image-Cropper (edmodo) 2.x's CropImage, partly under its obfuscated member
 * names (the cropper is not served here). The builder starts CropImageActivity for result 203; that
 * activity crops nothing and hands back the picked image (the given one, or the one picked from
 * the gallery).
 */
package com.theartofdev.edmodo.cropper;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

public final class CropImage {

    public static final int CROP_IMAGE_ACTIVITY_REQUEST_CODE = 203;
    public static final int CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE = 204;

    static final String EXTRA_SOURCE = "CROP_IMAGE_EXTRA_SOURCE";
    static final String EXTRA_RESULT_URI = "CROP_IMAGE_EXTRA_RESULT_URI";
    static final String EXTRA_RESULT_ERROR = "CROP_IMAGE_EXTRA_RESULT_ERROR";

    private CropImage() {
    }

    /** activity(Uri): crop the given image. */
    public static ActivityBuilder activity(Uri uri) {
        return new ActivityBuilder(uri);
    }

    /** activity(): pick an image from the gallery first. */
    public static ActivityBuilder a() {
        return new ActivityBuilder(null);
    }

    public static ActivityResult getActivityResult(Intent data) {
        if (data == null) {
            return null;
        }
        String uri = data.getStringExtra(EXTRA_RESULT_URI);
        Exception error = (Exception) data.getSerializableExtra(EXTRA_RESULT_ERROR);
        return new ActivityResult(uri == null ? null : Uri.parse(uri), error);
    }

    /** getActivityResult(Intent) */
    public static ActivityResult a(Intent data) {
        return getActivityResult(data);
    }

    public static final class ActivityBuilder {

        private final Uri source;
        private int aspectRatioX;
        private int aspectRatioY;
        private boolean fixAspectRatio;
        private float initialCropWindowPaddingRatio = 0.1f;
        private boolean option1 = true;
        private boolean option2 = true;
        private boolean option3 = true;

        ActivityBuilder(Uri source) {
            this.source = source;
        }

        /** a boolean crop option */
        public ActivityBuilder a(boolean value) {
            option1 = value;
            return this;
        }

        /** a boolean crop option */
        public ActivityBuilder b(boolean value) {
            option2 = value;
            return this;
        }

        /** a boolean crop option */
        public ActivityBuilder c(boolean value) {
            option3 = value;
            return this;
        }

        /** setInitialCropWindowPaddingRatio(float) */
        public ActivityBuilder a(float ratio) {
            initialCropWindowPaddingRatio = ratio;
            return this;
        }

        /** setAspectRatio(int, int) */
        public ActivityBuilder a(int x, int y) {
            aspectRatioX = x;
            aspectRatioY = y;
            fixAspectRatio = true;
            return this;
        }

        /** start(Activity) */
        public void a(Activity activity) {
            Intent intent = new Intent(activity, CropImageActivity.class);
            if (source != null) {
                intent.putExtra(EXTRA_SOURCE, source.toString());
            }
            activity.startActivityForResult(intent, CROP_IMAGE_ACTIVITY_REQUEST_CODE);
        }
    }

    public static final class ActivityResult {

        private final Uri uri;
        private final Exception error;

        ActivityResult(Uri uri, Exception error) {
            this.uri = uri;
            this.error = error;
        }

        /** getUri() */
        public Uri b() {
            return uri;
        }

        /** getError() */
        public Exception c() {
            return error;
        }
    }
}
