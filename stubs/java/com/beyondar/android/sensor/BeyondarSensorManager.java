/*
 * Stand-in for the BeyondAR augmented-reality framework (com.beyondar.android, the modified fork this
 * app was built against), written from this app's calls. It draws nothing: it keeps the world's
 * objects, animates them and reports their projected screen positions to their callbacks.
 */
package com.beyondar.android.sensor;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.view.View;

import com.beyondar.android.opengl.renderer.ObjectPositionCallBack;

/**
 * Keeps the device orientation from the accelerometer and the magnetometer while resumed. The
 * latest rotation matrix (device to world: x east, y north, z up) is read by the AR view to project
 * objects; the position callback given to resume is redrawn on every orientation change when it is
 * a view.
 */
public class BeyondarSensorManager {

    private static final float[] rotationMatrix = {1, 0, 0, 0, 1, 0, 0, 0, 1};
    private static final float[] gravity = new float[3];
    private static final float[] geomagnetic = new float[3];
    private static boolean hasGravity;
    private static boolean hasGeomagnetic;
    private static ObjectPositionCallBack positionCallBack;

    private static final SensorEventListener listener = new SensorEventListener() {
        @Override
        public void onSensorChanged(SensorEvent event) {
            if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
                System.arraycopy(event.values, 0, gravity, 0, 3);
                hasGravity = true;
            } else if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
                System.arraycopy(event.values, 0, geomagnetic, 0, 3);
                hasGeomagnetic = true;
            }
            if (hasGravity && hasGeomagnetic) {
                float[] matrix = new float[9];
                if (SensorManager.getRotationMatrix(matrix, null, gravity, geomagnetic)) {
                    synchronized (rotationMatrix) {
                        System.arraycopy(matrix, 0, rotationMatrix, 0, 9);
                    }
                    if (positionCallBack instanceof View) {
                        ((View) positionCallBack).postInvalidate();
                    }
                }
            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
            // Accuracy changes do not change the orientation.
        }
    };

    private BeyondarSensorManager() {
    }

    /**
     * Starts listening to the orientation sensors; the callback is redrawn on each change.
     */
    public static void resume(SensorManager sensorManager, ObjectPositionCallBack callBack) {
        positionCallBack = callBack;
        sensorManager.unregisterListener(listener);
        Sensor accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        Sensor magnetometer = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
        if (accelerometer != null) {
            sensorManager.registerListener(listener, accelerometer, SensorManager.SENSOR_DELAY_GAME);
        }
        if (magnetometer != null) {
            sensorManager.registerListener(listener, magnetometer, SensorManager.SENSOR_DELAY_GAME);
        }
    }

    /** Stops listening to the orientation sensors. */
    public static void pause(SensorManager sensorManager) {
        sensorManager.unregisterListener(listener);
        positionCallBack = null;
    }

    /** Copies the latest device-to-world rotation matrix (3x3, row-major) into out. */
    public static void getRotationMatrix(float[] out) {
        synchronized (rotationMatrix) {
            System.arraycopy(rotationMatrix, 0, out, 0, 9);
        }
    }
}
