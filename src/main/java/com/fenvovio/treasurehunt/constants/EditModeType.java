package com.fenvovio.treasurehunt.constants;

/**
 * Kind of editor attached to a view in edit mode (see EditModeBuilder).
 */
public enum EditModeType {
    text,
    themetext,
    image,
    audio,
    coordinates,
    beacon
}
