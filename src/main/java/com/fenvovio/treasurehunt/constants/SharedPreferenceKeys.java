package com.fenvovio.treasurehunt.constants;

/**
 * Keys of the app's SharedPreferences and SecurePreferences; every use is the constant name
 * through toString().
 */
public enum SharedPreferenceKeys {
    currentActivity,
    currentLevel,
    levelId,
    editMode,
    enableAutoPreview,
    showAllGames,
    showDraftGames,
    adminUserName,
    userEmail,
    userPassword,
    userFeedBackEmail,
    isGuestLoginedIn,
    country,
    latitude,
    longitude,
    downloadStatus,
    progressStatus,
    errorMessage
}
