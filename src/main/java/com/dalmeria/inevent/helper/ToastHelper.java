/*
 * Shows short-duration toasts: one overload takes a string resource ID, the other literal text,
 * and both go through Toast.makeText.
 */
package com.dalmeria.inevent.helper;

import android.content.Context;
import android.widget.Toast;

public class ToastHelper {
    public static void make(int stringResid, Context context) {
        Toast.makeText(context, stringResid, Toast.LENGTH_SHORT).show();
    }

    public static void make(String string, Context context) {
        Toast.makeText(context, string, Toast.LENGTH_SHORT).show();
    }
}
