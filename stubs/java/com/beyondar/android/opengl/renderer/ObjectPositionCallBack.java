/*
 * Stand-in for the BeyondAR augmented-reality framework (com.beyondar.android, the modified fork this
 * app was built against), written from this app's calls. It draws nothing: it keeps the world's
 * objects, animates them and reports their projected screen positions to their callbacks.
 */
package com.beyondar.android.opengl.renderer;

import android.graphics.Rect;

/**
 * Told each frame where an object appears on the screen.
 */
public interface ObjectPositionCallBack {
    /**
     * @param rectOfObject screen rectangle of the object, in view pixels
     * @param position     screen x and y of the object's centre and its depth in front of the camera
     * @param inScreen     true when the object is in front of the camera and its centre is on screen
     */
    void updatePosition(Rect rectOfObject, float[] position, boolean inScreen);
}
