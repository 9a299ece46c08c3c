package com.fenvovio.treasurehunt.constants;

/**
 * Background modes of the catch-me screens; the names are parsed with valueOf from the screen's
 * bgmode.
 */
public enum ScreenBackgroundModes {
    camera,
    fixed,
    useralbum
}
