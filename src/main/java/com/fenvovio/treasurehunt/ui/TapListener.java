package com.fenvovio.treasurehunt.ui;

import android.view.MotionEvent;
import android.view.View;

/**
 * Touch listener that counts quick taps on a view and runs {@link #executeAction(View, MotionEvent)}
 * once the given number of taps is reached. A pause longer than {@link #MAX_TAP_INTERVAL} between
 * two taps starts the count again.
 */
public abstract class TapListener implements View.OnTouchListener {

    /** Longest pause in milliseconds between two taps of one series. */
    private static final long MAX_TAP_INTERVAL = 1000;

    private final int tapsRequired;
    private int tapCount;
    private long lastTapTime;

    /**
     * @param tapsRequired number of taps that triggers the action
     */
    public TapListener(int tapsRequired) {
        this.tapsRequired = tapsRequired;
    }

    /**
     * Counts a tap on every finger lift. The touch is consumed so that the lift of the same gesture
     * reaches this listener.
     */
    @Override
    public boolean onTouch(View view, MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_UP) {
            long now = event.getEventTime();
            if (now - lastTapTime > MAX_TAP_INTERVAL) {
                tapCount = 0;
            }
            lastTapTime = now;
            tapCount++;
            if (tapCount >= tapsRequired) {
                tapCount = 0;
                executeAction(view, event);
            }
        }
        return true;
    }

    /**
     * Runs when the required number of taps has been reached.
     *
     * @param view  the tapped view
     * @param event the event of the last tap
     */
    public abstract void executeAction(View view, MotionEvent event);
}
