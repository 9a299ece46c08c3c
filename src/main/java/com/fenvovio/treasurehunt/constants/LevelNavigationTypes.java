package com.fenvovio.treasurehunt.constants;

/**
 * Page-navigation settings of a screen; the name is compared case-insensitively with the screen's
 * setting.
 */
public enum LevelNavigationTypes {
    DISABLE
}
