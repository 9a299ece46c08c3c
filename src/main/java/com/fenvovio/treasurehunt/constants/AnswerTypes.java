package com.fenvovio.treasurehunt.constants;

/**
 * Answer-check modes of a screen; the name is compared with ScreenConfigDto.getAnswerType().
 */
public enum AnswerTypes {
    COMPLETE
}
