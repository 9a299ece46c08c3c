package com.fenvovio.treasurehunt.constants;

/**
 * Level (screen) types; the names are the level type strings of the game JSON and the keys of
 * ScreenManager's activity map.
 */
public enum LevelTypes {
    WELCOME_SCREEN,
    NAVIGATION_GRID,
    MAP,
    ANIMAL,
    SYMBOL,
    BRAILLE,
    AUDIO,
    IMAGE_MATCH,
    INGRIDIENTS,
    QRCODE,
    QUIZ,
    QUIZ_TEXT,
    AD_SCREEN,
    VIDEO,
    INSTRUCTION_SCREEN_ICON,
    INSTRUCTION_SCREEN_IMG,
    INSTRUCTION_SCREEN_BASIC,
    INSTRUCTION_WEB_URL,
    MESSAGE,
    GAME_END_MESSAGE,
    DISTANCE_CALORIES_MESSAGE,
    COMPASS,
    RIDDLE,
    COMPLETETHESENTENCE,
    USERDETAILS,
    PERSONAL_INFO,
    BEACON,
    JIGSAW,
    CATCHME,
    FREETEXT
}
