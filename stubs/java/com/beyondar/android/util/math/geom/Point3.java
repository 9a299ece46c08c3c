/*
 * Stand-in for the BeyondAR augmented-reality framework (com.beyondar.android, the modified fork this
 * app was built against), written from this app's calls. It draws nothing: it keeps the world's
 * objects, animates them and reports their projected screen positions to their callbacks.
 */
package com.beyondar.android.util.math.geom;

/**
 * Point in 3D space.
 */
public class Point3 {

    public float x;
    public float y;
    public float z;

    public Point3() {
    }

    public Point3(float x, float y, float z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }
}
