package com.dalmeria.inevent.helper;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;

import com.dalmeria.inevent.R;

public class ColorUtil {

    /**
     * @param resourceId the color resource to generate the best contrast to.
     * @return color with contrast
     */
    public static int getBestContrastForResourceColor(Context context, int resourceId) {
        int color = ContextCompat.getColor(context, resourceId);
        return getBestContrastForColor(context, color);
    }

    /**
     * Uses the channel-average test, while getBestContrastForColor uses the luminance test, so the
     * two can disagree for the same colour.
     */
    public static boolean colorResourceIsBright(Context context, int resourceId) {
        int color = ContextCompat.getColor(context, resourceId);
        return colorIsBright(color);
    }


    /**
     * @param color the color to generate the best contrast to.
     * @return color with contrast
     */
    public static int getBestContrastForColor(Context context, int color) {

        //Check the brightness
        if (colorIsBright2(color)) {
            //Return a dark color for bright input color
            return ContextCompat.getColor(context, R.color.text);
        } else {
            //Return a bright color for dark input color
            return ContextCompat.getColor(context, R.color.white);
        }
    }

    private static boolean colorIsBright(int color) {
        // Channels are averaged and normalised to the 0–1 scale before comparing with the 0.6125
        // threshold.
        float bright = ((float) Color.red(color) + Color.green(color) + Color.blue(color)) / 3.0f / 255.0f;

        return bright >= 0.6125f;
    }

    private static boolean colorIsBright2(int backgroundColor ) {

        // This is weighted luminance normalised to 0–1. Pure red gives darkness 1 − 0.299 = 0.701,
        // so it counts as dark and gets white text.
        double darkness = 1-(0.299*Color.red(backgroundColor) + 0.587*Color.green(backgroundColor)+ 0.114*Color.blue(backgroundColor))/255;
        return darkness<0.5;
    }

    /**
     * Scales each RGB channel to 90% and keeps alpha unchanged. For example, 200 becomes 180,
     * truncated toward zero.
     */
    public static int calculatePrimaryDark(int color) {
        int a = Color.alpha(color);
        int r = (int) (Color.red(color) * 0.9F);
        int g = (int) (Color.green(color) * 0.9F);
        int b = (int) (Color.blue(color) * 0.9F);
        return Color.argb(a, r, g, b);
    }
}
