package com.snackbar;

/**
 * Stand-in for the unpublished com.snackbar library (its API resembles com.nispok:snackbar, under
 * another package). The app uses only the nested position enum, which it passes to
 * BaseActivity.enableLevelTimeOut to say where the level time-out message appears.
 */
public class Snackbar {

    /**
     * Where the snackbar is shown on the screen.
     */
    public enum SnackbarPosition {
        TOP,
        BOTTOM
    }
}
