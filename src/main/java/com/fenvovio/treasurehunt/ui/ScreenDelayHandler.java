package com.fenvovio.treasurehunt.ui;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task on the main thread after a delay, but only while the activity it belongs to is still
 * alive: a task that comes due after the activity finished is dropped.
 */
public class ScreenDelayHandler {

    private final Activity activity;
    private final Handler handler = new Handler(Looper.getMainLooper());

    public ScreenDelayHandler(Activity activity) {
        this.activity = activity;
    }

    /**
     * Posts the task to run after the given delay.
     *
     * @param task        the task to run on the main thread
     * @param delayMillis delay in milliseconds
     */
    public void postDelayed(final Runnable task, long delayMillis) {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!activity.isFinishing() && !activity.isDestroyed()) {
                    task.run();
                }
            }
        }, delayMillis);
    }
}
