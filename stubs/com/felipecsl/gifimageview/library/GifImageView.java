/*
 * Stand-in for the GifImageView library: an ImageView that plays a gif given as bytes. The bytes
 * are decoded with android.graphics.Movie into a drawable whose frame follows the clock once the
 * animation starts, so the ImageView's scale type applies to it. Where Movie can't decode them,
 * the first frame shows as a still picture.
 */
package com.felipecsl.gifimageview.library;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Movie;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.widget.ImageView;

public class GifImageView extends ImageView {

    public GifImageView(Context context) {
        super(context);
    }

    public GifImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setBytes(byte[] bytes) {
        // A failed download hands in null: nothing to show.
        if (bytes == null) return;
        Movie movie = Movie.decodeByteArray(bytes, 0, bytes.length);
        if (movie == null) {
            setImageBitmap(BitmapFactory.decodeByteArray(bytes, 0, bytes.length));
        } else {
            // Movie draws only on a software canvas.
            setLayerType(LAYER_TYPE_SOFTWARE, null);
            setImageDrawable(new MovieDrawable(movie));
        }
    }

    public void startAnimation() {
        if (getDrawable() instanceof MovieDrawable) {
            ((MovieDrawable) getDrawable()).start();
        }
    }

    public int getGifWidth() {
        return getDrawable() == null ? 0 : getDrawable().getIntrinsicWidth();
    }

    public int getGifHeight() {
        return getDrawable() == null ? 0 : getDrawable().getIntrinsicHeight();
    }

    private static class MovieDrawable extends Drawable {

        private final Movie movie;
        private long startTime = -1;

        MovieDrawable(Movie movie) {
            this.movie = movie;
        }

        void start() {
            startTime = SystemClock.uptimeMillis();
            invalidateSelf();
        }

        @Override
        public void draw(Canvas canvas) {
            int duration = movie.duration();
            boolean animating = startTime >= 0 && duration > 0;
            movie.setTime(animating ? (int) ((SystemClock.uptimeMillis() - startTime) % duration) : 0);
            canvas.save();
            canvas.translate(getBounds().left, getBounds().top);
            canvas.scale((float) getBounds().width() / movie.width(), (float) getBounds().height() / movie.height());
            movie.draw(canvas, 0, 0);
            canvas.restore();
            if (animating) {
                invalidateSelf();
            }
        }

        @Override
        public int getIntrinsicWidth() {
            return movie.width();
        }

        @Override
        public int getIntrinsicHeight() {
            return movie.height();
        }

        @Override
        public void setAlpha(int alpha) {
        }

        @Override
        public void setColorFilter(ColorFilter colorFilter) {
        }

        @Override
        public int getOpacity() {
            return PixelFormat.TRANSLUCENT;
        }
    }
}
