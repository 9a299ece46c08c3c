package com.fenvovio.treasurehunt.dataacess;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Bundle;
import android.text.TextUtils;

import com.fenvovio.treasurehunt.constants.LevelTypes;
import com.fenvovio.treasurehunt.constants.SharedPreferenceKeys;
import com.fenvovio.treasurehunt.dto.BandDto;
import com.fenvovio.treasurehunt.dto.ClueBagDto;
import com.fenvovio.treasurehunt.dto.DropdownsDto;
import com.fenvovio.treasurehunt.dto.EmailDto;
import com.fenvovio.treasurehunt.dto.GameConfigDto;
import com.fenvovio.treasurehunt.dto.GameStatisticsDto;
import com.fenvovio.treasurehunt.dto.LanguageDto;
import com.fenvovio.treasurehunt.dto.ScoreDto;
import com.fenvovio.treasurehunt.dto.ScoreRequestDto;
import com.fenvovio.treasurehunt.dto.ScreenConfigDto;
import com.fenvovio.treasurehunt.dto.TransactionDetailsDto;
import com.fenvovio.treasurehunt.dto.UserProfileDto;
import com.fenvovio.treasurehunt.dto.UserScoreDetailsDto;
import com.fenvovio.treasurehunt.utils.UiUtils;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;

/**
 * SQLite data layer of the app: the downloaded game (one at a time) and its screens, play
 * progress, scores, level timers, statistics, player profiles, transactions, queued e-mails,
 * languages, cached dropdowns and saved activity extras. DTOs are kept as Gson JSON next to the
 * columns the queries need. All instances share one SQLiteOpenHelper per application context, so
 * the methods may be called from the main thread and from background services alike. The
 * constructor is cheap; the database is opened on first use. Lists are returned as ArrayList
 * (Serializable) because TreasureHuntContentProvider hands results out with putSerializable.
 */
public class TreasureHuntSqlLiteAccess {

    private static final String DATABASE_NAME = "treasurehunt.db";
    private static final int DATABASE_VERSION = 1;

    private static final String TABLE_GAME_CONFIG = "game_config";
    private static final String TABLE_SCREEN_CONFIG = "screen_config";
    private static final String TABLE_CLUE_BAG = "clue_bag";
    private static final String TABLE_SCORE = "score";
    private static final String TABLE_LEVEL_TIMER = "level_timer";
    private static final String TABLE_STATISTICS = "statistics";
    private static final String TABLE_LANGUAGE = "language";
    private static final String TABLE_USER_PROFILE = "user_profile";
    private static final String TABLE_LATEST_USER_PROFILE = "latest_user_profile";
    private static final String TABLE_TRANSACTION = "user_transaction";
    private static final String TABLE_EMAIL = "email";
    private static final String TABLE_DROPDOWNS = "dropdowns";
    private static final String TABLE_ACTIVITY_STATE = "activity_state";
    private static final String[] ALL_TABLES = {TABLE_GAME_CONFIG, TABLE_SCREEN_CONFIG, TABLE_CLUE_BAG,
            TABLE_SCORE, TABLE_LEVEL_TIMER, TABLE_STATISTICS, TABLE_LANGUAGE, TABLE_USER_PROFILE,
            TABLE_LATEST_USER_PROFILE, TABLE_TRANSACTION, TABLE_EMAIL, TABLE_DROPDOWNS, TABLE_ACTIVITY_STATE};

    private static final String[] CREATE_STATEMENTS = {
            "CREATE TABLE game_config (game_id TEXT PRIMARY KEY, is_valid INTEGER NOT NULL DEFAULT 0, json TEXT NOT NULL)",
            "CREATE TABLE screen_config (internal_id INTEGER PRIMARY KEY, level_id TEXT, level_number TEXT, "
                    + "level_group_id TEXT, level_type TEXT, is_visited INTEGER NOT NULL DEFAULT 0, json TEXT NOT NULL)",
            "CREATE TABLE clue_bag (_id INTEGER PRIMARY KEY AUTOINCREMENT, game_id TEXT, level_id TEXT, "
                    + "clue_image TEXT, level_type TEXT, display INTEGER NOT NULL DEFAULT 0)",
            "CREATE TABLE score (_id INTEGER PRIMARY KEY AUTOINCREMENT, level_id TEXT, game_id INTEGER, "
                    + "attempt_id INTEGER, email TEXT, start_time TEXT, end_time TEXT, play_duration INTEGER, "
                    + "no_of_attempts INTEGER, attempts_score INTEGER, time_score INTEGER, is_sent TEXT)",
            "CREATE TABLE level_timer (internal_id INTEGER PRIMARY KEY, start_time INTEGER, "
                    + "no_of_attempts INTEGER NOT NULL DEFAULT 0)",
            "CREATE TABLE statistics (_id INTEGER PRIMARY KEY AUTOINCREMENT, folder_id TEXT, game_id TEXT, "
                    + "has_game_ended INTEGER NOT NULL DEFAULT 0, json TEXT NOT NULL)",
            "CREATE TABLE language (_id INTEGER PRIMARY KEY AUTOINCREMENT, json TEXT NOT NULL)",
            "CREATE TABLE user_profile (_id INTEGER PRIMARY KEY AUTOINCREMENT, email TEXT, "
                    + "is_sent INTEGER NOT NULL DEFAULT 0, json TEXT NOT NULL)",
            "CREATE TABLE latest_user_profile (_id INTEGER PRIMARY KEY AUTOINCREMENT, json TEXT NOT NULL)",
            "CREATE TABLE user_transaction (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + "is_sent INTEGER NOT NULL DEFAULT 0, json TEXT NOT NULL)",
            "CREATE TABLE email (_id INTEGER PRIMARY KEY AUTOINCREMENT, json TEXT NOT NULL)",
            "CREATE TABLE dropdowns (_id INTEGER PRIMARY KEY AUTOINCREMENT, json TEXT NOT NULL)",
            "CREATE TABLE activity_state (activity TEXT NOT NULL, extra_key TEXT NOT NULL, extra_value TEXT, "
                    + "PRIMARY KEY (activity, extra_key))"};

    /**
     * GameConfigDto JSON properties that make up the font/text state written by updateFontState.
     */
    private static final String[] FONT_STATE_KEYS = {"textStyle", "informationFont", "informationTextStyle",
            "adTextStyle", "popupTextStyle", "clueBagTextStyle", "buttonTextStyle", "textboxTextFont",
            "textboxTextSize", "textboxTextColor"};

    private static final String TRUE = Boolean.TRUE.toString();
    private static final Gson GSON = new Gson();

    private static DatabaseHelper databaseHelper;
    private static Context helperContext;

    private final Context context;

    /**
     * Keeps the context only; the database is opened lazily on the first call.
     */
    public TreasureHuntSqlLiteAccess(Context context) {
        this.context = context;
    }

    /**
     * Creates the tables; there is only one schema version.
     */
    private static final class DatabaseHelper extends SQLiteOpenHelper {

        DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            for (String statement : CREATE_STATEMENTS) {
                db.execSQL(statement);
            }
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            for (String table : ALL_TABLES) {
                db.execSQL("DROP TABLE IF EXISTS " + table);
            }
            onCreate(db);
        }
    }

    /**
     * The shared database of the application. The context is resolved here and not in the
     * constructor, because activities create this object in field initialisers.
     */
    private SQLiteDatabase getDatabase() {
        Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        synchronized (TreasureHuntSqlLiteAccess.class) {
            if (databaseHelper == null || helperContext != appContext) {
                if (databaseHelper != null) {
                    databaseHelper.close();
                }
                databaseHelper = new DatabaseHelper(appContext);
                helperContext = appContext;
            }
            return databaseHelper.getWritableDatabase();
        }
    }

    private static String nonNull(String value) {
        return value == null ? "" : value;
    }

    private static ContentValues jsonValues(Object dto) {
        ContentValues values = new ContentValues();
        values.put("json", GSON.toJson(dto));
        return values;
    }

    /**
     * The "json" column of the matching rows, in row order.
     */
    private List<String> queryJson(String table, String selection, String[] selectionArgs, String orderBy) {
        List<String> result = new ArrayList<String>();
        Cursor cursor = getDatabase().query(table, new String[]{"json"}, selection, selectionArgs, null, null, orderBy);
        try {
            while (cursor.moveToNext()) {
                result.add(cursor.getString(0));
            }
        } finally {
            cursor.close();
        }
        return result;
    }

    private <T> ArrayList<T> fromJsonList(List<String> jsonList, Class<T> type) {
        ArrayList<T> result = new ArrayList<T>();
        for (String json : jsonList) {
            result.add(GSON.fromJson(json, type));
        }
        return result;
    }

    // ------------------------------------------------------------------ game configuration

    /**
     * Configuration of the stored game (theme, fonts, timeouts, flags, bands, clue bag; clues and
     * subClues are kept in the screen table), or null when no game is stored.
     */
    public GameConfigDto getGameConfiguration() {
        return readGameConfiguration(null, null);
    }

    /**
     * Stored configuration of the game with the given unique (resource folder) id, or null.
     */
    public GameConfigDto getGameConfiguration(String gameId) {
        if (gameId == null) {
            return null;
        }
        return readGameConfiguration("game_id = ?", new String[]{gameId});
    }

    private GameConfigDto readGameConfiguration(String selection, String[] selectionArgs) {
        Cursor cursor = getDatabase().query(TABLE_GAME_CONFIG, new String[]{"json", "is_valid"}, selection,
                selectionArgs, null, null, null, "1");
        try {
            if (!cursor.moveToFirst()) {
                return null;
            }
            GameConfigDto gameConfig = GSON.fromJson(cursor.getString(0), GameConfigDto.class);
            gameConfig.setIsValid(cursor.getInt(1));
            return gameConfig;
        } finally {
            cursor.close();
        }
    }

    /**
     * Stores a downloaded game: the game row, every clue and subClue as a screen row and the clue
     * bag. The row is keyed by the current game's resource folder id (UiUtils.getGameId, saved by
     * the adapter before the download), falling back to the configuration's id; the stored
     * configuration carries that key as its id. Screens without an internalId get the next free
     * one (clues first, so a plain list is numbered 1..n), and clues without next/prev links are
     * linked in list order, which is the order ScreenManager walks.
     */
    public void initialiseGameConfigData(GameConfigDto gameConfig) {
        String folderId = UiUtils.getGameId(context);
        String gameId = TextUtils.isEmpty(folderId) ? gameConfig.getId() : folderId;
        SQLiteDatabase db = getDatabase();
        db.beginTransaction();
        try {
            JsonObject gameJson = GSON.toJsonTree(gameConfig).getAsJsonObject();
            gameJson.remove("clues");
            gameJson.remove("subClues");
            gameJson.addProperty("id", gameId);
            ContentValues values = new ContentValues();
            values.put("game_id", gameId);
            values.put("is_valid", gameConfig.getIsValid());
            values.put("json", GSON.toJson(gameJson));
            db.insertWithOnConflict(TABLE_GAME_CONFIG, null, values, SQLiteDatabase.CONFLICT_REPLACE);
            insertScreens(db, gameConfig.getClues(), gameConfig.getSubClues());
            insertClueBag(db, gameId, gameConfig.getClueBag());
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    private void insertScreens(SQLiteDatabase db, List<ScreenConfigDto> clues, List<ScreenConfigDto> subClues) {
        List<ScreenConfigDto> screens = new ArrayList<ScreenConfigDto>();
        if (clues != null) {
            screens.addAll(clues);
        }
        if (subClues != null) {
            screens.addAll(subClues);
        }
        long nextFreeId = 1;
        for (ScreenConfigDto screen : screens) {
            nextFreeId = Math.max(nextFreeId, screen.getInternalId() + 1);
        }
        for (ScreenConfigDto screen : screens) {
            if (screen.getInternalId() == 0) {
                screen.setInternalId(nextFreeId++);
            }
        }
        if (clues != null) {
            for (int i = 0; i < clues.size(); i++) {
                ScreenConfigDto clue = clues.get(i);
                if (clue.getNextLevelId() == 0 && i + 1 < clues.size()) {
                    clue.setNextLevelId(clues.get(i + 1).getInternalId());
                }
                if (clue.getPrevLevelId() == 0 && i > 0) {
                    clue.setPrevLevelId(clues.get(i - 1).getInternalId());
                }
            }
        }
        for (ScreenConfigDto screen : screens) {
            ContentValues values = jsonValues(screen);
            values.put("internal_id", screen.getInternalId());
            values.put("level_id", screen.getLevelId());
            values.put("level_number", screen.getLevelNumber());
            values.put("level_group_id", screen.getLevelGroupId());
            values.put("level_type", screen.getLevelType());
            values.put("is_visited", screen.getIsScreenVisited());
            db.insertWithOnConflict(TABLE_SCREEN_CONFIG, null, values, SQLiteDatabase.CONFLICT_REPLACE);
        }
    }

    private void insertClueBag(SQLiteDatabase db, String gameId, List<ClueBagDto> clueBag) {
        if (clueBag == null) {
            return;
        }
        for (ClueBagDto clue : clueBag) {
            ContentValues values = new ContentValues();
            values.put("game_id", gameId);
            values.put("level_id", clue.getLevelId());
            values.put("clue_image", clue.getClueImage());
            values.put("level_type", clue.getLevelType());
            values.put("display", clue.getDisplay());
            db.insert(TABLE_CLUE_BAG, null, values);
        }
    }

    /**
     * Marks the stored game as complete (all downloads succeeded).
     */
    public void updateIsValidInGameConfig() {
        ContentValues values = new ContentValues();
        values.put("is_valid", 1);
        getDatabase().update(TABLE_GAME_CONFIG, values, null, null);
    }

    /**
     * Resets play progress of the stored game: visited flags and level timers/attempts. Scores
     * stay, because unsent ones still have to be uploaded.
     */
    public void resetData() {
        resetScreenVisitedFlag();
        clearTimerRecords();
    }

    /**
     * Deletes the stored game: configuration, screens, clue bag and level timers, and its current
     * level and screen, so the next game stored starts at its first level and nothing is offered
     * to resume.
     */
    public void clearGameData() {
        SharedPreferenceFactory.getDefaultSharedPreferences(context).edit().remove(SharedPreferenceKeys.currentLevel.toString())
                .remove(SharedPreferenceKeys.currentActivity.toString()).commit();
        SQLiteDatabase db = getDatabase();
        db.beginTransaction();
        try {
            db.delete(TABLE_GAME_CONFIG, null, null);
            db.delete(TABLE_SCREEN_CONFIG, null, null);
            db.delete(TABLE_CLUE_BAG, null, null);
            db.delete(TABLE_LEVEL_TIMER, null, null);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Copies the font and text settings (FONT_STATE_KEYS) of the given configuration into the
     * stored game row.
     */
    public void updateFontState(GameConfigDto gameConfig) {
        SQLiteDatabase db = getDatabase();
        db.beginTransaction();
        try {
            Cursor cursor = db.query(TABLE_GAME_CONFIG, new String[]{"game_id", "json"}, null, null, null, null, null, "1");
            try {
                if (cursor.moveToFirst()) {
                    JsonObject stored = JsonParser.parseString(cursor.getString(1)).getAsJsonObject();
                    JsonObject given = GSON.toJsonTree(gameConfig).getAsJsonObject();
                    for (String key : FONT_STATE_KEYS) {
                        JsonElement value = given.get(key);
                        if (value == null) {
                            stored.remove(key);
                        } else {
                            stored.add(key, value);
                        }
                    }
                    ContentValues values = new ContentValues();
                    values.put("json", GSON.toJson(stored));
                    db.update(TABLE_GAME_CONFIG, values, "game_id = ?", new String[]{cursor.getString(0)});
                }
            } finally {
                cursor.close();
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Stores an edit-mode change: the named properties of the given screen (ScreenConfigDto) or
     * game configuration replace those of its stored row.
     */
    public void updateEditedFields(Object config, String... keys) {
        boolean isScreen = config instanceof ScreenConfigDto;
        String table = isScreen ? TABLE_SCREEN_CONFIG : TABLE_GAME_CONFIG;
        String selection = isScreen ? "internal_id = ?" : "game_id = ?";
        String[] selectionArgs = {isScreen ? String.valueOf(((ScreenConfigDto) config).getInternalId())
                : ((GameConfigDto) config).getId()};
        List<String> rows = queryJson(table, selection, selectionArgs, null);
        if (!rows.isEmpty()) {
            JsonObject stored = JsonParser.parseString(rows.get(0)).getAsJsonObject();
            JsonObject given = GSON.toJsonTree(config).getAsJsonObject();
            for (String key : keys) {
                stored.add(key, given.get(key));
            }
            ContentValues values = new ContentValues();
            values.put("json", GSON.toJson(stored));
            getDatabase().update(table, values, selection, selectionArgs);
        }
    }

    /**
     * Cached filter dropdowns of the game list, or null when none are cached.
     */
    public DropdownsDto getDropdowns() {
        List<String> rows = queryJson(TABLE_DROPDOWNS, null, null, "_id DESC");
        return rows.isEmpty() ? null : GSON.fromJson(rows.get(0), DropdownsDto.class);
    }

    /**
     * Caches the filter dropdowns of the game list, replacing the cached ones.
     */
    public void insertDropdowns(DropdownsDto dropdowns) {
        SQLiteDatabase db = getDatabase();
        db.delete(TABLE_DROPDOWNS, null, null);
        ContentValues values = new ContentValues();
        values.put("json", GSON.toJson(dropdowns));
        db.insert(TABLE_DROPDOWNS, null, values);
    }

    /**
     * Row counts of every table, printable in the crash report.
     */
    public String getCountOfRecords() {
        SQLiteDatabase db = getDatabase();
        StringBuilder builder = new StringBuilder("Database records:");
        for (String table : ALL_TABLES) {
            builder.append(' ').append(table).append('=').append(DatabaseUtils.queryNumEntries(db, table));
        }
        return builder.toString();
    }

    // ------------------------------------------------------------------ screens and levels

    /**
     * Screens matching the selection, ordered by internalId, with internalId and the visited flag
     * taken from their columns.
     */
    private ArrayList<ScreenConfigDto> queryScreens(String selection, String[] selectionArgs) {
        ArrayList<ScreenConfigDto> result = new ArrayList<ScreenConfigDto>();
        Cursor cursor = getDatabase().query(TABLE_SCREEN_CONFIG, new String[]{"internal_id", "is_visited", "json"},
                selection, selectionArgs, null, null, "internal_id");
        try {
            while (cursor.moveToNext()) {
                ScreenConfigDto screen = GSON.fromJson(cursor.getString(2), ScreenConfigDto.class);
                screen.setInternalId(cursor.getLong(0));
                screen.setIsScreenVisited(cursor.getInt(1));
                result.add(screen);
            }
        } finally {
            cursor.close();
        }
        return result;
    }

    private ScreenConfigDto queryScreen(String selection, String[] selectionArgs) {
        List<ScreenConfigDto> screens = queryScreens(selection, selectionArgs);
        return screens.isEmpty() ? null : screens.get(0);
    }

    /**
     * Screen of the current level (pref currentLevel = internalId), which is marked visited here,
     * since every screen reads it when shown. Before the first level (currentLevel 0) or past the
     * last one an empty ScreenConfigDto is returned, because ScreenManager reads its level id
     * before moving on.
     */
    public ScreenConfigDto getCurrentScreenConfig() {
        SharedPreferences preferences = SharedPreferenceFactory.getDefaultSharedPreferences(context);
        long currentLevel = preferences.getLong(SharedPreferenceKeys.currentLevel.toString(), 0);
        ScreenConfigDto screen = getScreenConfig(currentLevel);
        if (screen == null) {
            return new ScreenConfigDto();
        }
        if (screen.getIsScreenVisited() != 1) {
            ContentValues values = new ContentValues();
            values.put("is_visited", 1);
            getDatabase().update(TABLE_SCREEN_CONFIG, values, "internal_id = ?",
                    new String[]{String.valueOf(currentLevel)});
            screen.setIsScreenVisited(1);
        }
        return screen;
    }

    /**
     * First screen (lowest internalId) of the given level group, or null.
     */
    public ScreenConfigDto getCurrentScreenConfigByLevelGroup(String levelGroupId) {
        return queryScreen("level_group_id = ?", new String[]{nonNull(levelGroupId)});
    }

    /**
     * Screen with the given level id (ScreenConfigDto.levelId), or null.
     */
    public ScreenConfigDto getLevelScreenConfig(String levelId) {
        return queryScreen("level_id = ?", new String[]{nonNull(levelId)});
    }

    /**
     * Screen with the given numeric level id, as getLevelScreenConfig(String).
     */
    public ScreenConfigDto getLevelScreenConfig(long levelId) {
        return getLevelScreenConfig(String.valueOf(levelId));
    }

    /**
     * Screen with the given internalId, or null.
     */
    public ScreenConfigDto getScreenConfig(long internalId) {
        return queryScreen("internal_id = ?", new String[]{String.valueOf(internalId)});
    }

    /**
     * Screen with the given level number in play order, i.e. internalId (the id ScreenManager
     * stores as currentLevel and follows through nextLevelId), or null past the last level.
     */
    public ScreenConfigDto getScreenConfigByLevelNum(long levelNum) {
        return getScreenConfig(levelNum);
    }

    /**
     * All screens of the stored game (clues and subClues) ordered by internalId.
     */
    public List<ScreenConfigDto> getCluesList() {
        return queryScreens(null, null);
    }

    /**
     * Screens with the given level number, ordered by internalId.
     */
    public List<ScreenConfigDto> getCluesListByLevelNumber(String levelNumber) {
        return queryScreens("level_number = ?", new String[]{nonNull(levelNumber)});
    }

    /**
     * Screens that may need the support app: web-page levels (matterport) and scan levels (the
     * Digimarc provider), as SupportAppManager checks both on this list.
     */
    public List<ScreenConfigDto> getInfoWebLevelList() {
        return queryScreens("level_type IN (?, ?)",
                new String[]{LevelTypes.INSTRUCTION_WEB_URL.toString(), LevelTypes.QRCODE.toString()});
    }

    /**
     * All level pages (screens) of the stored game.
     */
    public List<ScreenConfigDto> getLevelList() {
        return getCluesList();
    }

    /**
     * Screens already visited, ordered by internalId.
     */
    public List<ScreenConfigDto> getVisitedClues() {
        return queryScreens("is_visited = 1", null);
    }

    /**
     * Number of distinct level numbers of the stored screens, or null when no screen is stored.
     */
    public String getTotalNumberOfLevels() {
        SQLiteDatabase db = getDatabase();
        if (DatabaseUtils.queryNumEntries(db, TABLE_SCREEN_CONFIG) == 0) {
            return null;
        }
        long levels = DatabaseUtils.longForQuery(db, "SELECT COUNT(DISTINCT level_number) FROM screen_config "
                + "WHERE level_number IS NOT NULL AND level_number <> ''", null);
        return String.valueOf(levels);
    }

    /**
     * Clears the visited flag of every screen.
     */
    public void resetScreenVisitedFlag() {
        ContentValues values = new ContentValues();
        values.put("is_visited", 0);
        getDatabase().update(TABLE_SCREEN_CONFIG, values, null, null);
    }

    /**
     * Remaining time of the screen in milliseconds as a numeric string: its full timeout
     * (UiUtils.getScreenTimeOut with the game's levelTimeout) minus the time since the stored
     * start (insertLevelStartTime), never below 0. "0" when the screen or game is unknown.
     */
    public String getTimeOut(long internalId) {
        ScreenConfigDto screen = getScreenConfig(internalId);
        GameConfigDto gameConfig = getGameConfiguration();
        if (screen == null || gameConfig == null) {
            return "0";
        }
        long total = UiUtils.getScreenTimeOut(Integer.parseInt(gameConfig.getLevelTimeout()), screen);
        Cursor cursor = getDatabase().query(TABLE_LEVEL_TIMER, new String[]{"start_time"}, "internal_id = ?",
                new String[]{String.valueOf(internalId)}, null, null, null);
        try {
            if (cursor.moveToFirst() && !cursor.isNull(0)) {
                total -= System.currentTimeMillis() - cursor.getLong(0);
            }
        } finally {
            cursor.close();
        }
        return String.valueOf(Math.max(0, total));
    }

    // ------------------------------------------------------------------ clue bag

    /**
     * Clue bag entries of the stored game, in game order.
     */
    public List<ClueBagDto> getClueBagList() {
        ArrayList<ClueBagDto> result = new ArrayList<ClueBagDto>();
        Cursor cursor = getDatabase().query(TABLE_CLUE_BAG, new String[]{"level_id", "clue_image", "level_type", "display"},
                null, null, null, null, "_id");
        try {
            while (cursor.moveToNext()) {
                ClueBagDto clue = new ClueBagDto();
                clue.setLevelId(cursor.getString(0));
                clue.setClueImage(cursor.getString(1));
                clue.setLevelType(cursor.getString(2));
                clue.setDisplay(cursor.getShort(3));
                result.add(clue);
            }
        } finally {
            cursor.close();
        }
        return result;
    }

    /**
     * Hides every clue bag entry of the given game (a new play starts with an empty bag).
     */
    public void updateDisplayClueBag(String gameId) {
        ContentValues values = new ContentValues();
        values.put("display", 0);
        getDatabase().update(TABLE_CLUE_BAG, values, "game_id = ?", new String[]{nonNull(gameId)});
    }

    /**
     * Shows the clue bag entry of the level being left.
     */
    public void updateDisplayForClueBag(String levelId) {
        if (levelId == null) {
            return;
        }
        ContentValues values = new ContentValues();
        values.put("display", 1);
        getDatabase().update(TABLE_CLUE_BAG, values, "level_id = ?", new String[]{levelId});
    }

    // ------------------------------------------------------------------ scores, attempts and timers

    private static final String[] SCORE_COLUMNS = {"_id", "level_id", "game_id", "attempt_id", "email", "start_time",
            "end_time", "play_duration", "no_of_attempts", "attempts_score", "time_score", "is_sent"};

    private ArrayList<ScoreDto> queryScores(String selection, String[] selectionArgs) {
        ArrayList<ScoreDto> result = new ArrayList<ScoreDto>();
        Cursor cursor = getDatabase().query(TABLE_SCORE, SCORE_COLUMNS, selection, selectionArgs, null, null, "_id");
        try {
            while (cursor.moveToNext()) {
                ScoreDto score = new ScoreDto();
                score.setId(cursor.getLong(0));
                score.setLevelId(cursor.getString(1));
                score.setGameId(cursor.getLong(2));
                score.setAttemptId(cursor.getLong(3));
                score.setEmail(cursor.getString(4));
                score.setStartTime(cursor.getString(5));
                score.setEndTime(cursor.getString(6));
                score.setPlayDuration(cursor.getLong(7));
                score.setNoOfAttempts(cursor.getInt(8));
                score.setAttemptsBasedScore(cursor.getInt(9));
                score.setTimeBasedScore(cursor.getInt(10));
                score.setIsScoreSent(cursor.getString(11));
                result.add(score);
            }
        } finally {
            cursor.close();
        }
        return result;
    }

    /**
     * Stored score of the level in the stored game (as getScoresList), or an empty ScoreDto
     * (levelId null) when the level has none.
     */
    public ScoreDto getLevelScores(String levelId) {
        if (levelId == null) {
            return new ScoreDto();
        }
        GameConfigDto gameConfig = getGameConfiguration();
        List<ScoreDto> scores = gameConfig == null ? queryScores("level_id = ?", new String[]{levelId})
                : queryScores("level_id = ? AND game_id = ?", new String[]{levelId, String.valueOf(gameConfig.getGameId())});
        return scores.isEmpty() ? new ScoreDto() : scores.get(0);
    }

    /**
     * Stores the score of a level.
     */
    public void insertScoreData(ScoreDto score) {
        ContentValues values = new ContentValues();
        values.put("level_id", score.getLevelId());
        values.put("game_id", score.getGameId());
        values.put("attempt_id", score.getAttemptId());
        values.put("email", score.getEmail());
        values.put("start_time", score.getStartTime());
        values.put("end_time", score.getEndTime());
        values.put("play_duration", score.getPlayDuration());
        values.put("no_of_attempts", score.getNoOfAttempts());
        values.put("attempts_score", score.getAttemptsBasedScore());
        values.put("time_score", score.getTimeBasedScore());
        values.put("is_sent", score.getIsScoreSent());
        getDatabase().insert(TABLE_SCORE, null, values);
    }

    /**
     * Level scores of the stored game (all scores when no game is stored).
     */
    public List<ScoreDto> getScoresList() {
        GameConfigDto gameConfig = getGameConfiguration();
        if (gameConfig == null) {
            return queryScores(null, null);
        }
        return queryScores("game_id = ?", new String[]{String.valueOf(gameConfig.getGameId())});
    }

    /**
     * Scores not yet sent, as upload requests (points = attempts based + time based score).
     */
    public List<ScoreRequestDto> getScoreRequestDto() {
        ArrayList<ScoreRequestDto> result = new ArrayList<ScoreRequestDto>();
        for (ScoreDto score : queryScores("IFNULL(is_sent, '') <> ?", new String[]{TRUE})) {
            ScoreRequestDto request = new ScoreRequestDto();
            request.setLevelId(score.getLevelId());
            request.setGameId(score.getGameId());
            request.setAttemptId(score.getAttemptId());
            request.setEmailId(score.getEmail());
            request.setLevelStartTime(score.getStartTime());
            request.setLevelEndTime(score.getEndTime());
            request.setPlayDuration(score.getPlayDuration());
            request.setPoints(score.getAttemptsBasedScore() + score.getTimeBasedScore());
            result.add(request);
        }
        return result;
    }

    /**
     * Deletes the given score row if it has been sent.
     */
    public void clearScoreSentRecords(ScoreDto score) {
        getDatabase().delete(TABLE_SCORE, "_id = ? AND is_sent = ?", new String[]{String.valueOf(score.getId()), TRUE});
    }

    /**
     * Deletes the stored level start times and attempt counts.
     */
    public void clearTimerRecords() {
        getDatabase().delete(TABLE_LEVEL_TIMER, null, null);
    }

    /**
     * Remembers when the screen was first started; a recreated screen keeps the first start time.
     */
    public void insertLevelStartTime(long internalId, long startTime) {
        SQLiteDatabase db = getDatabase();
        ContentValues values = new ContentValues();
        values.put("internal_id", internalId);
        values.put("start_time", startTime);
        db.insertWithOnConflict(TABLE_LEVEL_TIMER, null, values, SQLiteDatabase.CONFLICT_IGNORE);
        ContentValues start = new ContentValues();
        start.put("start_time", startTime);
        db.update(TABLE_LEVEL_TIMER, start, "internal_id = ? AND start_time IS NULL", new String[]{String.valueOf(internalId)});
    }

    /**
     * Stored number of attempts of the screen, 0 when none.
     */
    public int getNoOfAttempts(long internalId) {
        return (int) DatabaseUtils.longForQuery(getDatabase(),
                "SELECT IFNULL(MAX(no_of_attempts), 0) FROM level_timer WHERE internal_id = ?",
                new String[]{String.valueOf(internalId)});
    }

    /**
     * Stores the attempts count of the screen.
     */
    public void updateNoOfAttempts(int noOfAttempts, long internalId) {
        SQLiteDatabase db = getDatabase();
        ContentValues values = new ContentValues();
        values.put("no_of_attempts", noOfAttempts);
        if (db.update(TABLE_LEVEL_TIMER, values, "internal_id = ?", new String[]{String.valueOf(internalId)}) == 0) {
            values.put("internal_id", internalId);
            db.insertWithOnConflict(TABLE_LEVEL_TIMER, null, values, SQLiteDatabase.CONFLICT_REPLACE);
        }
    }

    /**
     * Score bands of the stored game with the given band id (empty list when none).
     */
    public List<BandDto> getBands(String bandId) {
        ArrayList<BandDto> result = new ArrayList<BandDto>();
        GameConfigDto gameConfig = getGameConfiguration();
        if (gameConfig == null || gameConfig.getBands() == null) {
            return result;
        }
        for (BandDto band : gameConfig.getBands()) {
            if (bandId != null && bandId.equals(band.getBandId())) {
                result.add(band);
            }
        }
        return result;
    }

    /**
     * Snapshot to upload: unsent profiles, unsent scores and unsent transactions.
     */
    public UserScoreDetailsDto getUserScoreData() {
        UserScoreDetailsDto details = new UserScoreDetailsDto();
        details.setUserProfileData(getUserProfileDataList());
        details.setScores(getScoreRequestDto());
        details.setTransactions(getTransactionData());
        return details;
    }

    /**
     * Marks exactly the rows of the posted snapshot as sent: scores by game and level (a level
     * has one score row), profiles and transactions by their stored JSON.
     */
    public void setScoreFlags(UserScoreDetailsDto details) {
        SQLiteDatabase db = getDatabase();
        db.beginTransaction();
        try {
            if (details.getScores() != null) {
                ContentValues sent = new ContentValues();
                sent.put("is_sent", TRUE);
                for (ScoreRequestDto score : details.getScores()) {
                    db.update(TABLE_SCORE, sent, "game_id = ? AND IFNULL(level_id, '') = ?",
                            new String[]{String.valueOf(score.getGameId()), nonNull(score.getLevelId())});
                }
            }
            ContentValues flag = new ContentValues();
            flag.put("is_sent", 1);
            if (details.getUserProfileData() != null) {
                for (UserProfileDto user : details.getUserProfileData()) {
                    db.update(TABLE_USER_PROFILE, flag, "json = ?", new String[]{GSON.toJson(user)});
                }
            }
            if (details.getTransactions() != null) {
                for (TransactionDetailsDto transaction : details.getTransactions()) {
                    db.update(TABLE_TRANSACTION, flag, "json = ?", new String[]{GSON.toJson(transaction)});
                }
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    // ------------------------------------------------------------------ statistics

    /**
     * Saves a statistics record under its folder id: it updates the folder's latest row, unless
     * that row has ended and the given record has not (a new play or download), which is inserted.
     */
    public void insertOrUpdateStatisticsData(GameStatisticsDto statistics) {
        String folderId = nonNull(statistics.getFolderId());
        SQLiteDatabase db = getDatabase();
        db.beginTransaction();
        try {
            ContentValues values = jsonValues(statistics);
            values.put("folder_id", folderId);
            values.put("game_id", statistics.getGameId());
            values.put("has_game_ended", statistics.getHasGameEnded());
            Cursor cursor = db.query(TABLE_STATISTICS, new String[]{"_id", "has_game_ended"}, "folder_id = ?",
                    new String[]{folderId}, null, null, "_id DESC", "1");
            try {
                if (cursor.moveToFirst() && !(cursor.getInt(1) == 1 && statistics.getHasGameEnded() == 0)) {
                    db.update(TABLE_STATISTICS, values, "_id = ?", new String[]{cursor.getString(0)});
                } else {
                    db.insert(TABLE_STATISTICS, null, values);
                }
            } finally {
                cursor.close();
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    private GameStatisticsDto latestStatistics(String column, String value) {
        List<String> rows = queryJson(TABLE_STATISTICS, column + " = ?", new String[]{nonNull(value)}, "_id DESC");
        return rows.isEmpty() ? new GameStatisticsDto() : GSON.fromJson(rows.get(0), GameStatisticsDto.class);
    }

    /**
     * Latest statistics record of the game folder, or an empty record.
     */
    public GameStatisticsDto getGameStatisticsDataByFolderId(String folderId) {
        return latestStatistics("folder_id", folderId);
    }

    /**
     * Latest statistics record of the game id, or an empty record.
     */
    public GameStatisticsDto getGameStatisticsDataByGameId(String gameId) {
        return latestStatistics("game_id", gameId);
    }

    /**
     * All stored statistics records (the ones still to send).
     */
    public List<GameStatisticsDto> getGameStatisticsDataList() {
        return fromJsonList(queryJson(TABLE_STATISTICS, null, null, "_id"), GameStatisticsDto.class);
    }

    /**
     * Deletes the record that was sent, if it has not changed since.
     */
    public void clearStatisticsData(GameStatisticsDto statistics) {
        getDatabase().delete(TABLE_STATISTICS, "json = ?", new String[]{GSON.toJson(statistics)});
    }

    /**
     * Sets hasGameEnded on every record that has not ended yet.
     */
    public void updateGameEndedFlag() {
        SQLiteDatabase db = getDatabase();
        db.beginTransaction();
        try {
            Cursor cursor = db.query(TABLE_STATISTICS, new String[]{"_id", "json"}, "has_game_ended = 0",
                    null, null, null, null);
            try {
                while (cursor.moveToNext()) {
                    GameStatisticsDto statistics = GSON.fromJson(cursor.getString(1), GameStatisticsDto.class);
                    statistics.setHasGameEnded(1);
                    ContentValues values = jsonValues(statistics);
                    values.put("has_game_ended", 1);
                    db.update(TABLE_STATISTICS, values, "_id = ?", new String[]{cursor.getString(0)});
                }
            } finally {
                cursor.close();
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    // ------------------------------------------------------------------ languages

    /**
     * Cached languages in server order.
     */
    public List<LanguageDto> getLanguageData() {
        return fromJsonList(queryJson(TABLE_LANGUAGE, null, null, "_id"), LanguageDto.class);
    }

    /**
     * Stores the downloaded language list.
     */
    public void initialiseLanguageData(List<LanguageDto> languages) {
        SQLiteDatabase db = getDatabase();
        db.beginTransaction();
        try {
            for (LanguageDto language : languages) {
                db.insert(TABLE_LANGUAGE, null, jsonValues(language));
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Deletes the cached languages.
     */
    public void deleteLanguageData() {
        getDatabase().delete(TABLE_LANGUAGE, null, null);
    }

    // ------------------------------------------------------------------ user profile and transactions

    /**
     * Profile of the current player, or an empty profile when none is stored.
     */
    public UserProfileDto getUserProfileData() {
        List<String> rows = queryJson(TABLE_LATEST_USER_PROFILE, null, null, "_id DESC");
        return rows.isEmpty() ? new UserProfileDto() : GSON.fromJson(rows.get(0), UserProfileDto.class);
    }

    /**
     * Profiles not yet sent.
     */
    public List<UserProfileDto> getUserProfileDataList() {
        return fromJsonList(queryJson(TABLE_USER_PROFILE, "is_sent = 0", null, "_id"), UserProfileDto.class);
    }

    /**
     * Queues the profile for upload, replacing a queued profile with the same e-mail.
     */
    public void insertUserProfileData(UserProfileDto userProfile) {
        String email = nonNull(userProfile.getEmail());
        SQLiteDatabase db = getDatabase();
        db.beginTransaction();
        try {
            db.delete(TABLE_USER_PROFILE, "email = ?", new String[]{email});
            ContentValues values = jsonValues(userProfile);
            values.put("email", email);
            db.insert(TABLE_USER_PROFILE, null, values);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Stores the profile as the current player.
     */
    public void insertLatestUserProfileData(UserProfileDto userProfile) {
        SQLiteDatabase db = getDatabase();
        db.beginTransaction();
        try {
            db.delete(TABLE_LATEST_USER_PROFILE, null, null);
            db.insert(TABLE_LATEST_USER_PROFILE, null, jsonValues(userProfile));
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Forgets the current player.
     */
    public void clearLatestUserData() {
        getDatabase().delete(TABLE_LATEST_USER_PROFILE, null, null);
    }

    /**
     * Deletes the profiles that were sent.
     */
    public void deleteUserProfileRecords() {
        getDatabase().delete(TABLE_USER_PROFILE, "is_sent = 1", null);
    }

    /**
     * Marks the queued profile of the e-mail as sent or not sent.
     */
    public void setUserDataSentFlag(String email, boolean sent) {
        ContentValues values = new ContentValues();
        values.put("is_sent", sent ? 1 : 0);
        getDatabase().update(TABLE_USER_PROFILE, values, "email = ?", new String[]{nonNull(email)});
    }

    /**
     * Queues a transaction for upload.
     */
    public void insertUserTransactionData(TransactionDetailsDto transaction) {
        getDatabase().insert(TABLE_TRANSACTION, null, jsonValues(transaction));
    }

    /**
     * Transactions not yet sent.
     */
    public List<TransactionDetailsDto> getTransactionData() {
        return fromJsonList(queryJson(TABLE_TRANSACTION, "is_sent = 0", null, "_id"), TransactionDetailsDto.class);
    }

    /**
     * Deletes the transactions that were sent.
     */
    public void deleteTransactionData() {
        getDatabase().delete(TABLE_TRANSACTION, "is_sent = 1", null);
    }

    // ------------------------------------------------------------------ feedback e-mails

    /**
     * Queues a feedback e-mail.
     */
    public void insertEmailData(EmailDto email) {
        getDatabase().insert(TABLE_EMAIL, null, jsonValues(email));
    }

    /**
     * Queued e-mails, each with its row id as id.
     */
    public List<EmailDto> getEmailData() {
        ArrayList<EmailDto> result = new ArrayList<EmailDto>();
        Cursor cursor = getDatabase().query(TABLE_EMAIL, new String[]{"_id", "json"}, null, null, null, null, "_id");
        try {
            while (cursor.moveToNext()) {
                EmailDto email = GSON.fromJson(cursor.getString(1), EmailDto.class);
                email.setId(cursor.getInt(0));
                result.add(email);
            }
        } finally {
            cursor.close();
        }
        return result;
    }

    /**
     * Deletes a sent e-mail by its row id.
     */
    public void deleteEmailData(int id) {
        getDatabase().delete(TABLE_EMAIL, "_id = ?", new String[]{String.valueOf(id)});
    }

    // ------------------------------------------------------------------ activity state

    /**
     * Saves the String extras of an activity, replacing the ones saved before, for a later restore.
     */
    public void saveActivityBundleState(String activity, Bundle extras) {
        SQLiteDatabase db = getDatabase();
        db.delete(TABLE_ACTIVITY_STATE, null, null);
        if (extras == null) {
            return;
        }
        for (String key : extras.keySet()) {
            Object value = extras.get(key);
            if (value instanceof String) {
                ContentValues values = new ContentValues();
                values.put("activity", activity);
                values.put("extra_key", key);
                values.put("extra_value", (String) value);
                db.insert(TABLE_ACTIVITY_STATE, null, values);
            }
        }
    }

    /**
     * String extras saved for the activity named by pref currentActivity (empty when none).
     */
    public Bundle getActivityBundleState() {
        Bundle bundle = new Bundle();
        SharedPreferences preferences = SharedPreferenceFactory.getDefaultSharedPreferences(context);
        String activity = preferences.getString(SharedPreferenceKeys.currentActivity.toString(), null);
        if (activity == null) {
            return bundle;
        }
        Cursor cursor = getDatabase().query(TABLE_ACTIVITY_STATE, new String[]{"extra_key", "extra_value"},
                "activity = ?", new String[]{activity}, null, null, null);
        try {
            while (cursor.moveToNext()) {
                bundle.putString(cursor.getString(0), cursor.getString(1));
            }
        } finally {
            cursor.close();
        }
        return bundle;
    }
}
