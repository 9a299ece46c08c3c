/*
 * Stand-in for the BeyondAR augmented-reality framework (com.beyondar.android, the modified fork this
 * app was built against), written from this app's calls. It draws nothing: it keeps the world's
 * objects, animates them and reports their projected screen positions to their callbacks.
 */
package com.beyondar.android.view;

import android.content.Context;
import android.graphics.Rect;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Looper;

import com.beyondar.android.opengl.renderer.ObjectAnimationCallBack;
import com.beyondar.android.sensor.BeyondarSensorManager;
import com.beyondar.android.util.math.geom.Point3;
import com.beyondar.android.world.BeyondarObject;
import com.beyondar.android.world.BeyondarObjectList;
import com.beyondar.android.world.World;

/**
 * AR view of a {@link World}. It renders nothing (no GL renderer is set); while resumed it runs a
 * frame loop on the main looper that animates the objects, projects each visible object through a
 * camera looking out of the back of the device (orientation from {@link BeyondarSensorManager}) and
 * reports the result to the object's position callback.
 */
public class BeyondarGLSurfaceView extends GLSurfaceView {

    private static final long FRAME_MILLIS = 33;
    /** Horizontal field of view of the virtual camera, in degrees. */
    private static final double FIELD_OF_VIEW = 60;
    /** Edge length of an object in world units. */
    private static final float OBJECT_SIZE = 1f;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private World world;
    private boolean running;

    private final Runnable frame = new Runnable() {
        @Override
        public void run() {
            if (!running) {
                return;
            }
            if (world != null) {
                renderFrame();
            }
            handler.postDelayed(this, FRAME_MILLIS);
        }
    };

    public BeyondarGLSurfaceView(Context context) {
        super(context);
    }

    /** Sets the world shown by this view. */
    public void setWorld(World world) {
        this.world = world;
    }

    /** Returns the world shown by this view. */
    public World getWorld() {
        return world;
    }

    /** Stops the frame loop. */
    @Override
    public void onPause() {
        running = false;
        handler.removeCallbacks(frame);
    }

    /** Starts the frame loop. */
    @Override
    public void onResume() {
        if (!running) {
            running = true;
            handler.post(frame);
        }
    }

    private void renderFrame() {
        float[] rotation = new float[9];
        BeyondarSensorManager.getRotationMatrix(rotation);
        int width = getWidth();
        int height = getHeight();
        double focal = (width / 2.0) / Math.tan(Math.toRadians(FIELD_OF_VIEW / 2));
        for (BeyondarObjectList list : world.getBeyondarObjectLists()) {
            for (int i = 0; i < list.size(); i++) {
                BeyondarObject object = list.get(i);
                if (object instanceof ObjectAnimationCallBack) {
                    ((ObjectAnimationCallBack) object).animate();
                }
                if (object.isVisible() && object.getObjectPositionCallBack() != null && width > 0 && height > 0) {
                    project(object, rotation, focal, width, height);
                }
            }
        }
    }

    private void project(BeyondarObject object, float[] r, double focal, int width, int height) {
        Point3 p = object.getPosition();
        // World to device coordinates: the transpose of the device-to-world rotation.
        double dx = r[0] * p.x + r[3] * p.y + r[6] * p.z;
        double dy = r[1] * p.x + r[4] * p.y + r[7] * p.z;
        double dz = r[2] * p.x + r[5] * p.y + r[8] * p.z;
        // The camera looks along the device's negative z axis.
        double depth = -dz;
        float[] position = new float[3];
        Rect rect = new Rect();
        boolean inScreen = false;
        if (depth > 0) {
            float sx = (float) (width / 2.0 + focal * dx / depth);
            float sy = (float) (height / 2.0 - focal * dy / depth);
            int size = (int) (focal * OBJECT_SIZE / depth);
            if (object.getMaxHeight() > 0) {
                size = Math.min(size, object.getMaxHeight());
            }
            rect.set((int) sx - size / 2, (int) sy - size / 2, (int) sx + size / 2, (int) sy + size / 2);
            position[0] = sx;
            position[1] = sy;
            position[2] = (float) depth;
            inScreen = sx >= 0 && sx < width && sy >= 0 && sy < height;
        }
        object.getObjectPositionCallBack().updatePosition(rect, position, inScreen);
    }
}
