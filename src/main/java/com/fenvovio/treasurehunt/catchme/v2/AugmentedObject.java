/*
 * Moves a world object around a circle of radius 2 in the x-z plane, centred on the position it
 * was created at, while y stays fixed. Each animate() call advances the orbit angle by the time
 * since the previous call. For target objects, the direction of travel is re-picked at random at
 * most once every 4 seconds.
 */
package com.fenvovio.treasurehunt.catchme.v2;

import com.beyondar.android.opengl.renderer.ObjectAnimationCallBack;
import com.beyondar.android.world.BeyondarObject;

public class AugmentedObject extends BeyondarObject implements ObjectAnimationCallBack {

    private double angle = 0d;
    private double radius = 2d;

    /**
     * Sign of each angle step, either 1 or -1; only target objects ever change it.
     */
    private int subtract = 1;

    private long previousTime = System.currentTimeMillis();
    private long lastUpdateTime = System.currentTimeMillis();

    private long startTime = System.nanoTime();
    private boolean isTargetObject;
    private float initialX;
    private float initialY;
    private float initialZ;

    public AugmentedObject(long id, boolean isTargetObject, float x, float y, float z) {
        super();
        this.isTargetObject = isTargetObject;
        this.setPosition(x, y, z);
        this.initialX = x;
        this.initialY = y;
        this.initialZ = z;
    }

    @Override public void animate() {

        long currentTime = System.currentTimeMillis();

        if (isTargetObject && (currentTime - lastUpdateTime) >= 1000 * 4) {
            // An integer from 0 to 99 is drawn, and its parity picks the direction with even odds.
            if (((int) (Math.random() * 100D) % 2) == 0) {
                subtract = 1;
            } else {
                subtract = -1;
            }
            lastUpdateTime = currentTime;
        }

        long diff = System.nanoTime() - startTime;

        float elapsedSeconds = diff / 1000000000F;

        // Orbit speed is 40 degrees per second of real time, so a 0.5 s frame moves the angle by
        // 20 degrees whatever the frame rate, in the direction last picked for the target.
        float angleDiff = 40 * elapsedSeconds;

        angle += subtract * angleDiff;

        previousTime = currentTime;

        // Restarting the clock here makes the next call measure only its own interval, so the
        // angle accumulates per frame instead of from creation.
        startTime = System.nanoTime();

        // Example: at angle 90 the cosine is 0 and the sine is 1, so the object sits at (initialX,
        // initialY, initialZ + 2).
        this.setPosition((float) (radius * Math.cos(Math.toRadians(angle))) + initialX, initialY,
                (float) (radius * Math.sin(Math.toRadians(angle))) + initialZ);
    }

}
