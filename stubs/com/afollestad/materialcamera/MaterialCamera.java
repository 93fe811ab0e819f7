/*
 * Stand-in for the MaterialCamera library: builds the intent of CaptureActivity, which has the
 * device's camera app record a video and hands the recording back as a file uri. Retrying,
 * confirming before the video is handed back and the screen orientation are left to that camera
 * app, so autoSubmit, allowRetry and showPortraitWarning change nothing.
 */
package com.afollestad.materialcamera;

import android.app.Activity;
import android.content.Intent;
import android.provider.MediaStore;

public class MaterialCamera {

    private final Activity activity;
    private int qualityProfile = 1;

    public MaterialCamera(Activity activity) {
        this.activity = activity;
    }

    /**
     * The camera app's video quality: 0 low, 1 high.
     */
    public MaterialCamera qualityProfile(int qualityProfile) {
        this.qualityProfile = qualityProfile;
        return this;
    }

    public MaterialCamera autoSubmit(boolean autoSubmit) {
        return this;
    }

    public MaterialCamera allowRetry(boolean allowRetry) {
        return this;
    }

    public MaterialCamera showPortraitWarning(boolean showPortraitWarning) {
        return this;
    }

    public Intent getIntent() {
        return new Intent(activity, CaptureActivity.class).putExtra(MediaStore.EXTRA_VIDEO_QUALITY, qualityProfile);
    }
}
