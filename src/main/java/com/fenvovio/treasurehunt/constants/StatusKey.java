package com.fenvovio.treasurehunt.constants;

/**
 * Result statuses of the asynchronous server calls, passed to AsyncProgressTracker.finished.
 */
public enum StatusKey {
    OK,
    networkError,
    offline,
    versionCheck,
    zipFileCorrupted
}
