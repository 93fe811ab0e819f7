/*
 * The crop screen of the uCrop stand-in (see UCrop): a bar in the toolbar colour with Cancel and
 * OK, over the source image with a frame of the asked aspect ratio that a finger drags across it.
 * OK writes the framed part, scaled down to the maximum size, as a JPEG to the output uri.
 */
package com.yalantis.ucrop;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.media.ExifInterface;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class CropActivity extends Activity {

    private static final int MAX_DECODED_SIZE = 2048;

    private Bitmap bitmap;
    private CropView cropView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        try {
            bitmap = load((Uri) intent.getParcelableExtra(UCrop.EXTRA_INPUT_URI));
        } catch (IOException e) {
            bitmap = null;
        }
        // An unreadable source ends the screen with RESULT_CANCELED and no error extra, where
        // uCrop's activity returns UCrop.RESULT_ERROR with the exception.
        if (bitmap == null) {
            setResult(RESULT_CANCELED);
            finish();
            return;
        }

        int toolbarColor = intent.getIntExtra(UCrop.Options.EXTRA_TOOLBAR_COLOR, Color.DKGRAY);
        int widgetColor = intent.getIntExtra(UCrop.Options.EXTRA_TOOLBAR_WIDGET_COLOR, Color.WHITE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(intent.getIntExtra(UCrop.Options.EXTRA_STATUS_BAR_COLOR, toolbarColor));
        }

        LinearLayout bar = new LinearLayout(this);
        bar.setBackgroundColor(toolbarColor);
        bar.setGravity(Gravity.END);
        TextView cancel = barButton(android.R.string.cancel, widgetColor);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });
        TextView ok = barButton(android.R.string.ok, widgetColor);
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                crop();
            }
        });
        bar.addView(cancel);
        bar.addView(ok);

        float aspect = intent.getFloatExtra(UCrop.EXTRA_ASPECT_RATIO_X, 1) / intent.getFloatExtra(UCrop.EXTRA_ASPECT_RATIO_Y, 1);
        cropView = new CropView(this, bitmap, aspect, intent.getIntExtra(UCrop.Options.EXTRA_ACTIVE_WIDGET_COLOR, Color.WHITE));

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setBackgroundColor(Color.BLACK);
        layout.addView(bar, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        layout.addView(cropView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        setContentView(layout);
    }

    private TextView barButton(int text, int color) {
        TextView button = new TextView(this);
        button.setText(text);
        button.setTextColor(color);
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        button.setPadding(padding, padding, padding, padding);
        return button;
    }

    /**
     * Decodes the image at no more than MAX_DECODED_SIZE pixels a side, turned upright as its
     * EXIF orientation says.
     */
    private Bitmap load(Uri uri) throws IOException {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        decode(uri, options);
        options.inJustDecodeBounds = false;
        options.inSampleSize = 1;
        while (Math.max(options.outWidth, options.outHeight) / options.inSampleSize > MAX_DECODED_SIZE) {
            options.inSampleSize *= 2;
        }
        Bitmap decoded = decode(uri, options);
        if (decoded == null) {
            return null;
        }
        int rotation;
        try (InputStream in = getContentResolver().openInputStream(uri)) {
            rotation = new ExifInterface(in).getRotationDegrees();
        }
        Matrix matrix = new Matrix();
        matrix.setRotate(rotation);
        return Bitmap.createBitmap(decoded, 0, 0, decoded.getWidth(), decoded.getHeight(), matrix, true);
    }

    private Bitmap decode(Uri uri, BitmapFactory.Options options) throws IOException {
        try (InputStream in = getContentResolver().openInputStream(uri)) {
            return BitmapFactory.decodeStream(in, null, options);
        }
    }

    private void crop() {
        Intent intent = getIntent();
        RectF frame = cropView.frameInBitmap();
        int x = (int) frame.left;
        int y = (int) frame.top;
        int width = Math.min(Math.round(frame.width()), bitmap.getWidth() - x);
        int height = Math.min(Math.round(frame.height()), bitmap.getHeight() - y);
        float scale = Math.min(1f, Math.min(
                (float) intent.getIntExtra(UCrop.EXTRA_MAX_SIZE_X, width) / width,
                (float) intent.getIntExtra(UCrop.EXTRA_MAX_SIZE_Y, height) / height));
        Matrix matrix = new Matrix();
        matrix.setScale(scale, scale);
        Bitmap cropped = Bitmap.createBitmap(bitmap, x, y, width, height, matrix, true);

        Uri output = intent.getParcelableExtra(UCrop.EXTRA_OUTPUT_URI);
        // A file uri is written directly: the resolver's descriptor for it can't be closed on
        // this host (Robolectric on a JDK that keeps java.io closed).
        try (OutputStream out = "file".equals(output.getScheme()) ? new FileOutputStream(output.getPath())
                : getContentResolver().openOutputStream(output)) {
            // Always a JPEG at quality 90. uCrop's compression format and quality options are not
            // read here, though these values match uCrop's defaults.
            cropped.compress(Bitmap.CompressFormat.JPEG, 90, out);
            // Only the output uri is handed back; uCrop's result also carries the crop's aspect
            // ratio, width, height and offsets.
            setResult(RESULT_OK, new Intent().putExtra(UCrop.EXTRA_OUTPUT_URI, output));
        } catch (IOException e) {
            // A failed write also gives RESULT_CANCELED rather than uCrop's RESULT_ERROR.
            setResult(RESULT_CANCELED);
        }
        finish();
    }

    /**
     * Shows the bitmap fitted to the view with the crop frame over it; outside the frame the
     * image is shaded. Dragging moves the frame, which stays within the image.
     */
    private static class CropView extends View {

        private final Bitmap bitmap;
        private final float aspect;
        private final Paint framePaint = new Paint();
        private final Paint shadePaint = new Paint();
        private final RectF image = new RectF();
        private final RectF frame = new RectF();
        private float lastX;
        private float lastY;

        CropView(Context context, Bitmap bitmap, float aspect, int frameColor) {
            super(context);
            this.bitmap = bitmap;
            this.aspect = aspect;
            framePaint.setStyle(Paint.Style.STROKE);
            framePaint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
            framePaint.setColor(frameColor);
            shadePaint.setColor(0x99000000);
        }

        @Override
        protected void onSizeChanged(int w, int h, int oldw, int oldh) {
            float scale = Math.min((float) w / bitmap.getWidth(), (float) h / bitmap.getHeight());
            image.set(0, 0, bitmap.getWidth() * scale, bitmap.getHeight() * scale);
            image.offset((w - image.width()) / 2, (h - image.height()) / 2);
            float frameWidth = Math.min(image.width(), image.height() * aspect);
            float frameHeight = frameWidth / aspect;
            frame.set(image.centerX() - frameWidth / 2, image.centerY() - frameHeight / 2,
                    image.centerX() + frameWidth / 2, image.centerY() + frameHeight / 2);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            canvas.drawBitmap(bitmap, null, image, null);
            canvas.drawRect(image.left, image.top, image.right, frame.top, shadePaint);
            canvas.drawRect(image.left, frame.bottom, image.right, image.bottom, shadePaint);
            canvas.drawRect(image.left, frame.top, frame.left, frame.bottom, shadePaint);
            canvas.drawRect(frame.right, frame.top, image.right, frame.bottom, shadePaint);
            canvas.drawRect(frame, framePaint);
        }

        /**
         * Only the frame moves, by one finger. uCrop's screen keeps the frame fixed and lets the
         * image be dragged, pinch-zoomed and rotated under it.
         */
        @Override
        public boolean onTouchEvent(MotionEvent event) {
            if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
                float dx = Math.max(image.left - frame.left, Math.min(image.right - frame.right, event.getX() - lastX));
                float dy = Math.max(image.top - frame.top, Math.min(image.bottom - frame.bottom, event.getY() - lastY));
                frame.offset(dx, dy);
                invalidate();
            }
            lastX = event.getX();
            lastY = event.getY();
            return true;
        }

        RectF frameInBitmap() {
            float scale = bitmap.getWidth() / image.width();
            return new RectF((frame.left - image.left) * scale, (frame.top - image.top) * scale,
                    (frame.right - image.left) * scale, (frame.bottom - image.top) * scale);
        }
    }
}
