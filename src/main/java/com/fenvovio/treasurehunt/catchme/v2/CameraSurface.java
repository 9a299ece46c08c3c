package com.fenvovio.treasurehunt.catchme.v2;

import android.content.Context;
import android.hardware.Camera;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.fenvovio.treasurehunt.qrcode.camera.CameraManager;

import java.io.IOException;

/**
 * Live back-camera preview used as the background of the catch-me AR screen (bgmode camera). The
 * camera is opened when the surface appears and freed by release() or when the surface goes.
 */
@SuppressWarnings("deprecation")
public class CameraSurface extends SurfaceView implements SurfaceHolder.Callback {

    private static final String TAG = CameraSurface.class.getSimpleName();
    private Camera camera;

    public CameraSurface(Context context) {
        super(context);
        getHolder().addCallback(this);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        try {
            camera = Camera.open();
            if (camera != null) {
                camera.setPreviewDisplay(holder);
            }
        } catch (IOException e) {
            Log.w(TAG, "Camera preview could not be shown", e);
            release();
        } catch (RuntimeException e) {
            // Camera.open throws RuntimeException when the camera is in use or not allowed.
            Log.w(TAG, "Camera could not be opened", e);
            release();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        if (camera == null) {
            return;
        }
        camera.stopPreview();
        camera.setDisplayOrientation(CameraManager.previewOrientation(getContext()));
        camera.startPreview();
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        release();
    }

    /**
     * Stops the preview and frees the camera.
     */
    public void release() {
        if (camera != null) {
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }
}
