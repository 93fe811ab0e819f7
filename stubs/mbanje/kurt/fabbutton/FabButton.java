/*
 * Stand-in for the FabButton library: the support library's floating action button with a
 * progress ring drawn along its edge while progress is shown. An indeterminate ring spins; no
 * caller sets a progress value, so a determinate ring stays empty. The button shows its icon, and
 * its end icon once a shown progress is hidden again.
 */
package mbanje.kurt.fabbutton;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.support.design.widget.FloatingActionButton;
import android.util.AttributeSet;

public class FabButton extends FloatingActionButton {

    private final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF ring = new RectF();
    private Drawable endIcon;
    private boolean progressShown = false;
    private boolean indeterminate = false;
    private float startAngle = -90;

    public FabButton(Context context) {
        super(context);
        init();
    }

    public FabButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setColor(Color.WHITE);
        ringPaint.setStrokeWidth(3 * getResources().getDisplayMetrics().density);
    }

    public void setIcon(Drawable icon, Drawable endIcon) {
        setImageDrawable(icon);
        this.endIcon = endIcon;
    }

    public void showProgress(boolean show) {
        if (progressShown && !show) {
            setImageDrawable(endIcon);
        }
        progressShown = show;
        invalidate();
    }

    public void setIndeterminate(boolean indeterminate) {
        this.indeterminate = indeterminate;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!progressShown || !indeterminate) {
            return;
        }
        float inset = ringPaint.getStrokeWidth() / 2;
        ring.set(inset, inset, getWidth() - inset, getHeight() - inset);
        canvas.drawArc(ring, startAngle, 270, false, ringPaint);
        startAngle = (startAngle + 6) % 360;
        postInvalidateOnAnimation();
    }
}
