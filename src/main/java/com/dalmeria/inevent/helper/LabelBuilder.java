/*
 * Turns a Person into a printable badge image file. build runs three steps in order:
 * createViewData picks the texts, buildView inflates and fills a layout chosen by the printer's
 * mode string, and buildFromView draws that view into a bitmap and writes it to an app-private
 * file. The layout and the bitmap size both come from the first digit of the mode string, looked
 * up in Measurements. A QR code is drawn into the layout with ZXing. All steps read the shared
 * eventPrinter field, so the view and the bitmap agree only when the printer is not swapped
 * between calls.
 */
package com.dalmeria.inevent.helper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalmeria.inevent.R;
import com.dalmeria.inevent.content.EventPrinter;
import com.dalmeria.inevent.content.Person;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

public class LabelBuilder {
    private static final int WHITE = 0xFFFFFFFF;
    private static final int BLACK = 0xFF000000;
    /**
     * Supplies the field names, the capslock flag, the mode string and the alignment read below.
     * Only build replaces a null with EventPrinter.placeholder(), so calling createViewData,
     * buildView or loadBitmapFromView directly needs a non-null printer.
     */
    private EventPrinter eventPrinter;

    public LabelBuilder(EventPrinter eventPrinter) {
        this.eventPrinter = eventPrinter;
    }

    /**
     * The three steps depend on each other in this order. A null view from buildView, which
     * happens when the QR code cannot be encoded, makes this method return null as well.
     */
    public File build(Context context, Person person) {
        if (eventPrinter == null) {
            eventPrinter = EventPrinter.placeholder();
        }

        ViewData data = createViewData(person);

        View view = buildView(context, data);

        return buildFromView(context, view);
    }

    /**
     * Writes PNG-compressed bytes into the app-private file "label.jpg". Each call overwrites that
     * file. Returns null when an IOException occurs or when view is null, as buildView returns
     * when the QR code cannot be encoded.
     */
    public File buildFromView(Context context, View view) {
        File file = null;
        if (view == null) {
            return null;
        }
        try {
            FileOutputStream outState = context.openFileOutput("label.jpg", Context.MODE_PRIVATE);
            try {
                // Rendering happens inside the inner try, so the finally closes the stream even if
                // drawing or compressing throws. The File is looked up only after a successful
                // close.
                Bitmap labelBitmap = loadBitmapFromView(view);
                labelBitmap.compress(Bitmap.CompressFormat.PNG, 100, outState);
            } finally {
                outState.close();
            }
            file = context.getFileStreamPath("label.jpg");
        } catch (IOException e) {
            e.printStackTrace();
        }

        return file;
    }

    /**
     * Each text is chosen by switching on a field name from the printer. Names that are not listed
     * but contain "feedback" take the person's feedback value. Any other unknown name falls back
     * to the name for the title and to the headline for the subtitle and extra. The QR payload is
     * copied as it is.
     */
    public ViewData createViewData(Person person) {
        ViewData vd = new ViewData();

        vd.qrcode = person.getQrCode();

        switch (eventPrinter.getTitleField()) {
            case "name":
                vd.title = person.getName();
                break;
            case "role":
                vd.title = person.getRole();
                break;
            case "company":
                vd.title = person.getCompany();
                break;
            case "headline":
                vd.title = person.getHeadline();
                break;
            default:
                if (eventPrinter.getTitleField().contains("feedback")) {
                    vd.title = person.getFeedbackTitle();
                }  else {
                    vd.title = person.getName();
                }
        }

        switch (eventPrinter.getSubtitleField()) {
            case "ticketName":
                vd.subtitle = person.getTicketName();
                break;
            case "ticketEntrance":
                vd.subtitle = person.getTicketEntrance();
                break;
            case "role":
                vd.subtitle = person.getRole();
                break;
            case "company":
                vd.subtitle = person.getCompany();
                break;
            case "name":
                vd.subtitle = person.getName();
                break;
            default:
                if (eventPrinter.getSubtitleField().contains("feedback")) {
                    vd.subtitle = person.getFeedbackSubtitle();
                }  else {
                    vd.subtitle = person.getHeadline();
                }
        }

        switch (eventPrinter.getExtraField()) {
            case "ticketName":
                vd.extra = person.getTicketName();
                break;
            case "ticketEntrance":
                vd.extra = person.getTicketEntrance();
                break;
            case "company":
                vd.extra = person.getCompany();
                break;
            case "role":
                vd.extra = person.getRole();
                break;
            case "name":
                vd.extra = person.getName();
                break;
            default:
                if (eventPrinter.getExtraField().contains("feedback")) {
                    vd.extra = person.getFeedbackExtra();
                } else {
                    vd.extra = person.getHeadline();
                }
        }

        // toUpperCase() without an argument uses the device's default locale.
        if (eventPrinter.isCapslock()) {
            vd.title = vd.title.toUpperCase();
            vd.subtitle = vd.subtitle.toUpperCase();
            vd.extra = vd.extra.toUpperCase();
        }

        // The padding counts toward the length limits applied in buildView. A padded empty value
        // still trims to "", so buildView shows "-" for it.
        vd.title = " " + vd.title + " ";
        vd.subtitle = " " + vd.subtitle + " ";
        vd.extra = " " + vd.extra + " ";

        return vd;
    }

    /**
     * Returns null only when ZXing throws WriterException. The first mode digit chooses the
     * layout, which QR slot is used and the QR pixel size.
     */
    public View buildView(Context context, ViewData viewData) {
        View layout;

        String modestring = eventPrinter.getType();
        String align = eventPrinter.getAlign();

        // For example, "2111" gives qrcode 2, which means the label_with_qr layout, a QR in the
        // bottom slot, an 800 px code and a 1542x1350 bitmap.
        Mode mode = new Mode(modestring);

        layout = LayoutInflater.from(context).inflate(
                Measurements.getLayoutForQrCodeValue(mode.qrcode),
                null,
                false
        );

        ImageView qrCode = null;

        // Digits 1 and 5 use the top slot, 2 and 6 the bottom, 3 and 8 the left, and 4 and 7 the
        // right. The opposite slot is hidden so only one code shows. Digits 0 and 9 leave qrCode
        // null.
        if (mode.qrcode != 0) {
            if (mode.qrcode == 1) {
                qrCode = layout.findViewById(R.id.qrCodeTop);
                layout.findViewById(R.id.qrCodeBottom).setVisibility(View.GONE);
            } else if (mode.qrcode == 2) {
                qrCode = layout.findViewById(R.id.qrCodeBottom);
                layout.findViewById(R.id.qrCodeTop).setVisibility(View.GONE);
            } else if (mode.qrcode == 3) {
                qrCode = layout.findViewById(R.id.qrCodeLeft);
                layout.findViewById(R.id.qrCodeRight).setVisibility(View.GONE);
            } else if (mode.qrcode == 4) {
                qrCode = layout.findViewById(R.id.qrCodeRight);
                layout.findViewById(R.id.qrCodeLeft).setVisibility(View.GONE);
            } else if (mode.qrcode == 5) {
                qrCode = layout.findViewById(R.id.qrCodeTop);
                layout.findViewById(R.id.qrCodeBottom).setVisibility(View.GONE);
            } else if (mode.qrcode == 6) {
                qrCode = layout.findViewById(R.id.qrCodeBottom);
                layout.findViewById(R.id.qrCodeTop).setVisibility(View.GONE);
            } else if (mode.qrcode == 7) {
                qrCode = layout.findViewById(R.id.qrCodeRight);
                layout.findViewById(R.id.qrCodeLeft).setVisibility(View.GONE);
            } else if (mode.qrcode == 8) {
                qrCode = layout.findViewById(R.id.qrCodeLeft);
                layout.findViewById(R.id.qrCodeRight).setVisibility(View.GONE);
            }
        }

        TextView title = layout.findViewById(R.id.title);
        TextView subtitle = layout.findViewById(R.id.subtitle);
        TextView extra = layout.findViewById(R.id.extra);

        String textTitle = viewData.title;
        String textSubtitle = viewData.subtitle;
        String textExtra = viewData.extra;

        // An absent or whitespace-only text is shown as "-" so the line keeps its place on the
        // label.
        if (textTitle == null || textTitle.trim().equals(""))
            textTitle = "-";
        if (textSubtitle == null || textSubtitle.trim().equals(""))
            textSubtitle = "-";
        if (textExtra == null || textExtra.trim().equals(""))
            textExtra = "-";

        // The limits include the padding spaces added in createViewData.
        String reducedTitle = reduce(textTitle, 40);
        String reducedSubtitle = reduce(textSubtitle, 50);
        String reducedExtra = reduce(textExtra, 50);

        title.setText(reducedTitle);
        subtitle.setText(reducedSubtitle);
        extra.setText(reducedExtra);

        // Digit 9 is skipped even when a view was found, because its qrSize entry is 0.
        if (mode.qrcode != 0 && mode.qrcode != 9 && qrCode != null) {
            qrCode.setVisibility(View.VISIBLE);
            try {

                // For example, digit 3 gives a 500x500 code and digit 5 gives 800x800.
                int qrSize = Measurements.getQrSizeForQrCodeValue(mode.qrcode);
                Bitmap encodedQrCode = encodeAsBitmap(viewData.qrcode,
                        BarcodeFormat.QR_CODE, qrSize, qrSize);

                qrCode.setImageBitmap(encodedQrCode);
            } catch (WriterException e) {
                e.printStackTrace();
                return null;
            }
        }

        // Any value other than "left" or "right" keeps the gravity that the inflated layout
        // already has.
        if (align.equals("left")) {
            title.setGravity(Gravity.START);
            subtitle.setGravity(Gravity.START);
            extra.setGravity(Gravity.START);
        } else if (align.equals("right")) {
            title.setGravity(Gravity.END);
            subtitle.setGravity(Gravity.END);
            extra.setGravity(Gravity.END);
        }

        if (mode.subtitle == 0) {
            subtitle.setVisibility(View.GONE);
        }

        if (mode.extra == 0) {
            extra.setVisibility(View.GONE);
        } else {
            // Shown extra text with no QR (digit 0) raises the layout height from 400 to 500 px,
            // which is the entry at index 3. loadBitmapFromView applies the same override, so the
            // layout and the bitmap keep the same height.
            if (mode.qrcode == 0) {
                layout.findViewById(R.id.layout).getLayoutParams().height =
                        Measurements.getHeightForQrCodeValue(3);
            }
        }

        return layout;
    }

    // Shortens words to their initial, starting from the last one, until the text fits the limit
    private String reduce(String srcString, int limit) {
        // Each pass shortens one word, so the loop either reaches the limit or stops when nothing
        // changes. Example with limit 20: "Maria Fernanda Souza Lima" (25) becomes "Maria Fernanda
        // Souza L" (22), then "Maria Fernanda S L" (18), and stops.
        while (srcString.length() > limit) {
            // split drops trailing empty strings, so the trailing pad space is lost on the first
            // pass. The leading pad stays as an empty first element, which is then joined back as
            // a leading space.
            List<String> ls = Arrays.asList(srcString.split(" "));
            Collections.reverse(ls);
            for (int i = 0; i < ls.size(); i++) {
                String word = ls.get(i);
                // Single-character words and empty elements are skipped, so initials already made
                // are not touched again.
                if (word.length() > 1) {
                    ls.set(i, word.substring(0, 1));
                    break;
                }
            }
            Collections.reverse(ls);
            String reduced = TextUtils.join(" ", ls);
            // No word is left that can be shortened, so further passes could not get shorter.
            if (reduced.equals(srcString)) {
                break;
            }
            srcString = reduced;
        }

        return srcString;
    }

    /**
     * The Mode is rebuilt from the printer, so it must be the same mode that buildView used to
     * inflate the view. Otherwise the view is drawn at another label's size.
     */
    public Bitmap loadBitmapFromView(View v) {
        Mode mode = new Mode(eventPrinter.getType());
        int width = Measurements.getWidthForQrCodeValue(mode.qrcode);
        int height = Measurements.getHeightForQrCodeValue(mode.qrcode);

        if (mode.extra != 0 && mode.qrcode == 0) {
            height = Measurements.getHeightForQrCodeValue(3);
        }

        // The view is measured and laid out at the full bitmap size before drawing. A view
        // inflated without a parent has no size until then.
        v.measure(width, height);
        Bitmap b = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        v.layout(0, 0, width, height);
        v.draw(c);
        return b;
    }

    /**
     * A null payload yields a null bitmap, and setImageBitmap(null) then leaves the QR slot empty.
     * An IllegalArgumentException from ZXing also yields null, while WriterException propagates to
     * buildView.
     */
    private static Bitmap encodeAsBitmap(String contents, BarcodeFormat format, int img_width, int img_height) throws WriterException {
        if (contents == null) {
            return null;
        }
        Map<EncodeHintType, Object> hints = null;
        // The UTF-8 hint is set only for content with a character above 0xFF. Otherwise no hint is
        // passed and ZXing's default character set applies.
        String encoding = guessAppropriateEncoding(contents);
        if (encoding != null) {
            hints = new EnumMap<>(EncodeHintType.class);
            hints.put(EncodeHintType.CHARACTER_SET, encoding);
        }
        MultiFormatWriter writer = new MultiFormatWriter();
        BitMatrix result;
        try {
            result = writer.encode(contents, format, img_width, img_height, hints);
        } catch (IllegalArgumentException iae) {
            return null;
        }
        int width = result.getWidth();
        int height = result.getHeight();
        // The pixels are filled row by row (offset y*width) as opaque black for set modules and
        // opaque white elsewhere, matching ARGB_8888.
        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++) {
            int offset = y * width;
            for (int x = 0; x < width; x++) {
                pixels[offset + x] = result.get(x, y) ? BLACK : WHITE;
            }
        }

        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        return bitmap;
    }

    private static String guessAppropriateEncoding(CharSequence contents) {
        for (int i = 0; i < contents.length(); i++) {
            if (contents.charAt(i) > 0xFF) {
                return "UTF-8";
            }
        }
        return null;
    }

    /**
     * Uses a fixed 800x800 size, the same as the large label modes.
     */
    public static Bitmap buildStandaloneQrCode(String qrCodeValue) throws WriterException {
        return encodeAsBitmap(qrCodeValue, BarcodeFormat.QR_CODE, 800, 800);
    }

    public static Bitmap buildStandaloneQrCode(String qrCodeValue, int size) throws WriterException {
        return encodeAsBitmap(qrCodeValue, BarcodeFormat.QR_CODE, size, size);
    }

    public static class ViewData {
        public String title;
        public String subtitle;
        public String extra;
        public String qrcode;
    }

    /**
     * Parses four digits from the printer's type string, in the order QR placement, title,
     * subtitle and extra, where 0 hides a part. Character.getNumericValue returns 10 or more for
     * letters and -1 for other symbols. The Measurements lookups then throw for the qrcode value.
     */
    public static class Mode {
        public int qrcode;
        public int title;
        public int subtitle;
        public int extra;

        public Mode(String modestring) {
            if (modestring.length() >= 4) {
                qrcode = Character.getNumericValue(modestring.charAt(0));
                title = Character.getNumericValue(modestring.charAt(1));
                subtitle = Character.getNumericValue(modestring.charAt(2));
                extra = Character.getNumericValue(modestring.charAt(3));
            } else {
                // A string shorter than four characters falls back to "2111": QR at the bottom and
                // every text shown.
                qrcode = 2;
                title = 1;
                subtitle = 1;
                extra = 1;
            }
        }
    }

    /**
     * Parallel tables indexed by the Mode qrcode digit, so only 0 to 9 are valid indexes. Any
     * other index throws ArrayIndexOutOfBoundsException.
     */
    public static class Measurements {
        private static int[] layouts = {
                R.layout.label_without_qr,
                R.layout.label_with_qr,
                R.layout.label_with_qr,
                R.layout.label_with_qr_small,
                R.layout.label_with_qr_small,
                R.layout.label_with_qr_horizontal,
                R.layout.label_with_qr_horizontal,
                R.layout.label_with_qr_vertical,
                R.layout.label_with_qr_vertical,
                R.layout.label_without_qr_large
        };
        /**
         * Digits 0 and 9 have size 0 because buildView never encodes a QR code for them.
         */
        private static int[] qrSize = {0, 800, 800, 500, 500, 800, 800, 800, 800, 0};
        private static int[] width = {1542, 1542, 1542, 1542, 1542, 1610, 1610, 1610, 1610, 1610};
        private static int[] height = {400, 1350, 1350, 500, 500, 1064, 1064, 1064, 1064, 1064};
        private static int[] real_width = {62, 62, 62, 62, 62, 62, 62, 62, 62, 62};
        private static int[] real_height = {20, 55, 55, 28, 28, 82, 82, 82, 82, 82};


        public static int getLayoutForQrCodeValue(int qrCodeValue) {
            return layouts[qrCodeValue];
        }

        public static int getQrSizeForQrCodeValue(int qrCodeValue) {
            return qrSize[qrCodeValue];
        }

        public static int getWidthForQrCodeValue(int qrCodeValue) {
            return width[qrCodeValue];
        }

        public static int getHeightForQrCodeValue(int qrCodeValue) {
            return height[qrCodeValue];
        }

        public static int getRealWidthForQrCodeValue(int qrCodeValue) {
            return real_width[qrCodeValue];
        }

        public static int getRealHeightForQrCodeValue(int qrCodeValue) {
            return real_height[qrCodeValue];
        }
    }
}
