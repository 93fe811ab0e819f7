package com.dalmeria.view;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.lang.ref.WeakReference;

/**
 * Moves the target's percent towards the aim in small steps, one step per frame, on the main
 * thread. A percent set on the target from outside the loop stops the animation where it is.
 */
public class SmoothHandler extends Handler {

    private static final float STEP = 0.02f;
    private static final long FRAME_MILLIS = 16;

    private final WeakReference<ISmoothTarget> targetReference;

    private float aimPercent;
    private boolean stepping;

    public SmoothHandler(WeakReference<ISmoothTarget> targetReference) {
        super(Looper.getMainLooper());
        this.targetReference = targetReference;
    }

    /**
     * Called by the target on every setPercent, including the ones this handler makes.
     */
    public void commitPercent(float percent) {
        if (!stepping) {
            removeMessages(0);
            aimPercent = percent;
        }
    }

    public void loopSmooth(float percent) {
        // Clamped like the target clamps, so the loop can always reach its aim.
        aimPercent = Math.max(0, Math.min(1, percent));
        removeMessages(0);
        sendEmptyMessage(0);
    }

    @Override
    public void handleMessage(Message msg) {
        ISmoothTarget target = targetReference.get();
        if (target == null) return;

        float current = target.getPercent();
        float diff = aimPercent - current;
        boolean last = Math.abs(diff) <= STEP;

        stepping = true;
        target.setPercent(last ? aimPercent : current + Math.signum(diff) * STEP);
        stepping = false;

        if (!last) sendEmptyMessageDelayed(0, FRAME_MILLIS);
    }
}
