package com.fenvovio.treasurehunt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.fenvovio.treasurehunt.constants.IntentKeys;
import com.fenvovio.treasurehunt.constants.SharedPreferenceKeys;
import com.fenvovio.treasurehunt.dataacess.SharedPreferenceFactory;
import com.fenvovio.treasurehunt.dataacess.TreasureHuntSqlLiteAccess;
import com.fenvovio.treasurehunt.dto.GameConfigDto;
import com.fenvovio.treasurehunt.dto.GameDto;
import com.fenvovio.treasurehunt.manager.ScreenManager;
import com.fenvovio.treasurehunt.server.GameServer;
import com.fenvovio.treasurehunt.utils.ResourceDisplayUtils;
import com.fenvovio.treasurehunt.utils.UiUtils;
import com.google.gson.Gson;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSensor;

import java.io.File;
import java.io.FileReader;
import java.util.concurrent.TimeUnit;

/**
 * Game details and download, the deep link, and the level flow, played with the sample
 * game 300 (every level type) and the broken-media game 399 of the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class GameFlowJobsTest {

    private static final String PASSWORD_LOCK =
            "\"locked\": true, \"authenticationType\": \"PASSWORD\", \"password\": \"unlock300\"";

    private GameServer server;
    private final Application app = RuntimeEnvironment.getApplication();
    private final TreasureHuntSqlLiteAccess sqlLiteAccess = new TreasureHuntSqlLiteAccess(app);

    @Before
    public void setUp() throws Exception {
        server = AppDriver.startServer();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Job 1: a locked game opens with its password, downloads, replays from level 1 and is deleted;
     * the details icon is decoded from the image cache (natively, as on a device) the second time.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void detailsUnlockDownloadReplayAndDelete() {
        GameDto game = game(300, PASSWORD_LOCK);
        GamesCategoryDetailsActivity details = openLocked(game);
        assertTrue(AppDriver.visibleTexts(details).contains("EVERY LEVEL TRAIL"));
        enterPassword("unlock300");
        follow(details, GameIntroWelcomeActivity.class);
        File cache = new File(ResourceDisplayUtils.getDiskCacheDir(app));
        for (String media : new String[] {"q2.png", "game.kml", "clue.wav", "clue.mp4"}) {
            assertTrue(media, new File(cache, media).isFile());
        }
        assertEquals(30, sqlLiteAccess.getCluesList().size());

        preferences().edit().putLong(SharedPreferenceKeys.currentLevel.toString(), 5).commit();
        details = openDetails(game);
        ImageView icon = details.findViewById(R.id.locationView);
        AppDriver.waitFor(() -> icon.getDrawable() instanceof BitmapDrawable);
        details.findViewById(R.id.next).performClick();
        follow(details, GameIntroWelcomeActivity.class);
        assertEquals(1, preferences().getLong(SharedPreferenceKeys.currentLevel.toString(), 0));

        details = openDetails(game);
        details.findViewById(R.id.delete).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppDriver.idle();
        assertNull(sqlLiteAccess.getGameConfiguration(uniqueId(game)));
        assertFalse(new File(cache, "q2.png").exists());
        assertEquals(View.VISIBLE, details.findViewById(R.id.lockButton).getVisibility());
    }

    /** Job 1, error path: a wrong password is refused and nothing is downloaded. */
    @Test
    public void wrongPasswordIsRefused() {
        GamesCategoryDetailsActivity details = openLocked(game(300, PASSWORD_LOCK));
        enterPassword("guess");
        assertEquals(app.getString(R.string.password_check), latestDialogMessage());
        assertEquals(View.GONE, details.findViewById(R.id.nextPage).getVisibility());
        assertNull(shadowOf(details).getNextStartedActivity());
    }

    /**
     * Job 1: a user/password game of the catalogue (Museum Quest) asks the server; a wrong login is
     * refused, a right one downloads.
     */
    @Test
    public void userPasswordGameIsCheckedByTheServer() {
        GamesCategoryDetailsActivity details = openLocked(game(103,
                "\"locked\": true, \"authenticationType\": \"USERNAME_PASSOWRD\""));
        AlertDialog login = ShadowAlertDialog.getLatestAlertDialog();
        logIn(login, "guest@example.com", "wrong");
        AppDriver.waitFor(() -> app.getString(R.string.login_empty_msg).equals(latestDialogMessage()));
        logIn(login, "guest@example.com", "museum42");
        follow(details, GameIntroWelcomeActivity.class);
        assertFalse(login.isShowing());
    }

    /** Job 1: on a device without camera and Bluetooth the level types of game 300 hide the download. */
    @Test
    public void hardwareCheckHidesDownload() {
        final GamesCategoryDetailsActivity details = openDetails(game(300, "\"locked\": false"));
        AppDriver.waitFor(() -> AppDriver.visibleTexts(details).contains(app.getString(R.string.hardwareIncompatibility)));
        assertEquals(View.GONE, details.findViewById(R.id.nextPage).getVisibility());
    }

    /** Job 1, error path: the broken Image.zip of game 399 gives the zipFileCorrupted message. */
    @Test
    public void brokenZipGivesZipFileCorruptedMessage() {
        GamesCategoryDetailsActivity details = startDownload(399);
        AppDriver.waitFor(() -> app.getString(R.string.network_zip_corrupted_message).equals(latestDialogMessage()));
        assertNull(sqlLiteAccess.getGameConfiguration(uniqueId(game(399, "\"locked\": false"))));
        assertNull(shadowOf(details).getNextStartedActivity());
    }

    /**
     * Job 1: a download starts at the first level though another game was left at level 5; a
     * failed download (game 398 has no data) leaves the stored game in SQLite.
     */
    @Test
    public void failedDownloadLeavesStoredGameUntouched() {
        preferences().edit().putLong(SharedPreferenceKeys.currentLevel.toString(), 5).commit();
        follow(startDownload(300), GameIntroWelcomeActivity.class);
        startDownload(398);
        AppDriver.waitFor(() -> app.getString(R.string.network_error_message).equals(latestDialogMessage()));
        assertNotNull(sqlLiteAccess.getGameConfiguration(uniqueId(game(300, "\"locked\": false"))));
        assertEquals(30, sqlLiteAccess.getCluesList().size());
    }

    /** Job 2: the link downloads the game and opens level 1; again, it opens the stored game at level 1. */
    @Test
    public void deepLinkDownloadsThenReopensAtLevelOne() {
        GameIntroWelcomeActivity welcome = openLink("treasurehunt://game?Parameters=300;300;1.0;en;live");
        assertEquals("en", UiUtils.getLanguage(app));
        welcome.nextMove(null);
        follow(welcome, InformationScreenActivity.class);
        assertEquals(2, preferences().getLong(SharedPreferenceKeys.currentLevel.toString(), 0));

        openLink("http://127.0.0.1/play?Parameters=300;300;1.0;en;live");
        assertEquals(1, preferences().getLong(SharedPreferenceKeys.currentLevel.toString(), 0));
    }

    /** Job 2, error path: a new version fails to download (server down): the error shows, no level opens. */
    @Test
    public void deepLinkFailedDownloadShowsTheErrorAndOpensNoLevel() {
        openLink("treasurehunt://game?Parameters=300;300;1.0;en;live");
        server.stop();
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("treasurehunt://game?Parameters=300;300;2.0;en;live"));
        GameDownloadActivity download = Robolectric.buildActivity(GameDownloadActivity.class, intent).setup().get();
        AppDriver.waitFor(() -> app.getString(R.string.network_error_message).equals(latestDialogMessage()));
        assertNull(shadowOf(download).getNextStartedActivity());
        AppDriver.click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
        assertTrue(download.isFinishing());
    }

    /** Job 3: welcome moves on by time, swipes go back and forth, the button moves on, the timeout runs out. */
    @Test
    public void levelFlowWritesScoresAttemptsAndTimers() {
        GameIntroWelcomeActivity welcome = openLink("treasurehunt://game?Parameters=300;300;1.0;en;live");
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        InformationScreenActivity information = follow(welcome, InformationScreenActivity.class);
        assertTrue(AppDriver.visibleTexts(information).contains("How to play"));

        swipe(information, false);
        welcome = follow(information, GameIntroWelcomeActivity.class);
        swipe(welcome, true);
        information = follow(welcome, InformationScreenActivity.class);
        information.findViewById(R.id.nextPage).performClick();
        QuizActivity quiz = follow(information, QuizActivity.class);

        quiz.findViewById(R.id.can_container).findViewWithTag("1").performClick();
        assertEquals(1, sqlLiteAccess.getNoOfAttempts(3));
        ShadowLooper.idleMainLooper(60, TimeUnit.SECONDS);
        assertTrue(AppDriver.visibleTexts(quiz).contains("00:00"));
        for (String level : new String[] {"1", "2", "3"}) {
            assertEquals(level, sqlLiteAccess.getLevelScores(level).getLevelId());
            assertNotNull(level, sqlLiteAccess.getTimeOut(Long.parseLong(level)));
        }
    }

    /** Job 3: a level without a time limit (level timeout 0) does not time out; it scores in the time band. */
    @Test
    public void levelWithoutATimeLimitDoesNotTimeOut() throws Exception {
        GameIntroWelcomeActivity welcome = openLink("treasurehunt://game?Parameters=300;300;1.0;en;live");
        GameConfigDto game = new Gson().fromJson(new FileReader("stubs/server/data/game_300.json"), GameConfigDto.class);
        game.setLevelTimeout("0");
        sqlLiteAccess.initialiseGameConfigData(game);
        new ScreenManager(welcome).moveToSpecificLevel("3");
        QuizActivity quiz = follow(welcome, QuizActivity.class);
        quiz.findViewById(R.id.can_container).findViewWithTag("2").performClick();
        assertEquals(10, sqlLiteAccess.getLevelScores("3").getTimeBasedScore());
    }

    /** Job 3, error path: past the last level the thank-you screen returns to the game list. */
    @Test
    public void pastTheLastLevelThankYouReturnsToGameList() {
        GameIntroWelcomeActivity welcome = openLink("treasurehunt://game?Parameters=300;300;1.0;en;live");
        new ScreenManager(welcome).moveToSpecificLevel("30");
        ConfirmationGameEndActivity end = follow(welcome, ConfirmationGameEndActivity.class);
        end.findViewById(R.id.cancelButton).performClick();
        ThankYouScreenActivity thankYou = follow(end, ThankYouScreenActivity.class);
        ShadowLooper.idleMainLooper(8, TimeUnit.SECONDS);
        Intent next = shadowOf(thankYou).getNextStartedActivity();
        assertEquals(GameSelectActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(thankYou.isFinishing());
    }

    /** Job 3: a game left in a level is offered for restore: yes reopens the level, no ends it; a deleted one is not. */
    @Test
    public void interruptedGameIsOfferedForRestore() {
        AppDriver.allowLocation();
        GameIntroWelcomeActivity welcome = openLink("treasurehunt://game?Parameters=300;300;1.0;en;live");
        welcome.nextMove(null);
        follow(welcome, InformationScreenActivity.class);

        ChooseLanguageActivity start = Robolectric.buildActivity(ChooseLanguageActivity.class).setup().get();
        start.restrorationPopUpDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        follow(start, InformationScreenActivity.class);

        start = Robolectric.buildActivity(ChooseLanguageActivity.class).setup().get();
        start.restrorationPopUpDialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        AppDriver.idle();
        assertNull(preferences().getString(SharedPreferenceKeys.currentActivity.toString(), null));
        assertNull(shadowOf(start).getNextStartedActivity());

        // Left in a level again, then deleted on its details screen: nothing is offered to resume.
        Robolectric.buildActivity(InformationScreenActivity.class).setup();
        openDetails(game(300, "\"locked\": false")).findViewById(R.id.delete).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppDriver.idle();
        assertNull(Robolectric.buildActivity(ChooseLanguageActivity.class).setup().get().restrorationPopUpDialog);
    }

    /** A game of the catalogue as the game list hands it on, with the given extra fields. */
    private static GameDto game(int id, String fields) {
        return new Gson().fromJson("{\"id\": " + id + ", \"groupGameId\": \"" + id + "\", \"gameName\": \"Every Level Trail\","
                + " \"gameStatus\": \"live\", \"gameVersion\": \"1.0\", \"accountId\": \"ExampleCorp_2\","
                + " \"depart\": \"Trocadero\", \"duration\": \"2 h\", \"distance\": \"4 km\", " + fields + "}", GameDto.class);
    }

    private String uniqueId(GameDto game) {
        return game.getUniqueId(UiUtils.getLanguage(app));
    }

    /** Wi-Fi (a mobile network here counts as 2G) and the hardware game 300 needs. */
    private void prepareDevice() {
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH, true);
        SensorManager sensors = app.getSystemService(SensorManager.class);
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD));
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
    }

    private static GamesCategoryDetailsActivity openDetails(GameDto game) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GamesCategoryDetailsActivity.class);
        intent.putExtra(IntentKeys.gameSelect.toString(), game);
        GamesCategoryDetailsActivity details = Robolectric.buildActivity(GamesCategoryDetailsActivity.class, intent).setup().get();
        AppDriver.idle();
        return details;
    }

    /** Opens the details of a locked game on a capable device and taps its lock. */
    private GamesCategoryDetailsActivity openLocked(GameDto game) {
        prepareDevice();
        GamesCategoryDetailsActivity details = openDetails(game);
        details.findViewById(R.id.lockButton).performClick();
        AppDriver.idle();
        return details;
    }

    /** Opens the details of an unlocked game on a capable device and taps download. */
    private GamesCategoryDetailsActivity startDownload(int id) {
        prepareDevice();
        GamesCategoryDetailsActivity details = openDetails(game(id, "\"locked\": false"));
        details.findViewById(R.id.nextPage).performClick();
        return details;
    }

    private static GameIntroWelcomeActivity openLink(String link) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        GameDownloadActivity download = Robolectric.buildActivity(GameDownloadActivity.class, intent).setup().get();
        return follow(download, GameIntroWelcomeActivity.class);
    }

    /** Waits for the activity to start the next screen (downloads run on threads), then starts it. */
    private static <T extends Activity> T follow(final Activity from, Class<T> expected) {
        AppDriver.waitFor(() -> shadowOf(from).peekNextStartedActivity() != null);
        return AppDriver.follow(from, expected);
    }

    private static void enterPassword(String password) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText(password);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppDriver.idle();
    }

    private static void logIn(AlertDialog login, String user, String password) {
        ((EditText) login.findViewById(R.id.user_name)).setText(user);
        ((EditText) login.findViewById(R.id.password)).setText(password);
        login.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    private static String latestDialogMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog == null || shadowOf(dialog).getMessage() == null ? null : shadowOf(dialog).getMessage().toString();
    }

    private android.content.SharedPreferences preferences() {
        return SharedPreferenceFactory.getDefaultSharedPreferences(app);
    }

    /** A quick horizontal fling across the screen: forward (to the left) or backward. */
    private static void swipe(Activity activity, boolean forward) {
        long time = SystemClock.uptimeMillis();
        float from = forward ? 900 : 100;
        float to = forward ? 100 : 900;
        activity.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, from, 500, 0));
        activity.dispatchTouchEvent(MotionEvent.obtain(time, time + 20, MotionEvent.ACTION_MOVE, (from + to) / 2, 500, 0));
        activity.dispatchTouchEvent(MotionEvent.obtain(time, time + 40, MotionEvent.ACTION_UP, to, 500, 0));
    }
}
