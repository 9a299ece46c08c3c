package com.fenvovio.treasurehunt.constants;

/**
 * Types of the feedback e-mails sent to the server; the name is sent as EmailDto.type.
 */
public enum EmailType {
    game
}
