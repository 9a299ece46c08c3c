package com.fenvovio.treasurehunt.constants;

/**
 * Map marker display types; the name is compared with the game's marker display type.
 */
public enum MarkerDisplayTypes {
    TILLCURRENTLEVEL
}
