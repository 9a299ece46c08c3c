package com.fenvovio.treasurehunt.constants;

/**
 * Movement types of the catch-me help arrow; the name is compared with the configured movement
 * type.
 */
public enum HelpArrowMovementType {
    Circular
}
