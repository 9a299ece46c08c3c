package com.fenvovio.treasurehunt.constants;

/**
 * Keys of Intent extras; every use is the constant name through toString().
 */
public enum IntentKeys {
    gameList,
    gameSelect,
    position,
    routemap,
    imageName,
    selectFromGallery,
    copyGame,
    newVersion,
    gameStatusChange,
    startAutoPreview,
    startEmailService,
    runEmailService,
    startScoresService,
    runScoreService,
    startStatsService,
    runStatsService
}
