package com.dalmeria.inevent.helper;

import android.content.Context;
import android.graphics.Bitmap;

import com.dalmeria.view.Picture;

public class InitialsDrawer {

    /**
     * A square placeholder with the initials of name: the first letters of its first and last
     * words, e.g. "Ana Maria Souza" gives "AS".
     */
    public static Bitmap draw(Context context, String name) {
        String initials = "";
        if (name != null) {
            String[] words = name.trim().split("\\s+");
            if (!words[0].isEmpty()) {
                initials = words[0].substring(0, 1);
                if (words.length > 1) {
                    initials += words[words.length - 1].substring(0, 1);
                }
            }
        }
        return Picture.drawTextToBitmap(context, initials.toUpperCase(), false);
    }
}
