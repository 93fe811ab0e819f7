/*
 * Stand-in for me.dm7.barcodescanner.zbar.ZBarScannerView. The served scanner decodes camera frames
 * with ZBar's native libraries, which only load on an Android device; this one is the same view on
 * dm7's core (served) and decodes each preview frame with zxing (served) instead.
 */
package me.dm7.barcodescanner.zbar;

import android.content.Context;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.common.HybridBinarizer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import me.dm7.barcodescanner.core.BarcodeScannerView;

public class ZBarScannerView extends BarcodeScannerView {

    public interface ResultHandler {
        void handleResult(Result rawResult);
    }

    private List<BarcodeFormat> mFormats = BarcodeFormat.ALL_FORMATS;
    private ResultHandler mResultHandler;

    public ZBarScannerView(Context context) {
        super(context);
    }

    public ZBarScannerView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    public void setFormats(List<BarcodeFormat> formats) {
        mFormats = formats;
    }

    public void setResultHandler(ResultHandler resultHandler) {
        mResultHandler = resultHandler;
    }

    /** Decodes one frame (NV21, as the camera gives it); a frame with no code asks for the next. */
    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        Camera.Size size = camera.getParameters().getPreviewSize();
        final Result result = decode(data, size.width, size.height);
        if (result == null) {
            camera.setOneShotPreviewCallback(this);
            return;
        }
        stopCameraPreview();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                ResultHandler handler = mResultHandler;
                // The handler is called once; resumeCameraPreview hands it in again.
                mResultHandler = null;
                if (handler != null) handler.handleResult(result);
            }
        });
    }

    private Result decode(byte[] data, int width, int height) {
        Collection<com.google.zxing.BarcodeFormat> formats = new ArrayList<>();
        for (BarcodeFormat format : mFormats) {
            if (format.zxing != null) formats.add(format.zxing);
        }
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        hints.put(DecodeHintType.POSSIBLE_FORMATS, formats);
        MultiFormatReader reader = new MultiFormatReader();
        reader.setHints(hints);
        try {
            com.google.zxing.Result decoded = reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(
                    new PlanarYUVLuminanceSource(data, width, height, 0, 0, width, height, false))));
            Result result = new Result();
            result.setContents(decoded.getText());
            result.setBarcodeFormat(BarcodeFormat.of(decoded.getBarcodeFormat()));
            return result;
        } catch (NotFoundException e) {
            return null;
        }
    }

    public void resumeCameraPreview(ResultHandler resultHandler) {
        mResultHandler = resultHandler;
        super.resumeCameraPreview();
    }
}
