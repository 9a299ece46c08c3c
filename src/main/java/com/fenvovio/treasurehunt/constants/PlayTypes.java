package com.fenvovio.treasurehunt.constants;

/**
 * Play types recorded in the game statistics.
 */
public enum PlayTypes {
    Regular
}
