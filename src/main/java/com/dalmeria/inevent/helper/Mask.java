/*
 * Formats text against a pattern where '#' marks a slot for an input character and any other
 * character is a literal separator. The state is static, so it is shared by every field and every
 * call.
 */
package com.dalmeria.inevent.helper;

import android.widget.EditText;

public class Mask {
    /**
     * isUpdating makes the call right after a masking call only record the unmasked text in old
     * and return. This keeps the masked text that was just set from being masked again.
     */
    private static boolean isUpdating;
    private static String old = "";

    /**
     * Removes only the characters . - / ( ) and keeps everything else, spaces included.
     */
    public static String unmask(String s) {
        return s.replaceAll("[.]", "").replaceAll("[-]", "")
                .replaceAll("[/]", "").replaceAll("[(]", "")
                .replaceAll("[)]", "");
    }

    public static void mask(String mask, String str, EditText ediTxt) {
        String mask_ = unmask(str.toString());
        String cpfmascarado = "";
        if (isUpdating) {
            old = mask_;
            isUpdating = false;
            return;
        }
        int i = 0;
        for (char m : mask.toCharArray()) {
            // Literals are added only while the unmasked text is longer than old, which means
            // while typing rather than deleting. Example: mask "###.###", input "1234", old ""
            // gives "123.4". The loop stops at the first '#' with no input character left.
            if (m != '#' && mask_.length() > old.length()) {
                cpfmascarado += m;
                continue;
            }
            try {
                cpfmascarado += mask_.charAt(i);
            } catch (Exception e) {
                break;
            }
            i++;
        }
        isUpdating = true;
        ediTxt.setText(cpfmascarado);
        ediTxt.setSelection(cpfmascarado.length());
    }

    public static String mask(String mask, String str) {
        String mask_ = unmask(str.toString());
        String cpfmascarado = "";
        int i = 0;
        for (char m : mask.toCharArray()) {
            // Reads the old value left by the EditText variant, so its result depends on the last
            // edit of any masked field.
            if (m != '#' && mask_.length() > old.length()) {
                cpfmascarado += m;
                continue;
            }
            try {
                cpfmascarado += mask_.charAt(i);
            } catch (Exception e) {
                break;
            }
            i++;
        }
        isUpdating = true;
        return cpfmascarado;
    }
}
