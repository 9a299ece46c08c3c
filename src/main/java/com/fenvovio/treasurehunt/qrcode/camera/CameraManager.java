package com.fenvovio.treasurehunt.qrcode.camera;

import android.content.Context;
import android.hardware.Camera;
import android.os.Handler;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.WindowManager;

import com.google.zxing.PlanarYUVLuminanceSource;

import java.io.IOException;
import java.util.List;

/**
 * Camera of the QR scanner: opens the back camera on a preview surface, hands single preview frames
 * to a Handler and cuts the centre square (the viewfinder frame) out of a frame for decoding.
 */
@SuppressWarnings("deprecation")
public final class CameraManager {

    /** Side of the scanning square as a share of the shorter side of the frame (and of the view). */
    public static final float FRAME_SHARE = 0.625f;

    private final Context context;
    private Camera camera;
    private int displayOrientation;
    private boolean previewing;
    private final FramePreviewCallback previewCallback = new FramePreviewCallback();

    public CameraManager(Context context) {
        this.context = context;
    }

    /**
     * Opens the back camera (once) and shows its preview on the given surface.
     *
     * @throws IOException when there is no camera or the surface cannot be used
     */
    public synchronized void openDriver(SurfaceHolder holder) throws IOException {
        if (camera == null) {
            int cameraId = findBackCamera();
            camera = cameraId >= 0 ? Camera.open(cameraId) : Camera.open();
            if (camera == null) {
                throw new IOException("No camera available");
            }
            Camera.Parameters parameters = camera.getParameters();
            List<String> focusModes = parameters.getSupportedFocusModes();
            if (focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
                camera.setParameters(parameters);
            }
            displayOrientation = previewOrientation(context);
            camera.setDisplayOrientation(displayOrientation);
        }
        camera.setPreviewDisplay(holder);
    }

    /**
     * Stops the preview and releases the camera.
     */
    public synchronized void closeDriver() {
        if (camera != null) {
            stopPreview();
            camera.release();
            camera = null;
        }
    }

    public synchronized void startPreview() {
        if (camera != null && !previewing) {
            Camera.Size size = camera.getParameters().getPreviewSize();
            previewCallback.setFrameSize(size.width, size.height);
            camera.startPreview();
            previewing = true;
        }
    }

    public synchronized void stopPreview() {
        if (camera != null && previewing) {
            camera.setOneShotPreviewCallback(null);
            camera.stopPreview();
            previewCallback.setHandler(null, 0);
            previewing = false;
        }
    }

    /**
     * Sends the next preview frame to the handler as message {@code what}: obj = the NV21 bytes,
     * arg1 = frame width, arg2 = frame height.
     */
    public synchronized void requestPreviewFrame(Handler handler, int what) {
        if (camera != null && previewing) {
            previewCallback.setHandler(handler, what);
            camera.setOneShotPreviewCallback(previewCallback);
        }
    }

    /**
     * Luminance of the centre square of a preview frame (the part under the viewfinder frame).
     */
    public PlanarYUVLuminanceSource buildLuminanceSource(byte[] data, int width, int height) {
        int side = (int) (Math.min(width, height) * FRAME_SHARE);
        int left = (width - side) / 2;
        int top = (height - side) / 2;
        return new PlanarYUVLuminanceSource(data, width, height, left, top, side, side, false);
    }

    /**
     * Degrees the preview is turned clockwise on the screen.
     */
    public int getDisplayOrientation() {
        return displayOrientation;
    }

    private static int findBackCamera() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int id = 0; id < Camera.getNumberOfCameras(); id++) {
            Camera.getCameraInfo(id, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                return id;
            }
        }
        return -1;
    }

    /**
     * Degrees to turn the preview of the first back camera so that it matches the screen.
     */
    public static int previewOrientation(Context context) {
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        int degrees;
        switch (windowManager.getDefaultDisplay().getRotation()) {
            case Surface.ROTATION_90:
                degrees = 90;
                break;
            case Surface.ROTATION_180:
                degrees = 180;
                break;
            case Surface.ROTATION_270:
                degrees = 270;
                break;
            default:
                degrees = 0;
                break;
        }
        // Back cameras are mounted landscape (90 degrees) on most phones; used when no info exists.
        int sensorOrientation = 90;
        int backCamera = findBackCamera();
        if (backCamera >= 0) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            Camera.getCameraInfo(backCamera, info);
            sensorOrientation = info.orientation;
        }
        return (sensorOrientation - degrees + 360) % 360;
    }

    /**
     * Hands one preview frame to the handler that asked for it.
     */
    private static final class FramePreviewCallback implements Camera.PreviewCallback {
        private Handler handler;
        private int what;
        private int frameWidth;
        private int frameHeight;

        synchronized void setFrameSize(int width, int height) {
            this.frameWidth = width;
            this.frameHeight = height;
        }

        synchronized void setHandler(Handler handler, int what) {
            this.handler = handler;
            this.what = what;
        }

        @Override
        public synchronized void onPreviewFrame(byte[] data, Camera camera) {
            if (handler != null && data != null) {
                handler.obtainMessage(what, frameWidth, frameHeight, data).sendToTarget();
                handler = null;
            }
        }
    }
}
