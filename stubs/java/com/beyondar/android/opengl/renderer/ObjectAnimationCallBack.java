/*
 * Stand-in for the BeyondAR augmented-reality framework (com.beyondar.android, the modified fork this
 * app was built against), written from this app's calls. It draws nothing: it keeps the world's
 * objects, animates them and reports their projected screen positions to their callbacks.
 */
package com.beyondar.android.opengl.renderer;

/**
 * Implemented by world objects that move themselves; called once per frame before the object is
 * projected.
 */
public interface ObjectAnimationCallBack {
    void animate();
}
