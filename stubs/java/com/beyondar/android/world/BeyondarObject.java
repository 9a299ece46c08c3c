/*
 * Stand-in for the BeyondAR augmented-reality framework (com.beyondar.android, the modified fork this
 * app was built against), written from this app's calls. It draws nothing: it keeps the world's
 * objects, animates them and reports their projected screen positions to their callbacks.
 */
package com.beyondar.android.world;

import com.beyondar.android.opengl.renderer.ObjectPositionCallBack;
import com.beyondar.android.util.math.geom.Point3;

/**
 * Object placed in the world: position (x east, y north, z up), image, name, visibility, a maximum
 * on-screen height and an optional callback told its screen position.
 */
public class BeyondarObject {

    private final Point3 position = new Point3();
    private String imageUri;
    private String name;
    private boolean visible = true;
    private int maxHeight;
    private ObjectPositionCallBack objectPositionCallBack;

    public BeyondarObject() {
    }

    public void setPosition(float x, float y, float z) {
        position.x = x;
        position.y = y;
        position.z = z;
    }

    /** Returns the object's position (the live point, not a copy). */
    public Point3 getPosition() {
        return position;
    }

    /** Sets the image shown for the object (a file path or URI). */
    public void setImageUri(String imageUri) {
        this.imageUri = imageUri;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public boolean isVisible() {
        return visible;
    }

    /** Sets the largest height in pixels the object may take on screen; 0 means no limit. */
    public void setMaxHeight(int maxHeight) {
        this.maxHeight = maxHeight;
    }

    public int getMaxHeight() {
        return maxHeight;
    }

    public void setObjectPositionCallBack(ObjectPositionCallBack callBack) {
        this.objectPositionCallBack = callBack;
    }

    public ObjectPositionCallBack getObjectPositionCallBack() {
        return objectPositionCallBack;
    }

    @Override
    public String toString() {
        return "BeyondarObject[" + name + ", " + imageUri + "]";
    }
}
