package com.dalmeria.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.dalmeria.inevent.R;

/**
 * An ImageView that shows its image cut to a circle, used for people's pictures.
 */
public class Picture extends ImageView {

    private static final int TEXT_BITMAP_SIZE = 256;

    private final Path clip = new Path();

    public Picture(Context context) {
        super(context);
    }

    public Picture(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public Picture(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        clip.reset();
        clip.addCircle(getWidth() / 2f, getHeight() / 2f, Math.min(getWidth(), getHeight()) / 2f, Path.Direction.CW);
        canvas.clipPath(clip);
        super.onDraw(canvas);
    }

    /**
     * Draws text, such as a person's initials, in white and centred on the app's colour, for a
     * person without a picture. With rounded, the background is a circle on a transparent square.
     */
    public static Bitmap drawTextToBitmap(Context context, String text, boolean rounded) {
        Bitmap bitmap = Bitmap.createBitmap(TEXT_BITMAP_SIZE, TEXT_BITMAP_SIZE, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        float half = TEXT_BITMAP_SIZE / 2f;

        Paint background = new Paint(Paint.ANTI_ALIAS_FLAG);
        background.setColor(ContextCompat.getColor(context, R.color.actionBarBackground));
        if (rounded) {
            canvas.drawCircle(half, half, half, background);
        } else {
            canvas.drawRect(0, 0, TEXT_BITMAP_SIZE, TEXT_BITMAP_SIZE, background);
        }

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.WHITE);
        paint.setTextSize(TEXT_BITMAP_SIZE * 0.4f);
        paint.setTextAlign(Paint.Align.CENTER);
        // The baseline is moved down by half the text height so the text sits in the middle.
        canvas.drawText(text, half, half - (paint.descent() + paint.ascent()) / 2, paint);

        return bitmap;
    }
}
