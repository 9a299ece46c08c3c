package com.fenvovio.treasurehunt.qrcode;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import androidx.core.content.ContextCompat;

import com.fenvovio.treasurehunt.BaseActivity;
import com.fenvovio.treasurehunt.R;
import com.fenvovio.treasurehunt.qrcode.camera.CameraManager;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.ResultPoint;
import com.google.zxing.common.HybridBinarizer;

import java.io.IOException;
import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;

/**
 * Camera and decoder base of the QR scanner (QRCodeCaptureActivity). While the screen is resumed
 * it shows the back camera's preview under a ViewfinderView, decodes preview frames one at a time
 * on a background thread (QR codes, zxing) and calls handleDecode on the main thread with the
 * result and the scanned image. Scanning then stops until resetState() is called.
 */
public abstract class DecoderActivity extends BaseActivity implements IDecoderActivity, SurfaceHolder.Callback {

    private static final String TAG = DecoderActivity.class.getSimpleName();
    private static final int MSG_DECODE = 1;
    private static final int MSG_DECODE_SUCCEEDED = 2;
    private static final int MSG_DECODE_FAILED = 3;
    private static final int RESULT_POINT_COLOR = 0xC099CC00;
    private static final long QUIT_TIMEOUT_MILLIS = 500L;

    private CameraManager cameraManager;
    private ViewfinderView viewfinderView;
    private CaptureHandler handler;
    private HandlerThread decodeThread;
    private Handler decodeHandler;
    private boolean hasSurface;
    /** True while frames are being decoded; false after a result until resetState(). */
    private boolean scanning;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qr_decoder);
        viewfinderView = (ViewfinderView) findViewById(R.id.viewfinderView);
    }

    @Override
    protected void onResume() {
        super.onResume();
        cameraManager = new CameraManager(getApplicationContext());
        SurfaceHolder surfaceHolder = ((SurfaceView) findViewById(R.id.previewView)).getHolder();
        if (hasSurface) {
            initCamera(surfaceHolder);
        } else {
            // The camera opens once the surface exists (surfaceCreated).
            surfaceHolder.addCallback(this);
        }
    }

    @Override
    protected void onPause() {
        stopDecoding();
        cameraManager.closeDriver();
        if (!hasSurface) {
            ((SurfaceView) findViewById(R.id.previewView)).getHolder().removeCallback(this);
        }
        super.onPause();
    }

    @Override
    public ViewfinderView getViewfinder() {
        return viewfinderView;
    }

    @Override
    public Handler getHandler() {
        return handler;
    }

    @Override
    public CameraManager getCameraManager() {
        return cameraManager;
    }

    /**
     * Called on the main thread with each decoded code and the scanned image (may be null).
     */
    @Override
    public abstract void handleDecode(Result rawResult, Bitmap barcode);

    /**
     * Marks the code's result points on the scanned image and shows that image in the viewfinder.
     */
    public void drawResultPoints(Bitmap barcode, Result rawResult) {
        if (barcode == null) {
            return;
        }
        ResultPoint[] points = rawResult.getResultPoints();
        if (points != null && points.length > 0) {
            Canvas canvas = new Canvas(barcode);
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setColor(RESULT_POINT_COLOR);
            paint.setStrokeWidth(4f);
            float radius = Math.max(4f, barcode.getWidth() / 60f);
            for (ResultPoint point : points) {
                if (point != null) {
                    canvas.drawCircle(point.getX(), point.getY(), radius, paint);
                }
            }
        }
        // The frame comes from the camera sensor; turn it like the preview on the screen.
        Matrix rotation = new Matrix();
        rotation.postRotate(cameraManager.getDisplayOrientation());
        viewfinderView.drawResultBitmap(Bitmap.createBitmap(barcode, 0, 0, barcode.getWidth(),
                barcode.getHeight(), rotation, true));
    }

    /**
     * Clears the shown result and starts decoding preview frames again.
     */
    public void resetState() {
        viewfinderView.drawViewfinder();
        if (handler != null) {
            scanning = true;
            cameraManager.requestPreviewFrame(decodeHandler, MSG_DECODE);
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        if (!hasSurface) {
            hasSurface = true;
            initCamera(holder);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        hasSurface = false;
    }

    /**
     * Opens the camera on the surface and starts decoding. Without the camera permission (the
     * subclass asks for it) or a usable camera nothing starts; the next onResume tries again.
     */
    private void initCamera(SurfaceHolder surfaceHolder) {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        try {
            cameraManager.openDriver(surfaceHolder);
        } catch (IOException e) {
            Log.w(TAG, "Camera could not be opened", e);
            return;
        } catch (RuntimeException e) {
            // Camera.open throws RuntimeException when the camera is in use or unavailable.
            Log.w(TAG, "Camera could not be opened", e);
            return;
        }
        if (handler == null) {
            decodeThread = new HandlerThread("QRDecoder");
            decodeThread.start();
            decodeHandler = new DecodeHandler(decodeThread.getLooper());
            handler = new CaptureHandler();
        }
        cameraManager.startPreview();
        resetState();
    }

    /**
     * Stops the preview and the decoder thread, dropping any result still on its way.
     */
    private void stopDecoding() {
        scanning = false;
        if (handler != null) {
            cameraManager.stopPreview();
            decodeThread.quit();
            try {
                decodeThread.join(QUIT_TIMEOUT_MILLIS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            handler.removeMessages(MSG_DECODE_SUCCEEDED);
            handler.removeMessages(MSG_DECODE_FAILED);
            handler = null;
            decodeHandler = null;
            decodeThread = null;
        }
    }

    /**
     * Main-thread side: hands results to handleDecode, asks for the next frame after a miss.
     */
    private final class CaptureHandler extends Handler {

        CaptureHandler() {
            super(Looper.getMainLooper());
        }

        @Override
        public void handleMessage(Message message) {
            if (!scanning || handler != this) {
                return;
            }
            if (message.what == MSG_DECODE_SUCCEEDED) {
                scanning = false;
                Object[] decoded = (Object[]) message.obj;
                handleDecode((Result) decoded[0], (Bitmap) decoded[1]);
            } else if (message.what == MSG_DECODE_FAILED) {
                cameraManager.requestPreviewFrame(decodeHandler, MSG_DECODE);
            }
        }
    }

    /**
     * Decoder-thread side: reads a QR code from the centre square of one preview frame.
     */
    private final class DecodeHandler extends Handler {

        private final MultiFormatReader reader = new MultiFormatReader();

        DecodeHandler(Looper looper) {
            super(looper);
            Map<DecodeHintType, Object> hints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
            hints.put(DecodeHintType.POSSIBLE_FORMATS, Collections.singletonList(BarcodeFormat.QR_CODE));
            reader.setHints(hints);
        }

        @Override
        public void handleMessage(Message message) {
            if (message.what != MSG_DECODE) {
                return;
            }
            CaptureHandler target = handler;
            if (target == null) {
                return;
            }
            PlanarYUVLuminanceSource source = cameraManager.buildLuminanceSource((byte[]) message.obj,
                    message.arg1, message.arg2);
            Result rawResult = null;
            try {
                rawResult = reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
            } catch (ReaderException e) {
                // No code in this frame.
            } finally {
                reader.reset();
            }
            if (rawResult != null) {
                target.obtainMessage(MSG_DECODE_SUCCEEDED, new Object[] { rawResult, toBitmap(source) }).sendToTarget();
            } else {
                target.sendEmptyMessage(MSG_DECODE_FAILED);
            }
        }

        /**
         * Grey-scale, mutable image of the decoded square (same coordinates as the result points).
         */
        private Bitmap toBitmap(PlanarYUVLuminanceSource source) {
            int width = source.getWidth();
            int height = source.getHeight();
            byte[] luminance = source.getMatrix();
            int[] pixels = new int[width * height];
            for (int i = 0; i < pixels.length; i++) {
                int grey = luminance[i] & 0xff;
                pixels[i] = 0xFF000000 | (grey * 0x00010101);
            }
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
            return bitmap;
        }
    }
}
