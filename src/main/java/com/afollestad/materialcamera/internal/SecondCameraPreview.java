/*
 * Shows a camera preview in a SurfaceView nested inside a RelativeLayout inside a LinearLayout,
 * and keeps one shared instance until onDestroy clears it. Callers get the instance through
 * getInstance and place the outer frame from getFrame in their layout. From then on the surface
 * callbacks drive the work. On each surfaceChanged, initPreview picks a preview size once, resizes
 * and shifts the inner frame to fill the screen height, and binds the camera to the surface at 90
 * degrees. startPreview then starts frames only if a size was applied.
 */
package com.afollestad.materialcamera.internal;

import android.content.Context;
import android.graphics.Point;
import android.hardware.Camera;
import android.hardware.Camera.Size;
import android.util.Log;
import android.view.Display;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

@SuppressWarnings("deprecation")
public class SecondCameraPreview extends SurfaceView implements SurfaceHolder.Callback {

    private static final String TAG = "SecondCameraPreview";
    /**
     * Once this is set, getInstance ignores its arguments, so a new context or camera takes effect
     * only after onDestroy resets it to null.
     */
    private static SecondCameraPreview instance = null;

    private Camera camera;
    private Size size;
    private LinearLayout frame = null;
    private RelativeLayout innerFrame = null;
    private boolean inPreview = false;
    /**
     * Set once a preview size has been applied; it stops initPreview from reconfiguring on later
     * surface changes and gates startPreview.
     */
    private boolean cameraConfigured = false;
    private boolean frontCamera = false;

    private final SurfaceHolder previewHolder = getHolder();

    @SuppressWarnings("deprecation")
    private SecondCameraPreview(Context context, Camera camera) {
        super(context);

        previewHolder.addCallback(this);

        this.camera = camera;
        this.innerFrame = new RelativeLayout(context);
        // The surface lives inside innerFrame, so resizing and translating innerFrame in
        // initPreview moves this view.
        this.innerFrame.addView(this);

        this.frame = new LinearLayout(context);
        this.frame.addView(this.innerFrame);
    }

    public static SecondCameraPreview getInstance(Context context, Camera camera){
        if(instance == null){
            instance = new SecondCameraPreview(context, camera);
        }
        return instance;
    }

    public void onDestroy(){
        instance = null;
    }

    public LinearLayout getFrame() {
        return frame;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {

    }

    @Override
    public void surfaceChanged(SurfaceHolder surfaceHolder, int i, int width, int height) {
        initPreview(width, height);
        startPreview();
    }

    /**
     * Returns the largest-area supported size that fits within the surface in both dimensions, or
     * null when none fits. For a 1280x720 surface with sizes 1920x1080, 1280x720 and 640x480, the
     * first is skipped and 1280x720 beats 640x480 by area.
     */
    private Size getBestPreviewSize(int width, int height, Camera.Parameters parameters) {
        Size result = null;

        for (Size size : parameters.getSupportedPreviewSizes()) {
            if (size.width <= width && size.height <= height) {
                if (result == null) {
                    result = size;
                } else {
                    int resultArea = result.width * result.height;
                    int newArea = size.width * size.height;

                    if (newArea > resultArea)
                        result = size;
                }
            }
        }
        this.size = result;
        return result;
    }

    private void initPreview(int width, int height) {
        if (camera != null && previewHolder.getSurface() != null) {
            if (!cameraConfigured){

                Camera.Parameters parameters = camera.getParameters();
                Size size = getBestPreviewSize(width, height, parameters);

                // With no fitting size the camera stays unconfigured, so startPreview does
                // nothing.
                if (size != null) {
                    parameters.setPreviewSize(size.width, size.height);
                    camera.setParameters(parameters);
                    cameraConfigured = true;

                    double numerator = size.height;
                    double denominator = size.width;

                    ViewGroup.LayoutParams params = this.innerFrame.getLayoutParams();
                    Display display = ((WindowManager)getContext().getSystemService(Context.WINDOW_SERVICE))
                            .getDefaultDisplay();
                    Point point = new Point();

                    display.getSize(point);
                    int deviceHeight = point.y;
                    int deviceWidth = point.x;
                    params.height = deviceHeight;
                    // Width follows the preview's height-to-width ratio because the display is
                    // rotated 90 degrees: a 640x480 preview on a 1920-pixel-tall screen gives 1920
                    // * 480/640 = 1440.
                    params.width = (int) (deviceHeight * (numerator/denominator));
                    this.innerFrame.setLayoutParams(params);
                    double newWidth = params.width;
                    // Shifts left by half the overflow to center the frame: 1440 wide on a
                    // 1080-wide screen moves it by -(720 - 540) = -180.
                    this.innerFrame.animate().translationX(-(int)((newWidth/2) - (deviceWidth/2.0)));
                }
            }

            // Runs on every surface change, even after configuration, so the camera is rebound to
            // the current surface; failures are only logged.
            try {
                this.camera.setPreviewDisplay(previewHolder);
                this.camera.setDisplayOrientation(90);
            } catch (Throwable t) {
                Log.e(TAG, "Exception in setPreviewDisplay()", t);
            }

        }
    }

    private void startPreview() {
        if (cameraConfigured && this.camera!=null) {
            this.camera.startPreview();
            inPreview=true;
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {

    }
}
