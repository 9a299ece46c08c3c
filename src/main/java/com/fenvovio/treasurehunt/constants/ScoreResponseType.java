package com.fenvovio.treasurehunt.constants;

/**
 * Results of the score upload; the name is looked for in the server's answer.
 */
public enum ScoreResponseType {
    Success
}
