/*
 * Stand-in for the BlurView library: a FrameLayout that shows, under its background and children,
 * a blurred copy of the part of the root view that lies behind it. The root is drawn at 1/8 scale
 * into a bitmap, which the blur algorithm softens and this view draws scaled back up.
 */
package eightbitlab.com.blurview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.eightbitlab.supportrenderscriptblur.SupportRenderScriptBlur;

public class BlurView extends FrameLayout {

    private static final float SCALE = 8f;

    /**
     * Set while a root is being drawn into a bitmap, so that no BlurView draws itself into it.
     */
    private static boolean capturing = false;

    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final int[] rootLocation = new int[2];
    private final int[] location = new int[2];
    private ViewGroup root;
    private SupportRenderScriptBlur algorithm;
    private float radius = 16f;
    private boolean autoUpdate = true;
    private boolean fixedTransformationMatrix = false;
    private boolean located = false;
    private Bitmap blurred;

    public BlurView(Context context) {
        super(context);
        setWillNotDraw(false);
    }

    public BlurView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
    }

    public BlurView setupWith(ViewGroup root) {
        this.root = root;
        blurred = null;
        located = false;
        invalidate();
        return this;
    }

    public BlurView blurAlgorithm(SupportRenderScriptBlur algorithm) {
        this.algorithm = algorithm;
        return this;
    }

    public BlurView blurRadius(float radius) {
        this.radius = radius;
        return this;
    }

    /**
     * True when this view is never moved, scaled or animated, so its place over the root is read
     * only once.
     */
    public BlurView setHasFixedTransformationMatrix(boolean fixed) {
        fixedTransformationMatrix = fixed;
        return this;
    }

    /**
     * With auto update off, the blur is made once and kept, even if what lies behind changes.
     */
    public void setBlurAutoUpdate(boolean autoUpdate) {
        this.autoUpdate = autoUpdate;
    }

    @Override
    public void draw(Canvas canvas) {
        if (capturing) {
            return;
        }
        if (root != null && algorithm != null && getWidth() > 0 && getHeight() > 0
                && (blurred == null || autoUpdate)) {
            blurred = algorithm.blur(captureRoot(), radius);
        }
        if (blurred != null) {
            canvas.save();
            canvas.scale(SCALE, SCALE);
            canvas.drawBitmap(blurred, 0, 0, paint);
            canvas.restore();
        }
        super.draw(canvas);
    }

    private Bitmap captureRoot() {
        if (!fixedTransformationMatrix || !located) {
            root.getLocationInWindow(rootLocation);
            getLocationInWindow(location);
            located = true;
        }
        Bitmap bitmap = Bitmap.createBitmap((int) Math.ceil(getWidth() / SCALE),
                (int) Math.ceil(getHeight() / SCALE), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.scale(1 / SCALE, 1 / SCALE);
        canvas.translate(rootLocation[0] - location[0], rootLocation[1] - location[1]);
        capturing = true;
        try {
            root.draw(canvas);
        } finally {
            capturing = false;
        }
        return bitmap;
    }
}
