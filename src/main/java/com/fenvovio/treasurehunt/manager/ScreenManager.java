/*
 * Moves the player between game screens. It tracks the current level in shared preferences and
 * opens the activity that plays each level. A static table maps level type names to activity
 * classes; each move looks up the target level's config in the database, picks its activity from
 * that table, starts it and closes the current screen. incrementLevel moves the stored current
 * level forward or back along each level's next and previous links, and the moveToSpecificLevel
 * variants jump straight to a chosen level, falling back to the thank-you or tree-view screen when
 * no config is found. Further methods open side screens such as the score list, privacy policy and
 * gallery, and resetToFirstLevel clears stored progress for a new play.
 */
package com.fenvovio.treasurehunt.manager;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

import androidx.core.app.ActivityCompat;

import com.fenvovio.treasurehunt.AdvertisementScreenActivity;
import com.fenvovio.treasurehunt.AnimalSelectActivity;
import com.fenvovio.treasurehunt.BaseActivity;
import com.fenvovio.treasurehunt.BrailleActivity;
import com.fenvovio.treasurehunt.CatchMeActivity;
import com.fenvovio.treasurehunt.CompassActivity;
import com.fenvovio.treasurehunt.CompleteTheSentenceActivity;
import com.fenvovio.treasurehunt.ConfirmationGameEndActivity;
import com.fenvovio.treasurehunt.DisplayKmsCaloriesActivity;
import com.fenvovio.treasurehunt.FreeTextWithImageActivity;
import com.fenvovio.treasurehunt.GameIntroWelcomeActivity;
import com.fenvovio.treasurehunt.GameRedownloadActivity;
import com.fenvovio.treasurehunt.GameSelectActivity;
import com.fenvovio.treasurehunt.GameTreeViewActivity;
import com.fenvovio.treasurehunt.ImageCaptureAndShareActivity;
import com.fenvovio.treasurehunt.IncaSymbolSelectActivity;
import com.fenvovio.treasurehunt.InformationScreenActivity;
import com.fenvovio.treasurehunt.JigsawActivity;
import com.fenvovio.treasurehunt.JigsawFroyoActivity;
import com.fenvovio.treasurehunt.MatchImageActivity;
import com.fenvovio.treasurehunt.NavigationGridActivity;
import com.fenvovio.treasurehunt.NavigationMapActivity;
import com.fenvovio.treasurehunt.PersonalInformationActivity;
import com.fenvovio.treasurehunt.PrivacyPolicyActivity;
import com.fenvovio.treasurehunt.QuizActivity;
import com.fenvovio.treasurehunt.QuizWithTextActivity;
import com.fenvovio.treasurehunt.R;
import com.fenvovio.treasurehunt.RiddleActivity;
import com.fenvovio.treasurehunt.ScanIntermediateActivity;
import com.fenvovio.treasurehunt.ScoreListActivity;
import com.fenvovio.treasurehunt.ThankYouScreenActivity;
import com.fenvovio.treasurehunt.TrainActivity;
import com.fenvovio.treasurehunt.UserDetailsActivity;
import com.fenvovio.treasurehunt.VideoActivity;
import com.fenvovio.treasurehunt.VoiceActivity;
import com.fenvovio.treasurehunt.WebViewActivity;
import com.fenvovio.treasurehunt.constants.IntentKeys;
import com.fenvovio.treasurehunt.constants.LevelTypes;
import com.fenvovio.treasurehunt.constants.SharedPreferenceKeys;
import com.fenvovio.treasurehunt.dataacess.SharedPreferenceFactory;
import com.fenvovio.treasurehunt.dataacess.TreasureHuntSqlLiteAccess;
import com.fenvovio.treasurehunt.dto.GameConfigDto;
import com.fenvovio.treasurehunt.dto.ScreenConfigDto;
import com.fenvovio.treasurehunt.utils.UiUtils;

import java.util.HashMap;
import java.util.Map;

public class ScreenManager {
    /**
     * Shared by all instances and filled once when the class loads; a level is opened with
     * whatever class its type string maps to here.
     */
    private static Map<String, Class<? extends BaseActivity>> screenToActivityMapper = new HashMap<String, Class<? extends BaseActivity>>();
    private Activity activity;
    /**
     * Static, so each new ScreenManager replaces the database access used by every instance.
     */
    private static TreasureHuntSqlLiteAccess sqlLiteAccess;

    // Maps each level type to the activity that plays it.
    static {
        screenToActivityMapper.put(LevelTypes.NAVIGATION_GRID.toString(), NavigationGridActivity.class);
        screenToActivityMapper.put(LevelTypes.MAP.toString(), NavigationMapActivity.class);
        screenToActivityMapper.put(LevelTypes.ANIMAL.toString(), AnimalSelectActivity.class);
        screenToActivityMapper.put(LevelTypes.SYMBOL.toString(), IncaSymbolSelectActivity.class);
        screenToActivityMapper.put(LevelTypes.BRAILLE.toString(), BrailleActivity.class);
        screenToActivityMapper.put(LevelTypes.AUDIO.toString(), VoiceActivity.class);
        screenToActivityMapper.put(LevelTypes.IMAGE_MATCH.toString(), MatchImageActivity.class);
        screenToActivityMapper.put(LevelTypes.INGRIDIENTS.toString(), TrainActivity.class);
        screenToActivityMapper.put(LevelTypes.QRCODE.toString(), ScanIntermediateActivity.class);
        screenToActivityMapper.put(LevelTypes.QUIZ.toString(), QuizActivity.class);
        screenToActivityMapper.put(LevelTypes.QUIZ_TEXT.toString(), QuizWithTextActivity.class);
        screenToActivityMapper.put(LevelTypes.AD_SCREEN.toString(), AdvertisementScreenActivity.class);
        screenToActivityMapper.put(LevelTypes.VIDEO.toString(), VideoActivity.class);
        screenToActivityMapper.put(LevelTypes.INSTRUCTION_SCREEN_ICON.toString(),
                InformationScreenActivity.class);
        screenToActivityMapper.put(LevelTypes.MESSAGE.toString(),
                InformationScreenActivity.class);
        screenToActivityMapper.put(LevelTypes.INSTRUCTION_SCREEN_IMG.toString(),
                InformationScreenActivity.class);
        screenToActivityMapper.put(LevelTypes.INSTRUCTION_SCREEN_BASIC.toString(),
                InformationScreenActivity.class);
        screenToActivityMapper.put(LevelTypes.GAME_END_MESSAGE.toString(),
                ConfirmationGameEndActivity.class);
        screenToActivityMapper.put(LevelTypes.DISTANCE_CALORIES_MESSAGE.toString(), DisplayKmsCaloriesActivity.class);
        screenToActivityMapper.put(LevelTypes.WELCOME_SCREEN.toString(),
                GameIntroWelcomeActivity.class);
        screenToActivityMapper.put(LevelTypes.DISTANCE_CALORIES_MESSAGE.toString(),
                DisplayKmsCaloriesActivity.class);
        screenToActivityMapper.put(LevelTypes.COMPASS.toString(), CompassActivity.class);
        screenToActivityMapper.put(LevelTypes.RIDDLE.toString(), RiddleActivity.class);
        screenToActivityMapper.put(LevelTypes.COMPLETETHESENTENCE.toString(), CompleteTheSentenceActivity.class);
        screenToActivityMapper.put(LevelTypes.USERDETAILS.toString(), UserDetailsActivity.class);
        screenToActivityMapper.put(LevelTypes.BEACON.toString(), InformationScreenActivity.class);
        screenToActivityMapper.put(LevelTypes.PERSONAL_INFO.toString(), PersonalInformationActivity.class);
        screenToActivityMapper.put(LevelTypes.INSTRUCTION_WEB_URL.toString(), WebViewActivity.class);
        // Samsung devices always get the Froyo jigsaw; other devices get the newer one only on
        // Honeycomb (API 11) or later.
        if (Build.MANUFACTURER.equalsIgnoreCase("Samsung")) {
            screenToActivityMapper.put(LevelTypes.JIGSAW.toString(), JigsawFroyoActivity.class);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            screenToActivityMapper.put(LevelTypes.JIGSAW.toString(), JigsawActivity.class);
        } else {
            screenToActivityMapper.put(LevelTypes.JIGSAW.toString(), JigsawFroyoActivity.class);
        }
        screenToActivityMapper.put(LevelTypes.CATCHME.toString(), CatchMeActivity.class);
        screenToActivityMapper.put(LevelTypes.FREETEXT.toString(), FreeTextWithImageActivity.class);
    }

    public ScreenManager(Activity activity) {
        this.activity = activity;
        sqlLiteAccess = new TreasureHuntSqlLiteAccess(activity);
    }

    /**
     * Returns the live map, not a copy, so any change a caller makes alters navigation for every
     * instance.
     */
    public static Map<String, Class<? extends BaseActivity>> getScreenToActivityMapper() {
        return screenToActivityMapper;
    }

    /**
     * Moves forward with no extras and with the transition choice passed through.
     */
    public void moveToNextLevel(boolean showTransition) {
        HashMap<String, String> intentKeys = new HashMap<String, String>();
        moveToNextLevel(intentKeys, true, showTransition);
    }

    public void moveToNextLevel(HashMap<String, String> intentKeys, boolean isForward, boolean showTransition) {
        // The clue bag display is updated for the level being left; this runs before
        // moveToSpecificLevel changes the stored current level.
        sqlLiteAccess.updateDisplayForClueBag(sqlLiteAccess.getCurrentScreenConfig().getLevelId());
        moveToSpecificLevel(intentKeys, isForward, showTransition);
    }

    public void moveToSpecificLevel(HashMap<String, String> intentKeys, boolean isForward, boolean showTransition) {
        // incrementLevel has already stored the new level in preferences by the time its config is
        // read.
        long levelId = incrementLevel(isForward);
        ScreenConfigDto dto = sqlLiteAccess.getScreenConfigByLevelNum(levelId);
        Intent intent;
        // When no config exists for the new level id, the thank-you screen opens instead.
        if (dto == null) {
            intent = new Intent(activity, ThankYouScreenActivity.class);
        } else {
            intent = new Intent(activity, screenToActivityMapper.get(dto.getLevelType()));
        }
        // Each extra is copied as a string value; null extras are allowed and add nothing.
        if (intentKeys != null) {
            for (Map.Entry<String, String> entry : intentKeys.entrySet()) {
                intent.putExtra(entry.getKey(), entry.getValue());
            }
        }
        activity.startActivity(intent);
        // Forward moves slide toward the left and backward moves toward the right; with
        // showTransition false, no animation is overridden.
        if (showTransition) {
            if (isForward) {
                activity.overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_out);
            } else {
                activity.overridePendingTransition(R.anim.slide_right_out, R.anim.slide_right_in);
            }
        }
        // Closes the current screen once the new one has been started.
        ActivityCompat.finishAfterTransition(activity);
    }

    /**
     * Makes the given level the current one and opens it
     */
    public void moveToSpecificLevel(ScreenConfigDto screenConfigDto) {
        SharedPreferences preferences = SharedPreferenceFactory.getDefaultSharedPreferences(activity);
        // commit writes synchronously, so the current-config read on the next line sees the level
        // just stored.
        preferences.edit().putLong(SharedPreferenceKeys.currentLevel.toString(),
                screenConfigDto.getInternalId()).commit();
        ScreenConfigDto dto = sqlLiteAccess.getCurrentScreenConfig();
        Intent intent;
        if (dto == null) {
            intent = new Intent(activity, ThankYouScreenActivity.class);
        } else {
            intent = new Intent(activity, screenToActivityMapper.get(dto.getLevelType()));
        }
        activity.startActivity(intent);
        ActivityCompat.finishAfterTransition(activity);
    }

    public void moveToSpecificLevel(final String levelId) {
        // Looks the level up by its level id rather than by the stored current level.
        ScreenConfigDto dto = sqlLiteAccess.getLevelScreenConfig("" + levelId);
        Intent intent;
        if (dto == null) {
            // An unknown level id opens the tree view and leaves the stored current level
            // unchanged.
            intent = new Intent(activity, GameTreeViewActivity.class);
            activity.startActivity(intent);
            ActivityCompat.finishAfterTransition(activity);
        } else {
            SharedPreferences preferences = SharedPreferenceFactory.getDefaultSharedPreferences(activity);
            // Stores the internal id, the same key incrementLevel later reads as the current
            // level.
            preferences.edit().putLong(SharedPreferenceKeys.currentLevel.toString(),
                    dto.getInternalId()).commit();
            intent = new Intent(activity, screenToActivityMapper.get(dto.getLevelType()));
            activity.startActivity(intent);
            ActivityCompat.finishAfterTransition(activity);
        }
    }

    /**
     * this method is to increment the current level
     * 
     * @param isForward
     * @return new level
     */
    public long incrementLevel(boolean isForward) {
        SharedPreferences preferences = SharedPreferenceFactory.getDefaultSharedPreferences(activity);
        // 0 means no current level is stored, as after resetToFirstLevel removes the key.
        long levelId = preferences.getLong(SharedPreferenceKeys.currentLevel.toString(), 0);
        long newLevelId;
        if (isForward) {
            if (levelId != 0) {
                ScreenConfigDto configDto = sqlLiteAccess.getCurrentScreenConfig();
                newLevelId = configDto.getNextLevelId();
            } else {
                // From no stored level, a forward move always goes to level 1.
                newLevelId = levelId + 1;
            }
        } else {
            ScreenConfigDto configDto = sqlLiteAccess.getCurrentScreenConfig();
            // Backward moves follow the current level's previous link.
            newLevelId = configDto.getPrevLevelId();
        }
        // commit writes synchronously, so the caller's lookup of the returned level and later
        // reads agree with it.
        preferences.edit().putLong(SharedPreferenceKeys.currentLevel.toString(), newLevelId).commit();
        return newLevelId;
    }

    /**
     * This method is to remove the current level key from Preferences
     */
    public void resetToFirstLevel(GameConfigDto gameConfigDto) {
        SharedPreferences preferences = SharedPreferenceFactory.getDefaultSharedPreferences(activity);
        SharedPreferences.Editor edit = preferences.edit();
        // Removing the key makes the next forward incrementLevel start again at level 1.
        edit.remove(SharedPreferenceKeys.currentLevel.toString());
        // The feedback email is kept only for games that use a user name and password.
        if (!gameConfigDto.isUserNameAndPassword()) {
            edit.remove(SharedPreferenceKeys.userFeedBackEmail.toString());
        }
        edit.remove(SharedPreferenceKeys.showAllGames.toString());
        edit.commit();
        // After the preferences are cleared, the game id is saved, production mode is set, and the
        // game's clue bag display and font state are reset in the database.
        UiUtils.saveGameId(gameConfigDto, activity);
        UiUtils.moveToProductionMode(activity);
        sqlLiteAccess.updateDisplayClueBag(gameConfigDto.getId());
        sqlLiteAccess.updateFontState(gameConfigDto);
    }

    public void moveToTreeView(Activity activity) {
        Log.e("infoo", "onActivityResult seree");
        Intent intent = new Intent(activity, GameTreeViewActivity.class);
        activity.startActivity(intent);
        ActivityCompat.finishAfterTransition(activity);
    }

    public void goToGameSelectionScreen(Activity activity) {
        Intent intent = new Intent(activity, GameSelectActivity.class);
        // REORDER_TO_FRONT brings an existing game selection screen forward instead of stacking a
        // new one; the current screen is then finished.
        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        activity.startActivity(intent);
        activity.finish();
    }

    public void goToScoreBoard() {
        SharedPreferences preferences = SharedPreferenceFactory.getDefaultSharedPreferences(activity);
        Intent intent = new Intent(activity, ScoreListActivity.class);
        // Passes the current level id, or 0 when none is stored; the current screen stays open
        // under the score list.
        long levelId = preferences.getLong(SharedPreferenceKeys.currentLevel.toString(), 0);
        intent.putExtra("levelId", levelId);
        activity.startActivity(intent);
    }

    public void goToGameReDownloadScreen() {
        Intent intent = new Intent(activity, GameRedownloadActivity.class);
        activity.startActivity(intent);
        // Finishes the current screen, unlike the privacy policy and gallery screens, which open
        // on top of it.
        activity.finish();
    }

    public void goToPrivacyPolicyScreen() {
        Intent intent = new Intent(activity, PrivacyPolicyActivity.class);
        activity.startActivity(intent);
    }

    public void goToGallery(boolean onlyGallery) {
        Intent intent = new Intent(activity, ImageCaptureAndShareActivity.class);
        // The gallery flag is added only when requested; otherwise the extra is absent.
        if (onlyGallery) {
            intent.putExtra(IntentKeys.selectFromGallery.toString(), true);
        }
        activity.startActivity(intent);
    }
}
