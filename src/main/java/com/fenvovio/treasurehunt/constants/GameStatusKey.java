package com.fenvovio.treasurehunt.constants;

/**
 * Game status values of the server (live or draft); the names are compared with the game status
 * and used in resource folder ids.
 */
public enum GameStatusKey {
    live,
    draft
}
