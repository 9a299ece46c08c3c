package com.fenvovio.treasurehunt.utils;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.TypefaceSpan;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.ActionMode;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.fenvovio.treasurehunt.BaseActivity;
import com.fenvovio.treasurehunt.ClueBagActivity;
import com.fenvovio.treasurehunt.R;
import com.fenvovio.treasurehunt.constants.LevelNavigationTypes;
import com.fenvovio.treasurehunt.constants.PlayTypes;
import com.fenvovio.treasurehunt.constants.SharedPreferenceKeys;
import com.fenvovio.treasurehunt.dataacess.SharedPreferenceFactory;
import com.fenvovio.treasurehunt.dataacess.TreasureHuntSqlLiteAccess;
import com.fenvovio.treasurehunt.dto.EditModeDto;
import com.fenvovio.treasurehunt.dto.GameConfigDto;
import com.fenvovio.treasurehunt.dto.GameDto;
import com.fenvovio.treasurehunt.dto.ImageAttributesDto;
import com.fenvovio.treasurehunt.dto.ScoreDto;
import com.fenvovio.treasurehunt.dto.ScreenConfigDto;
import com.fenvovio.treasurehunt.dto.ScrollBarConfigDto;
import com.fenvovio.treasurehunt.dto.ThemeImageDto;
import com.fenvovio.treasurehunt.manager.ScoreManager;
import com.fenvovio.treasurehunt.manager.ScreenManager;
import com.fenvovio.treasurehunt.ui.CustomTypefaceSpan;
import com.fenvovio.treasurehunt.ui.DisplayHelpPopUp;

import java.io.File;
import java.text.NumberFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Static helpers for screen set-up and app-wide state: the game theme on a screen (background,
 * footer icons, buttons, scroll bars, html texts and fonts), navigation buttons, help and clue-bag
 * actions, the language, production/dev mode, the global finish flag, the current game id, attempt
 * id and feedback e-mail (kept in the default SharedPreferences), display metrics and progress
 * dialogs.
 */
public class UiUtils {

    /*
     * Preference keys of the default SharedPreferences that SharedPreferenceKeys does not list.
     */
    private static final String KEY_LANGUAGE = "language";
    private static final String KEY_GAME_ID = "gameId";
    private static final String KEY_ATTEMPT_ID = "attemptId";
    private static final String KEY_PRODUCTION_MODE = "productionMode";
    private static final String KEY_GLOBAL_FINISH = "globalFinish";

    /** Language used until the player chooses one (ChooseLanguageActivity also falls back to it). */
    private static final String DEFAULT_LANGUAGE = "fr";
    /** Value of the country preference while no country is known (see MyLocationManager). */
    private static final String UNKNOWN_COUNTRY = "Unknown";
    /** Play type recorded in the statistics outside production mode. */
    private static final String DEMO_PLAY_TYPE = "Demo";
    /** Placeholder of a level text that is replaced by the player's total score. */
    private static final String SCORE_PLACEHOLDER = "$score";
    /** Placeholder of a text style template that is replaced by the text. */
    private static final String TEXT_PLACEHOLDER = "$text";
    private static final String FONT_FOLDER = "fonts/";
    /** Request code of the clue bag screen started by the footer icon. */
    private static final int CLUE_BAG_REQUEST_CODE = 1001;
    private static final String NAV_PREV_TAG = "UiUtils.navigatePrevious";
    private static final String NAV_NEXT_TAG = "UiUtils.navigateNext";
    private static final int NAV_BUTTON_SIZE_DP = 48;
    /** Translucent tint laid over the views that can be edited in edit mode. */
    private static final int EDIT_MODE_HIGHLIGHT = 0x3300A0FF;

    private static final Map<String, Typeface> FONT_CACHE = new HashMap<String, Typeface>();

    private static SharedPreferences getPreferences(Context context) {
        return SharedPreferenceFactory.getDefaultSharedPreferences(context);
    }

    // ------------------------------------------------------------------ language and country

    /**
     * Currently selected language code (default "fr").
     */
    public static String getLanguage(Context context) {
        return getPreferences(context).getString(KEY_LANGUAGE, DEFAULT_LANGUAGE);
    }

    /**
     * Stores the language, applies its locale to the default locale and to the given context's
     * resources, and returns a context whose resources use that locale.
     */
    public static Context setLanguage(Context context, String language) {
        if (StringUtils.isEmpty(language)) {
            language = getLanguage(context);
        }
        getPreferences(context).edit().putString(KEY_LANGUAGE, language).commit();
        Locale locale = toLocale(language);
        Configuration configuration = applyLocale(context.getResources(), locale);
        return context.createConfigurationContext(configuration);
    }

    /**
     * Applies the stored language to the activity's resources; called before super.onCreate so
     * the layout and strings use it.
     */
    public static void updateLanguageConfiguration(Activity activity) {
        applyLocale(activity.getResources(), toLocale(getLanguage(activity)));
    }

    private static Locale toLocale(String language) {
        return Locale.forLanguageTag(language.replace('_', '-'));
    }

    @SuppressWarnings("deprecation")
    private static Configuration applyLocale(Resources resources, Locale locale) {
        Locale.setDefault(locale);
        Configuration configuration = new Configuration(resources.getConfiguration());
        configuration.setLocale(locale);
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
        return configuration;
    }

    /**
     * Forgets the stored country, so the location manager looks it up again.
     */
    public static void resetCountry(Context context) {
        getPreferences(context).edit().remove(SharedPreferenceKeys.country.toString()).commit();
    }

    /**
     * Country name found for the player's location, or "Unknown".
     */
    public static String getCountry(Context context) {
        return getPreferences(context).getString(SharedPreferenceKeys.country.toString(), UNKNOWN_COUNTRY);
    }

    // ------------------------------------------------------------------ app-wide flags

    /**
     * Asks every screen to close itself when it next resumes (after a crash report).
     */
    public static void setGlobalFinish(Context context) {
        getPreferences(context).edit().putBoolean(KEY_GLOBAL_FINISH, true).commit();
    }

    /**
     * Clears the global finish request (start screens).
     */
    public static void resetGlobalFinish(Context context) {
        getPreferences(context).edit().putBoolean(KEY_GLOBAL_FINISH, false).commit();
    }

    /**
     * True while a global finish is requested.
     */
    public static boolean isGlobalFinish(Context context) {
        return getPreferences(context).getBoolean(KEY_GLOBAL_FINISH, false);
    }

    /**
     * True while one of the app's screens is in the foreground or visible; a process kept alive
     * only by a (foreground) service counts as not running.
     */
    public static boolean isAppRunning(Context context) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (activityManager == null) {
            return false;
        }
        List<ActivityManager.RunningAppProcessInfo> processes = activityManager.getRunningAppProcesses();
        if (processes == null) {
            return false;
        }
        int pid = Process.myPid();
        for (ActivityManager.RunningAppProcessInfo process : processes) {
            if (process.pid == pid) {
                return process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                        || process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE;
            }
        }
        return false;
    }

    /**
     * False in developer/demo mode (where the 5-tap shortcuts work); true by default.
     */
    public static boolean isInProductionMode(Context context) {
        return getPreferences(context).getBoolean(KEY_PRODUCTION_MODE, true);
    }

    /**
     * Switches to developer/demo mode.
     */
    public static void moveToDevMode(Context context) {
        getPreferences(context).edit().putBoolean(KEY_PRODUCTION_MODE, false).commit();
    }

    /**
     * Switches back to production mode.
     */
    public static void moveToProductionMode(Context context) {
        getPreferences(context).edit().putBoolean(KEY_PRODUCTION_MODE, true).commit();
    }

    /**
     * Play type for the statistics: PlayTypes.Regular in production mode, "Demo" otherwise.
     */
    public static String getPlayMode(Context context) {
        return isInProductionMode(context) ? PlayTypes.Regular.toString() : DEMO_PLAY_TYPE;
    }

    // ------------------------------------------------------------------ game id, attempt, e-mail

    /**
     * Stores the resource folder id of the game (its unique id in the current language).
     */
    public static void saveGameId(GameDto gameDto, Context context) {
        saveGameId(gameDto.getUniqueId(getLanguage(context)), context);
    }

    /**
     * Stores the id of the given game configuration (already its unique id).
     */
    public static void saveGameId(GameConfigDto gameConfigDto, Context context) {
        saveGameId(gameConfigDto.getId(), context);
    }

    private static void saveGameId(String gameId, Context context) {
        getPreferences(context).edit().putString(KEY_GAME_ID, gameId).commit();
    }

    /**
     * Id (resource folder id) of the current game, or null.
     */
    public static String getGameId(Context context) {
        return getPreferences(context).getString(KEY_GAME_ID, null);
    }

    /**
     * Starts a new attempt: stores a fresh attempt id, a number (the start time in milliseconds),
     * as the score rows carry it as a long.
     */
    public static void setAttemptId(Context context) {
        getPreferences(context).edit().putString(KEY_ATTEMPT_ID, String.valueOf(System.currentTimeMillis())).commit();
    }

    /**
     * Id of the current attempt; a new one is started when none is stored.
     */
    public static String getAttemptId(Context context) {
        String attemptId = getPreferences(context).getString(KEY_ATTEMPT_ID, null);
        if (attemptId == null) {
            setAttemptId(context);
            attemptId = getPreferences(context).getString(KEY_ATTEMPT_ID, null);
        }
        return attemptId;
    }

    /**
     * Stores the e-mail the player gave for feedback and registration.
     */
    public static void setFeedBackEmailId(Context context, String email) {
        getPreferences(context).edit().putString(SharedPreferenceKeys.userFeedBackEmail.toString(), email).commit();
    }

    /**
     * The e-mail saved by setFeedBackEmailId, or null.
     */
    public static String getEmailIdFromSharedPreference(Context context) {
        return getPreferences(context).getString(SharedPreferenceKeys.userFeedBackEmail.toString(), null);
    }

    /**
     * True when a configuration for the game id is stored, complete or not.
     */
    public static boolean isGameAvailableInSqlLite(String gameId, TreasureHuntSqlLiteAccess sqlLiteAccess) {
        return sqlLiteAccess.getGameConfiguration(gameId) != null;
    }

    /**
     * True when the game (unique id in the current language) is stored completely.
     */
    public static boolean isGameDownloaded(GameDto gameDto, TreasureHuntSqlLiteAccess sqlLiteAccess, Context context) {
        return isGameDownloaded(gameDto.getUniqueId(getLanguage(context)), sqlLiteAccess, context);
    }

    /**
     * True when the configuration of the game id is stored and marked valid, and its media folder
     * exists.
     */
    public static boolean isGameDownloaded(String gameId, TreasureHuntSqlLiteAccess sqlLiteAccess, Context context) {
        GameConfigDto gameConfig = sqlLiteAccess.getGameConfiguration(gameId);
        return gameConfig != null && gameConfig.getIsValid() == 1
                && new File(ResourceDisplayUtils.getDiskCacheDir(context)).isDirectory();
    }

    // ------------------------------------------------------------------ levels, scores, timeouts

    /**
     * True when the screen that the forward move from dto opens has already been visited.
     */
    public static boolean isNextScreenVisited(TreasureHuntSqlLiteAccess sqlLiteAccess, ScreenConfigDto dto) {
        if (dto == null || dto.getNextLevelId() == 0) {
            return false;
        }
        ScreenConfigDto next = sqlLiteAccess.getScreenConfigByLevelNum(dto.getNextLevelId());
        return next != null && next.getIsScreenVisited() == 1;
    }

    /**
     * Footer progress text, e.g. "Level" + separator + "3/12"; "" when the screen has no level
     * number.
     */
    public static String getStepProgress(Context context, ScreenConfigDto dto, GameConfigDto gameConfig, String separator) {
        String levelNumber = dto.getLevelNumber();
        if (StringUtils.isEmpty(levelNumber)) {
            return "";
        }
        String progress = levelNumber;
        if (gameConfig != null && !StringUtils.isEmpty(gameConfig.getNumberOfLevels())) {
            progress = levelNumber + "/" + gameConfig.getNumberOfLevels();
        }
        return context.getString(R.string.step_progress_label) + separator + progress;
    }

    /**
     * Replaces "$score" in the text with the player's total score so far.
     */
    public static String getTextWithScoreUpdated(Context context, String text) {
        if (StringUtils.isEmpty(text) || !text.contains(SCORE_PLACEHOLDER)) {
            return text;
        }
        int total = 0;
        List<ScoreDto> scores = new TreasureHuntSqlLiteAccess(context).getScoresList();
        if (scores != null) {
            for (ScoreDto score : scores) {
                total += score.getAttemptsBasedScore() + score.getTimeBasedScore();
            }
        }
        return text.replace(SCORE_PLACEHOLDER, String.valueOf(total));
    }

    /**
     * Sum of the stored scores (attempts plus time based) of the given pages.
     */
    public static String getTotalScore(TreasureHuntSqlLiteAccess sqlLiteAccess, List<ScreenConfigDto> pages) {
        int total = 0;
        for (ScreenConfigDto page : pages) {
            ScoreDto score = sqlLiteAccess.getLevelScores(page.getLevelId());
            if (score != null && score.getLevelId() != null) {
                total += score.getAttemptsBasedScore() + score.getTimeBasedScore();
            }
        }
        return String.valueOf(total);
    }

    /**
     * Time allowed for the screen in ms: its own screenLevelTimeout (seconds) when set, otherwise
     * the game's level timeout (minutes).
     */
    public static long getScreenTimeOut(int levelTimeoutInMinutes, ScreenConfigDto dto) {
        if (dto.getScreenLevelTimeout() > 0) {
            return dto.getScreenLevelTimeout() * 1000L;
        }
        return levelTimeoutInMinutes * 60000L;
    }

    /**
     * Time left for the screen in ms: the remaining time stored for it (clamped to 0..total), or
     * the full time when nothing is stored.
     */
    public static long getScreenTimeOut(int levelTimeoutInMinutes, ScreenConfigDto dto, TreasureHuntSqlLiteAccess sqlLiteAccess) {
        long total = getScreenTimeOut(levelTimeoutInMinutes, dto);
        String stored = sqlLiteAccess.getTimeOut(dto.getInternalId());
        if (StringUtils.isEmpty(stored)) {
            return total;
        }
        try {
            return Math.max(0L, Math.min(total, Long.parseLong(stored.trim())));
        } catch (NumberFormatException e) {
            return total;
        }
    }

    /**
     * Moves to the next level after the screen's timeOut (seconds): the score is saved first. The
     * task runs on the handler's thread; a previous pending timeout of the handler is dropped. An
     * empty or zero timeOut schedules nothing.
     */
    public static void setSplashTimeOut(final BaseActivity activity, Handler handler, String timeOut,
                                        final ScoreManager scoreManager) {
        handler.removeCallbacksAndMessages(null);
        if (StringUtils.isZero(timeOut)) {
            return;
        }
        long delay;
        try {
            delay = (long) (Double.parseDouble(timeOut.trim()) * 1000);
        } catch (NumberFormatException e) {
            return;
        }
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (activity.isFinishing()) {
                    return;
                }
                scoreManager.updateScoreDetails(0);
                activity.moveToNextLevel();
            }
        }, delay);
    }

    // ------------------------------------------------------------------ display and dialogs

    /**
     * Display metrics as the platform reports them.
     */
    public static DisplayMetrics getDisplayMetric(Context context) {
        return com.fenvovio.treasurehunt.platform.PlatFormFactory.getPlatForm(context).getDisplayMetrics(context);
    }

    /**
     * dp to whole pixels.
     */
    public static int convertDpToPixels(float dp, Context context) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                context.getResources().getDisplayMetrics()));
    }

    /**
     * Highest header image allowed on a screen: a fifth of the display height.
     */
    public static int getMaxHeaderHeight(Context context) {
        return getDisplayMetric(context).heightPixels / 5;
    }

    /**
     * Sets the layout of a map screen (compass or navigation map).
     */
    public static void setContentViewForMapActivity(Activity activity, int layoutId) {
        activity.setContentView(layoutId);
    }

    /**
     * Dismisses the dialog if it is showing, on the activity's UI thread.
     */
    public static void dismissProgressDialog(Activity activity, final ProgressDialog progressDialog) {
        if (progressDialog == null) {
            return;
        }
        Runnable dismiss = new Runnable() {
            @Override
            public void run() {
                if (progressDialog.isShowing()) {
                    try {
                        progressDialog.dismiss();
                    } catch (IllegalArgumentException e) {
                        // the activity's window is already gone
                    }
                }
            }
        };
        if (Looper.myLooper() == Looper.getMainLooper() || activity == null) {
            dismiss.run();
        } else {
            activity.runOnUiThread(dismiss);
        }
    }

    /**
     * A horizontal progress dialog shows only the percentage, not "x/max".
     */
    public static void setProgressBarNumberFormat(ProgressDialog progressDialog) {
        progressDialog.setProgressNumberFormat(null);
        progressDialog.setProgressPercentFormat(NumberFormat.getPercentInstance());
    }

    /**
     * Hides the soft keyboard opened for any of the given fields.
     */
    public static void hideDefaultKeyboard(Activity activity, EditText... editTexts) {
        InputMethodManager manager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (manager == null) {
            return;
        }
        for (EditText editText : editTexts) {
            if (editText != null) {
                manager.hideSoftInputFromWindow(editText.getWindowToken(), 0);
            }
        }
    }

    /**
     * Disables the copy/paste selection menu and long-press selection of the fields.
     */
    public static void restrictCustomSelectAction(EditText... editTexts) {
        ActionMode.Callback noActions = new ActionMode.Callback() {
            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                return false;
            }

            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                return false;
            }

            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                return false;
            }

            @Override
            public void onDestroyActionMode(ActionMode mode) {
            }
        };
        for (EditText editText : editTexts) {
            if (editText != null) {
                editText.setCustomSelectionActionModeCallback(noActions);
                editText.setLongClickable(false);
                editText.setTextIsSelectable(false);
            }
        }
    }

    // ------------------------------------------------------------------ bitmaps

    /**
     * The bitmap scaled so that its larger side is size pixels (aspect ratio kept).
     */
    public static Bitmap calculateBitMap(Bitmap bitmap, int size) {
        if (bitmap == null || size <= 0) {
            return bitmap;
        }
        float ratio = (float) size / Math.max(bitmap.getWidth(), bitmap.getHeight());
        int width = Math.max(1, Math.round(bitmap.getWidth() * ratio));
        int height = Math.max(1, Math.round(bitmap.getHeight() * ratio));
        return Bitmap.createScaledBitmap(bitmap, width, height, true);
    }

    /**
     * Progress drawable of a rating bar from {background, secondary progress, progress} star
     * bitmaps, each repeated horizontally; the progress layers are clipped from the left.
     */
    public static Drawable buildRatingBarDrawables(Bitmap[] images) {
        int[] layerIds = {android.R.id.background, android.R.id.secondaryProgress, android.R.id.progress};
        Drawable[] layers = new Drawable[images.length];
        for (int i = 0; i < images.length; i++) {
            BitmapDrawable star = new BitmapDrawable(Resources.getSystem(), images[i]);
            star.setTileModeX(Shader.TileMode.REPEAT);
            layers[i] = i == 0 ? star : new ClipDrawable(star, Gravity.LEFT, ClipDrawable.HORIZONTAL);
        }
        LayerDrawable layerDrawable = new LayerDrawable(layers);
        for (int i = 0; i < layers.length && i < layerIds.length; i++) {
            layerDrawable.setId(i, layerIds[i]);
        }
        return layerDrawable;
    }

    /**
     * The current player's saved profile picture, or null when none was taken.
     */
    public static Bitmap getCurrentPlayerImage(Context context) {
        return decodeFile(FileUtils.openFile(context, context.getString(R.string.profile_pic_name)));
    }

    /**
     * The saved picture file of a player (e.g. "mail@example.com.png"), or the blank profile
     * picture when there is none.
     */
    public static Bitmap getUserImage(Context context, String fileName) {
        Bitmap bitmap = decodeFile(FileUtils.openFile(context, fileName));
        if (bitmap == null) {
            bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.user_profile_blank_profile_pic);
        }
        return bitmap;
    }

    private static Bitmap decodeFile(File file) {
        if (file == null || !file.isFile()) {
            return null;
        }
        return BitmapFactory.decodeFile(file.getAbsolutePath());
    }

    // ------------------------------------------------------------------ fonts and html text

    /**
     * Typeface of the font file in assets/fonts, cached; Typeface.DEFAULT when it is missing.
     */
    public static Typeface getFont(Context context, String fileName) {
        synchronized (FONT_CACHE) {
            Typeface typeface = FONT_CACHE.get(fileName);
            if (typeface == null) {
                try {
                    typeface = Typeface.createFromAsset(context.getAssets(), FONT_FOLDER + fileName);
                } catch (RuntimeException e) {
                    typeface = Typeface.DEFAULT;
                }
                FONT_CACHE.put(fileName, typeface);
            }
            return typeface;
        }
    }

    /**
     * Applies the font named by attribute index of the styleable (a font file name, a family of
     * the CustomTypefaceSpan table, or a default-preferences key holding one of them).
     */
    public static void setCustomFont(TextView textView, Context context, AttributeSet attrs, int[] styleable, int index) {
        if (attrs == null) {
            return;
        }
        TypedArray array = context.obtainStyledAttributes(attrs, styleable);
        String font = array.getString(index);
        array.recycle();
        setCustomFont(textView, context, font);
    }

    /**
     * Applies the named font (file name, table family or preference key) to the text view; an
     * unknown name leaves the typeface unchanged.
     */
    public static void setCustomFont(TextView textView, Context context, String font) {
        Typeface typeface = resolveFont(context, font);
        if (typeface != null) {
            textView.setTypeface(typeface);
        }
    }

    private static Typeface resolveFont(Context context, String font) {
        if (StringUtils.isEmpty(font)) {
            return null;
        }
        String name = font;
        if (!name.contains(".")) {
            Object stored = getPreferences(context).getAll().get(name);
            if (stored instanceof String && !StringUtils.isEmpty((String) stored)) {
                name = (String) stored;
            }
        }
        if (!name.contains(".") || "lobster1.4".equalsIgnoreCase(name)) {
            name = CustomTypefaceSpan.getFont(name);
        }
        return name == null ? null : getFont(context, name);
    }

    /**
     * Shows html text in the view; font faces of the html use the app's font files.
     */
    public static void setHtmlText(String text, TextView textView, GameConfigDto gameConfig) {
        setHtmlText(textView, text, null, gameConfig);
    }

    /**
     * Shows html text in the view. style is either a template containing "$text" (the text is put
     * in its place) or a font name applied to the whole view. gameConfig may be null.
     */
    public static void setHtmlText(TextView textView, String text, String style, GameConfigDto gameConfig) {
        if (textView == null) {
            return;
        }
        String html = text == null ? "" : text;
        if (!StringUtils.isEmpty(style)) {
            if (style.contains(TEXT_PLACEHOLDER)) {
                html = style.replace(TEXT_PLACEHOLDER, html);
            } else {
                setCustomFont(textView, textView.getContext(), style);
            }
        }
        Spanned spanned = Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY);
        SpannableStringBuilder builder = new SpannableStringBuilder(spanned);
        // trailing line breaks of closing paragraphs would add empty lines
        while (builder.length() > 0 && builder.charAt(builder.length() - 1) == '\n') {
            builder.delete(builder.length() - 1, builder.length());
        }
        for (TypefaceSpan span : builder.getSpans(0, builder.length(), TypefaceSpan.class)) {
            String family = span.getFamily();
            if (family == null || (CustomTypefaceSpan.getFont(family) == null && !family.contains("."))) {
                continue;
            }
            int start = builder.getSpanStart(span);
            int end = builder.getSpanEnd(span);
            builder.removeSpan(span);
            builder.setSpan(new CustomTypefaceSpan(family, start, end, textView.getContext()), start, end,
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        textView.setText(builder);
    }

    // ------------------------------------------------------------------ theme of a screen

    /**
     * Makes the given views transparent so the themed screen background shows through them.
     */
    public static void setLayoutBackgroundColor(Activity activity, int... viewIds) {
        for (int viewId : viewIds) {
            setLayoutBackgroundColor(activity.findViewById(viewId));
        }
    }

    /**
     * Makes the view transparent so the themed screen background shows through it.
     */
    public static void setLayoutBackgroundColor(View view) {
        if (view != null) {
            view.setBackgroundColor(Color.TRANSPARENT);
        }
    }

    /**
     * Applies the game's scroll bar (track and handle images, or no scroll bar when disabled) to
     * the scrolling views of the screen.
     */
    public static void setScrollBar(GameConfigDto gameConfig, Activity activity) {
        ScrollBarConfigDto scrollBarConfig = gameConfig == null ? null : gameConfig.getScrollBarConfig();
        if (scrollBarConfig == null) {
            return;
        }
        applyScrollBar(activity.findViewById(android.R.id.content), scrollBarConfig, activity);
    }

    private static void applyScrollBar(View view, ScrollBarConfigDto config, Context context) {
        if (view instanceof ScrollView || view instanceof AbsListView) {
            if (config.getScrollBarDisabled() == 1) {
                view.setVerticalScrollBarEnabled(false);
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                Drawable handle = ResourceDisplayUtils.getScrollBarDrawable(config.getScrollBarHandleImage(), context);
                Drawable track = ResourceDisplayUtils.getScrollBarDrawable(config.getScrollBarTrackImage(), context);
                if (handle != null) {
                    view.setVerticalScrollbarThumbDrawable(handle);
                }
                if (track != null) {
                    view.setVerticalScrollbarTrackDrawable(track);
                }
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                applyScrollBar(group.getChildAt(i), config, context);
            }
        }
    }

    /**
     * Button background: the screen's next-button image, else the theme's, else the game's button
     * colour.
     */
    public static void setUpButtonBackground(ScreenConfigDto dto, GameConfigDto gameConfig, TextView... buttons) {
        String image = null;
        ImageAttributesDto attributes = null;
        if (dto != null && !StringUtils.isEmpty(dto.getNextButtonImage())) {
            image = dto.getNextButtonImage();
            attributes = dto.getNextButtonImageAttr();
        } else if (gameConfig.getThemeImages() != null && !StringUtils.isEmpty(gameConfig.getThemeImages().getNextButtonImage())) {
            image = gameConfig.getThemeImages().getNextButtonImage();
            attributes = gameConfig.getThemeImages().getNextButtonImageAttr();
        }
        for (TextView button : buttons) {
            if (button == null) {
                continue;
            }
            if (image != null) {
                ResourceDisplayUtils.displayBackGround(button, image, attributes, button.getContext());
            } else {
                Integer color = parseColor(gameConfig.getButtonBackgroundColor());
                if (color != null) {
                    button.setBackgroundColor(color);
                }
            }
        }
    }

    /**
     * Shows the image (name with optional ":ScaleType") in the view, or hides the view when there
     * is no image.
     */
    public static void setInstructionImage(String image, ImageView imageView, Context context) {
        if (imageView == null) {
            return;
        }
        if (StringUtils.isEmpty(image)) {
            imageView.setVisibility(View.GONE);
        } else {
            imageView.setVisibility(View.VISIBLE);
            ResourceDisplayUtils.displayImage(imageView, image, context);
        }
    }

    /**
     * Footer help icon: with a help text it opens the help popup, otherwise the disabled icon is
     * shown.
     */
    public static void setUpHelpTextAction(final BaseActivity activity, ScreenConfigDto dto, final GameConfigDto gameConfig) {
        ImageView help = (ImageView) activity.findViewById(R.id.commonFooterImageHelp);
        View helpDisabled = activity.findViewById(R.id.commonFooterImageHelpDisabled);
        if (help == null) {
            return;
        }
        ThemeImageDto images = gameConfig.getThemeImages();
        final String helpText = dto.getHelpText();
        if (!StringUtils.isEmpty(helpText)) {
            help.setVisibility(View.VISIBLE);
            if (helpDisabled != null) {
                helpDisabled.setVisibility(View.GONE);
            }
            if (images != null && !StringUtils.isEmpty(images.getHelpIcon())) {
                ResourceDisplayUtils.displayImage(help, images.getHelpIcon(), activity);
            }
            help.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    DisplayHelpPopUp helpPopUp = new DisplayHelpPopUp();
                    helpPopUp.setEditKey("helpText");
                    helpPopUp.showDialog(helpText, activity, false, gameConfig);
                }
            });
        } else {
            help.setVisibility(View.GONE);
            if (helpDisabled != null) {
                helpDisabled.setVisibility(View.VISIBLE);
                if (helpDisabled instanceof ImageView && images != null && !StringUtils.isEmpty(images.getHelpIconDisabled())) {
                    ResourceDisplayUtils.displayImage((ImageView) helpDisabled, images.getHelpIconDisabled(), activity);
                }
            }
        }
    }

    /**
     * Footer clue-bag icon: shown in place of the disabled one and opening the clue bag.
     */
    public static void enableClueBag(BaseActivity activity) {
        enableClueBag(activity, null);
    }

    /**
     * As enableClueBag(activity); the listener runs before the clue bag opens.
     */
    public static void enableClueBag(final BaseActivity activity, final View.OnClickListener listener) {
        ImageView clueBag = (ImageView) activity.findViewById(R.id.commonFooterBagOfClues);
        if (clueBag == null) {
            // Level layouts without a footer slot get the button in the bottom-left corner.
            clueBag = new ImageView(activity);
            clueBag.setId(R.id.commonFooterBagOfClues);
            int size = convertDpToPixels(NAV_BUTTON_SIZE_DP, activity);
            activity.addContentView(clueBag, new FrameLayout.LayoutParams(size, size, Gravity.LEFT | Gravity.BOTTOM));
        }
        clueBag.setImageResource(R.drawable.clue_bag_icon);
        View clueBagDisabled = activity.findViewById(R.id.commonFooterBagOfCluesDisabled);
        if (clueBagDisabled != null) {
            clueBagDisabled.setVisibility(View.GONE);
        }
        clueBag.setVisibility(View.VISIBLE);
        GameConfigDto gameConfig = new TreasureHuntSqlLiteAccess(activity).getGameConfiguration();
        if (gameConfig != null && gameConfig.getThemeImages() != null
                && !StringUtils.isEmpty(gameConfig.getThemeImages().getBagOfCluesIcon())) {
            ResourceDisplayUtils.displayImage(clueBag, gameConfig.getThemeImages().getBagOfCluesIcon(), activity);
        }
        clueBag.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) {
                    listener.onClick(view);
                }
                activity.startActivityForResult(new Intent(activity, ClueBagActivity.class), CLUE_BAG_REQUEST_CODE);
            }
        });
    }

    /**
     * Previous/next buttons at the screen edges when the game allows page navigation: previous
     * when there is a previous screen, next when the next screen was already visited.
     */
    public static void showNavigateButtons(final BaseActivity activity, TreasureHuntSqlLiteAccess sqlLiteAccess,
                                           ScreenConfigDto dto, GameConfigDto gameConfig) {
        if (dto == null || gameConfig == null) {
            return;
        }
        String pageNavigation = gameConfig.getPageNavigation();
        boolean enabled = !StringUtils.isEmpty(pageNavigation)
                && !pageNavigation.equalsIgnoreCase(LevelNavigationTypes.DISABLE.toString());
        ThemeImageDto images = gameConfig.getThemeImages();
        showNavigateButton(activity, NAV_PREV_TAG, images == null ? null : images.getNavPrevButton(),
                android.R.drawable.ic_media_previous, Gravity.LEFT | Gravity.CENTER_VERTICAL,
                enabled && dto.getPrevLevelId() > 0, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        activity.swipeRight();
                    }
                });
        showNavigateButton(activity, NAV_NEXT_TAG, images == null ? null : images.getNavNextButton(),
                android.R.drawable.ic_media_next, Gravity.RIGHT | Gravity.CENTER_VERTICAL,
                enabled && isNextScreenVisited(sqlLiteAccess, dto), new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        activity.swipeLeft();
                    }
                });
    }

    private static void showNavigateButton(Activity activity, String tag, String image, int defaultImage,
                                           int gravity, boolean visible, View.OnClickListener listener) {
        View content = activity.findViewById(android.R.id.content);
        if (content == null) {
            return;
        }
        ImageView button = (ImageView) content.findViewWithTag(tag);
        if (button == null) {
            if (!visible) {
                return;
            }
            button = new ImageView(activity);
            button.setTag(tag);
            int size = convertDpToPixels(NAV_BUTTON_SIZE_DP, activity);
            activity.addContentView(button, new FrameLayout.LayoutParams(size, size, gravity));
        }
        if (StringUtils.isEmpty(image)) {
            button.setImageResource(defaultImage);
        } else {
            ResourceDisplayUtils.displayImage(button, image, activity);
        }
        button.setOnClickListener(listener);
        button.setVisibility(visible ? View.VISIBLE : View.GONE);
        button.bringToFront();
    }

    /**
     * Applies the game theme to a level screen: the screen background (screen image, theme image
     * or game colour), the footer icons (table of contents, photo capture), and in edit mode a
     * tint on the views of the edit-mode list (elements that are EditModeDto).
     */
    public static void getGameSetup(Activity activity, GameConfigDto gameConfig, ScreenConfigDto dto, List<?> editModes) {
        ThemeImageDto images = gameConfig.getThemeImages();
        setScreenBackground(activity, dto == null ? null : dto.getParentContainerBackground(),
                images == null ? null : images.getParentContainerBackground(), gameConfig.getGameBackground());
        setUpFooter(activity, gameConfig);
        if (editModes != null && getPreferences(activity).getBoolean(SharedPreferenceKeys.editMode.toString(), false)) {
            for (Object entry : editModes) {
                if (entry instanceof EditModeDto && ((EditModeDto) entry).getViewId() != 0) {
                    View view = activity.findViewById(((EditModeDto) entry).getViewId());
                    if (view != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        view.setForeground(new ColorDrawable(EDIT_MODE_HIGHLIGHT));
                    }
                }
            }
        }
    }

    /**
     * Theme of an ad screen: background from the screen image, the theme's ad image or the game's
     * ad colour, and the footer icons.
     */
    public static void getGameAdSetup(Activity activity, GameConfigDto gameConfig, ScreenConfigDto dto) {
        ThemeImageDto images = gameConfig.getThemeImages();
        setScreenBackground(activity, dto == null ? null : dto.getParentContainerBackground(),
                images == null ? null : images.getAdParentContainerBackground(), gameConfig.getAdBackground());
        setUpFooter(activity, gameConfig);
    }

    /**
     * Theme of the QR scanner screen: the camera preview keeps the background, so only the footer
     * icons and the clue bag are set up.
     */
    public static void getGameSetupForQRCode(BaseActivity activity, GameConfigDto gameConfig, ScreenConfigDto dto) {
        setUpFooter(activity, gameConfig);
        if (dto != null && dto.getDisableClueBag() != 1) {
            enableClueBag(activity);
        }
    }

    private static void setScreenBackground(Activity activity, String screenImage, String themeImage, String color) {
        ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
        if (content == null || content.getChildCount() == 0) {
            return;
        }
        View root = content.getChildAt(0);
        if (!StringUtils.isEmpty(screenImage)) {
            ResourceDisplayUtils.displayBackGround(root, screenImage, null, activity);
        } else if (!StringUtils.isEmpty(themeImage)) {
            ResourceDisplayUtils.displayBackGround(root, themeImage, null, activity);
        } else {
            Integer parsed = parseColor(color);
            if (parsed != null) {
                root.setBackgroundColor(parsed);
            }
        }
    }

    /**
     * Table of contents icon (opens the level tree in games whose levels may be chosen, disabled
     * otherwise) and photo capture icon (when the game enables it).
     */
    private static void setUpFooter(final Activity activity, GameConfigDto gameConfig) {
        ThemeImageDto images = gameConfig.getThemeImages();
        ImageView tableContents = (ImageView) activity.findViewById(R.id.commonFooterImageTableContents);
        if (tableContents != null) {
            boolean chosen = gameConfig.isChosenGame();
            String icon = images == null ? null : (chosen ? images.getTableContentsIcon() : images.getTableContentsIconDisabled());
            if (!StringUtils.isEmpty(icon)) {
                ResourceDisplayUtils.displayImage(tableContents, icon, activity);
            } else if (!chosen) {
                tableContents.setImageResource(R.drawable.footer_levels_disabled);
            }
            tableContents.setClickable(chosen);
            tableContents.setOnClickListener(chosen ? new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    new ScreenManager(activity).moveToTreeView(activity);
                }
            } : null);
        }
        View camera = activity.findViewById(R.id.camera);
        if (camera != null) {
            String photoCapture = gameConfig.getEnablePhotoCapture();
            boolean enabled = !StringUtils.isZero(photoCapture) && !"false".equalsIgnoreCase(photoCapture);
            camera.setVisibility(enabled ? View.VISIBLE : View.GONE);
            if (enabled) {
                if (camera instanceof ImageView && images != null && !StringUtils.isEmpty(images.getPhotoCaptureIcon())) {
                    ResourceDisplayUtils.displayImage((ImageView) camera, images.getPhotoCaptureIcon(), activity);
                }
                camera.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        new ScreenManager(activity).goToGallery(false);
                    }
                });
            }
        }
    }

    private static Integer parseColor(String color) {
        if (StringUtils.isEmpty(color)) {
            return null;
        }
        try {
            return Color.parseColor(color.trim());
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
