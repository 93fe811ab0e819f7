/*
 * Stand-in for the uCrop library: builds the intent of CropActivity, which shows the source image
 * with a crop frame of the asked aspect ratio, writes the framed part (no larger than the asked
 * size) as a JPEG to the output uri, and returns that uri for getOutput to read.
 */
package com.yalantis.ucrop;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

public class UCrop {

    static final String EXTRA_INPUT_URI = "ucrop.input";
    static final String EXTRA_OUTPUT_URI = "ucrop.output";
    static final String EXTRA_ASPECT_RATIO_X = "ucrop.aspectX";
    static final String EXTRA_ASPECT_RATIO_Y = "ucrop.aspectY";
    static final String EXTRA_MAX_SIZE_X = "ucrop.maxWidth";
    static final String EXTRA_MAX_SIZE_Y = "ucrop.maxHeight";

    private final Bundle extras = new Bundle();

    private UCrop(Uri source, Uri destination) {
        extras.putParcelable(EXTRA_INPUT_URI, source);
        extras.putParcelable(EXTRA_OUTPUT_URI, destination);
    }

    public static UCrop of(Uri source, Uri destination) {
        return new UCrop(source, destination);
    }

    public UCrop withOptions(Options options) {
        extras.putAll(options.extras);
        return this;
    }

    public UCrop withAspectRatio(float x, float y) {
        extras.putFloat(EXTRA_ASPECT_RATIO_X, x);
        extras.putFloat(EXTRA_ASPECT_RATIO_Y, y);
        return this;
    }

    public UCrop withMaxResultSize(int width, int height) {
        extras.putInt(EXTRA_MAX_SIZE_X, width);
        extras.putInt(EXTRA_MAX_SIZE_Y, height);
        return this;
    }

    public Intent getIntent(Context context) {
        return new Intent(context, CropActivity.class).putExtras(extras);
    }

    public static Uri getOutput(Intent result) {
        return result.getParcelableExtra(EXTRA_OUTPUT_URI);
    }

    /**
     * Colours of the crop screen.
     */
    public static class Options {

        static final String EXTRA_TOOLBAR_COLOR = "ucrop.toolbarColor";
        static final String EXTRA_TOOLBAR_WIDGET_COLOR = "ucrop.toolbarWidgetColor";
        static final String EXTRA_STATUS_BAR_COLOR = "ucrop.statusBarColor";
        static final String EXTRA_ACTIVE_WIDGET_COLOR = "ucrop.activeWidgetColor";

        private final Bundle extras = new Bundle();

        public void setToolbarColor(int color) {
            extras.putInt(EXTRA_TOOLBAR_COLOR, color);
        }

        public void setToolbarWidgetColor(int color) {
            extras.putInt(EXTRA_TOOLBAR_WIDGET_COLOR, color);
        }

        public void setStatusBarColor(int color) {
            extras.putInt(EXTRA_STATUS_BAR_COLOR, color);
        }

        public void setActiveWidgetColor(int color) {
            extras.putInt(EXTRA_ACTIVE_WIDGET_COLOR, color);
        }
    }
}
