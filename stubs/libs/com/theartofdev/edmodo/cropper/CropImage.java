// Stand-in for the image cropper (com.theartofdev.edmodo:android-image-cropper), which no registry here
// serves. Only the members the app calls. Picking an image is a plain ACTION_GET_CONTENT for images (no camera);
// a crop has no screen to choose a frame on, so it delivers the whole image as cropped.
package com.theartofdev.edmodo.cropper;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import androidx.fragment.app.Fragment;

public final class CropImage {

    public static final int CROP_IMAGE_ACTIVITY_REQUEST_CODE = 200;

    private CropImage() {
    }

    public static Intent getPickImageChooserIntent(Context context, CharSequence title, boolean includeDocuments,
                                                   boolean includeCamera) {
        return new Intent(Intent.ACTION_GET_CONTENT).setType("image/*");
    }

    public static Uri getPickImageResultUri(Context context, Intent data) {
        return data != null ? data.getData() : null;
    }

    public static ActivityBuilder activity(Uri uri) {
        return new ActivityBuilder(uri);
    }

    public static ActivityResult getActivityResult(Intent data) {
        // Reads the intent's data Uri, where the library reads a parcelable result from an extra.
        return data != null ? new ActivityResult(data.getData()) : null;
    }

    public static final class ActivityBuilder {

        private final Uri uri;

        private ActivityBuilder(Uri uri) {
            this.uri = uri;
        }

        public void start(Context context, Fragment fragment) {
            // Answers through onActivityResult before start returns, where the library launches
            // its crop activity.
            fragment.onActivityResult(CROP_IMAGE_ACTIVITY_REQUEST_CODE, Activity.RESULT_OK, new Intent().setData(uri));
        }
    }

    public static final class ActivityResult {

        private final Uri uri;

        private ActivityResult(Uri uri) {
            this.uri = uri;
        }

        public Uri getUri() {
            return uri;
        }
    }
}
