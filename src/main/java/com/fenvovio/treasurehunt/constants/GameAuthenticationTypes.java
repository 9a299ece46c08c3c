package com.fenvovio.treasurehunt.constants;

/**
 * Authentication types of a locked game; the names are compared case-insensitively with the game's
 * authentication type.
 */
public enum GameAuthenticationTypes {
    PASSWORD,
    USERNAME_PASSOWRD
}
