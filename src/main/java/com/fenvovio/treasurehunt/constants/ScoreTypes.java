package com.fenvovio.treasurehunt.constants;

/**
 * Score list types sent to the server: the player's own scores or all scores.
 */
public enum ScoreTypes {
    MyScores,
    GetAllScores
}
