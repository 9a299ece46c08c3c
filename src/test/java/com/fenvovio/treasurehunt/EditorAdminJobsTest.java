/*
 * Exercises the editor and admin jobs. These are calls the editor makes through
 * TreasureHuntContentProvider with ContentResolver.call, edit mode switched on through that
 * bridge, and the game list's admin login. Also covered are auto preview pushed over SignalR by
 * GameServer, re-download with copy, new version and status change, and the preview-not-available
 * screen. setUp starts a GameServer and registers the content provider under the app's authority;
 * tearDown destroys any SignalRNotifyService a test built, then stops the server. Tests open
 * screens through openGame or Robolectric builders, follow started screens, click dialogs and poll
 * with AppDriver. The auto preview tests also poll from plain sleep loops while the main looper
 * stands still, and count download workers by their thread stacks.
 */
package com.fenvovio.treasurehunt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.widget.EditText;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.fenvovio.treasurehunt.constants.IntentKeys;
import com.fenvovio.treasurehunt.constants.LevelTypes;
import com.fenvovio.treasurehunt.constants.SharedPreferenceKeys;
import com.fenvovio.treasurehunt.dataacess.SharedPreferenceFactory;
import com.fenvovio.treasurehunt.dataacess.TreasureHuntContentProvider;
import com.fenvovio.treasurehunt.dataacess.TreasureHuntSqlLiteAccess;
import com.fenvovio.treasurehunt.dto.EditorCommandBean;
import com.fenvovio.treasurehunt.dto.GameDto;
import com.fenvovio.treasurehunt.dto.GamesDto;
import com.fenvovio.treasurehunt.manager.ScreenManager;
import com.fenvovio.treasurehunt.server.GameServer;
import com.fenvovio.treasurehunt.service.SignalRNotifyService;
import com.fenvovio.treasurehunt.utils.BaseDownloadThread;
import com.fenvovio.treasurehunt.utils.SecurePreferences;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * Editor, admin and preview jobs: the content provider bridge, edit mode, the draft
 * admin login, auto preview over SignalR, re-download and game copies, preview not available.
 */
@RunWith(RobolectricTestRunner.class)
public class EditorAdminJobsTest {

    /** Game 1050: welcome (2 s), advertisement (2 s), instructions. */
    private static final String GAME = "1050;1050;1.0;en;live";

    /**
     * The Robolectric application, used for the content resolver, preferences, resources and the
     * shadow service queue.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private GameServer server;
    /**
     * Null unless a test built the service; tearDown destroys it only when set.
     */
    private ServiceController<SignalRNotifyService> service;

    @Before
    public void setUp() throws Exception {
        server = AppDriver.startServer();
        // Registered under the authority from resources, so the content URI built in editorCall
        // resolves to this provider.
        Robolectric.setupContentProvider(TreasureHuntContentProvider.class, app.getString(R.string.content_provider_authority));
    }

    @After
    public void tearDown() {
        if (service != null) {
            service.destroy();
        }
        server.stop();
    }

    /** ContentResolver.call as the editor app makes it. */
    private Bundle editorCall(String module, String method, Class<?>[] types, Object... params) {
        // The parameter types and arguments travel as serializable arrays under paramTypes and
        // params, so each argument must be Serializable.
        Bundle arguments = new Bundle();
        arguments.putSerializable("paramTypes", types);
        arguments.putSerializable("params", params);
        Uri uri = Uri.parse("content://" + app.getString(R.string.content_provider_authority) + "/treasurehuntcp");
        // The method name goes as the call's method and the module as its string argument; values
        // come back under result.
        return app.getContentResolver().call(uri, method, module, arguments);
    }

    private void setEditMode() {
        // Edit mode is set by a commit command through the provider, as the editor sets it, not on
        // the preferences directly.
        ArrayList<EditorCommandBean> commands = new ArrayList<EditorCommandBean>(Arrays.asList(
                new EditorCommandBean("putBoolean", SharedPreferenceKeys.editMode.toString(), true)));
        editorCall("SharedPreferences", "commit", new Class<?>[] {ArrayList.class}, commands);
    }

    /** Opens a game through a game link; returns the screen that link started. */
    private GameDownloadActivity openGame(String parameters) {
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("treasurehunt://game?Parameters=" + parameters));
        final GameDownloadActivity download = Robolectric.buildActivity(GameDownloadActivity.class, link).setup().get();
        // Returns once the download has started its first screen; callers follow it, or take it
        // off the queue to jump elsewhere.
        AppDriver.waitFor(() -> shadowOf(download).peekNextStartedActivity() != null);
        return download;
    }

    private static void assertStaysFor5s(Activity activity) {
        // Five seconds of looper time outlasts the 2 s timers of game 1050's welcome and
        // advertisement screens.
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        assertNull(shadowOf(activity).peekNextStartedActivity());
    }

    private static SecurePreferences securePreferences() {
        // Opens securepref.xml with the install secret, so values the app stored under
        // SharedPreferenceKeys can be read back.
        return new SecurePreferences(RuntimeEnvironment.getApplication(), "securepref.xml",
                SecurePreferences.installSecret(RuntimeEnvironment.getApplication()), false);
    }

    @Test
    public void contentProviderCallsTheNamedMethodAndRunsEditorCommands() {
        Class<?>[] twoStrings = {String.class, String.class};
        // put with two strings writes a secure preference; getString with the same key returns it
        // under result.
        editorCall("SecurePreferences", "put", twoStrings, "adminUserName", "admin");
        assertEquals("admin", editorCall("SecurePreferences", "getString", new Class<?>[] {String.class},
                "adminUserName").getSerializable("result"));
        // An empty types array calls a method with no parameters; ResourceUtils answers with the
        // app version.
        assertEquals("6.4", editorCall("ResourceUtils", "getAppVersion", new Class<?>[0]).getSerializable("result"));

        // The commands run in list order, so userEmail is put and then removed, leaving levelId 3.
        ArrayList<EditorCommandBean> commands = new ArrayList<EditorCommandBean>(Arrays.asList(
                new EditorCommandBean("putString", "userEmail", "editor@example.com"),
                new EditorCommandBean("putInt", "levelId", 3),
                new EditorCommandBean("remove", "userEmail", null)));
        editorCall("SharedPreferences", "commit", new Class<?>[] {ArrayList.class}, commands);
        // int.class, not Integer.class, matches getInt's primitive parameter; the boxed 0 goes as
        // the default value.
        assertEquals(3, editorCall("SharedPreferences", "getInt", new Class<?>[] {String.class, int.class},
                "levelId", 0).getSerializable("result"));
        assertFalse(SharedPreferenceFactory.getDefaultSharedPreferences(app).contains("userEmail"));
    }

    @Test
    public void editModeMakesTextsEditableAndStopsWelcomeAndAdScreens() {
        setEditMode();
        GameIntroWelcomeActivity welcome = AppDriver.follow(openGame(GAME), GameIntroWelcomeActivity.class);
        // Under edit mode the welcome timer does not move on, so no screen has started after five
        // seconds.
        assertStaysFor5s(welcome);

        // A tap on a text opens an edit dialog whose title names the stored field.
        welcome.findViewById(R.id.offerText).performClick();
        confirmEdit("instructionText", "Edited by the editor");
        assertEquals("Edited by the editor", ((TextView) welcome.findViewById(R.id.offerText)).getText().toString());
        // The stored game keeps the edit: the level reads it when opened again.
        assertEquals("Edited by the editor", new TreasureHuntSqlLiteAccess(app).getCurrentScreenConfig().getInstructionText());

        // nextMove is called directly, because the timer no longer moves the level on.
        welcome.nextMove(null);
        assertStaysFor5s(AppDriver.follow(welcome, AdvertisementScreenActivity.class));
    }

    @Test
    public void editModeStopsTheDistanceScreen() {
        setEditMode();
        GameDownloadActivity download = openGame("500;500;1.0;en;live");
        shadowOf(download).getNextStartedActivity();
        // Level 2 of game 500 is the distance screen, which also holds still under edit mode.
        new ScreenManager(download).moveToSpecificLevel("2");
        assertStaysFor5s(AppDriver.follow(download, DisplayKmsCaloriesActivity.class));
    }

    /** Confirms the open edit dialog of the field with the value. */
    private static void confirmEdit(String field, String value) {
        AlertDialog editDialog = ShadowAlertDialog.getLatestAlertDialog();
        // The title is Edit plus the stored field name, e.g. Edit instructionText; the dialog's
        // view is the EditText itself.
        assertEquals("Edit " + field, shadowOf(editDialog).getTitle().toString());
        ((EditText) shadowOf(editDialog).getView()).setText(value);
        AppDriver.click(editDialog, AlertDialog.BUTTON_POSITIVE);
    }

    @Test
    public void editModeEditsThePopupTextAndStoresIt() {
        setEditMode();
        QuizActivity quiz = AppDriver.follow(openGame("400;400;1.0;en;live"), QuizActivity.class);
        // The answer view tagged 1 brings up the failure popup, whose text is then edited.
        quiz.getWindow().getDecorView().findViewWithTag("1").performClick();
        TextView popupText = ShadowDialog.getLatestDialog().findViewById(R.id.helpPopupText);
        popupText.performClick();
        confirmEdit("failureText", "Edited failure");
        assertEquals("Edited failure", popupText.getText().toString());
        assertEquals("Edited failure", new TreasureHuntSqlLiteAccess(app).getCurrentScreenConfig().getFailureText());
    }

    private GameSelectActivity adminLogin(String userName, String password) {
        // One live and one draft game are handed in by intent, so the list has something to hide
        // until the admin logs in.
        GameDto live = new GameDto();
        live.setGameName("Live Trail");
        live.setGameStatus("live");
        GameDto draft = new GameDto();
        draft.setGameName("Draft Trail");
        draft.setGameStatus("draft");
        GamesDto list = new GamesDto();
        list.setGames(new ArrayList<GameDto>(Arrays.asList(live, draft)));
        list.setTotalNoOfGames(2);
        Intent intent = new Intent(app, GameSelectActivity.class).putExtra(IntentKeys.gameList.toString(), list);
        GameSelectActivity games = Robolectric.buildActivity(GameSelectActivity.class, intent).setup().get();
        // Names show upper-cased, so the absence of DRAFT TRAIL means the draft game is hidden.
        assertFalse(AppDriver.visibleTexts(games).contains("DRAFT TRAIL"));

        // The admin menu item opens the login dialog; its positive button sends the name and
        // password.
        shadowOf(games).clickMenuItem(R.id.adminLogin);
        AlertDialog login = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) login.findViewById(R.id.user_name)).setText(userName);
        ((EditText) login.findViewById(R.id.password)).setText(password);
        AppDriver.click(login, AlertDialog.BUTTON_POSITIVE);
        return games;
    }

    @Test
    public void validAdminLoginStoresTheAdminAndShowsDraftGames() {
        final GameSelectActivity games = adminLogin("admin", "admin123");
        // With admin and admin123 the draft game appears once the answer arrives, and the user
        // name is stored securely.
        AppDriver.waitFor(() -> AppDriver.visibleTexts(games).contains("DRAFT TRAIL"));
        assertEquals("admin", securePreferences().getString(SharedPreferenceKeys.adminUserName.toString()));
    }

    @Test
    public void refusedAdminLoginShowsItsMessage() {
        final GameSelectActivity games = adminLogin("admin", "wrong");
        // A refused login shows the password check message, stores no admin and keeps the draft
        // hidden.
        AppDriver.waitFor(() -> AppDriver.dialog(games.getString(R.string.password_check)) != null);
        assertNull(securePreferences().getString(SharedPreferenceKeys.adminUserName.toString()));
        assertFalse(AppDriver.visibleTexts(games).contains("DRAFT TRAIL"));
    }

    /** Starts auto preview as the admin from the start screen; returns that screen. */
    private ActivityController<ChooseLanguageActivity> startAutoPreview() throws Exception {
        // The editor turns auto preview on through the content provider.
        Class<?>[] twoStrings = {String.class, String.class};
        editorCall("SecurePreferences", "put", twoStrings, SharedPreferenceKeys.enableAutoPreview.toString(), "true");
        editorCall("SecurePreferences", "put", twoStrings, SharedPreferenceKeys.adminUserName.toString(), "admin");
        // With both values stored, setting up the start screen starts SignalRNotifyService with
        // startAutoPreview.
        ActivityController<ChooseLanguageActivity> start = Robolectric.buildActivity(ChooseLanguageActivity.class).setup();
        Intent serviceIntent;
        // Skips other started services until the one for SignalRNotifyService comes up.
        do {
            serviceIntent = shadowOf(app).getNextStartedService();
        } while (!SignalRNotifyService.class.getName().equals(serviceIntent.getComponent().getClassName()));
        assertTrue(serviceIntent.getBooleanExtra(IntentKeys.startAutoPreview.toString(), false));
        // The service is built from the very intent the screen started, so it sees the same flag.
        service = Robolectric.buildService(SignalRNotifyService.class, serviceIntent).create().startCommand(0, 1);
        AppDriver.waitFor(() -> !server.received("Join").isEmpty());
        // The hub Join must carry the admin user name as its only argument.
        assertTrue(server.received("Join").get(0).contains("\"A\":[\"admin\"]"));
        return start;
    }

    /** Waits for the service's download thread while the main looper stands still. */
    private static void waitWithoutLooper(BooleanSupplier condition) throws InterruptedException {
        // Up to 500 checks 20 ms apart, about ten seconds, without idling the looper, so nothing
        // posted to the main thread runs meanwhile.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
        }
        assertTrue(condition.getAsBoolean());
    }

    /** Pushes a preview of game 1050 at the level, as the editor does. */
    private void pushLevel(int levelId) throws Exception {
        // The game JSON is read from game_1050.json relative to the working directory and wrapped
        // with the level id and language.
        String game = new String(Files.readAllBytes(new File("stubs/server/data/game_1050.json").toPath()),
                StandardCharsets.UTF_8);
        server.push("{\"levelId\":" + levelId + ",\"language\":\"en\",\"GameInfo\":" + game + "}");
    }

    /** Pushes a preview of game 1050 at the level; returns the screen once it has opened the next. */
    private Activity push(final Activity screen, int levelId) throws Exception {
        pushLevel(levelId);
        // Returns the pushing screen itself, not the new one, so callers follow from it.
        AppDriver.waitFor(() -> shadowOf(screen).peekNextStartedActivity() != null);
        return screen;
    }

    @Test
    public void autoPreviewDownloadsThePushedGameAndOpensItsLevel() throws Exception {
        ActivityController<ChooseLanguageActivity> start = startAutoPreview();
        // Level 2 of game 1050 is its advertisement, and the pushed game becomes the stored game.
        Activity level = AppDriver.follow(push(start.get(), 2), AdvertisementScreenActivity.class);
        assertEquals(1050, new TreasureHuntSqlLiteAccess(app).getGameConfiguration().getGameId());
        // The start screen is paused, as it would be under the level now shown.
        start.pause();
        // The level shown, pushed again, opens anew with the new content.
        Activity again = AppDriver.follow(push(level, 2), AdvertisementScreenActivity.class);
        // Two pushes back to back (the earlier screen paused, as under the new one): the second is
        // taken before the first has reported.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(level);
        // The worker's progress shows in these preferences, which the waits below read without
        // running the looper.
        SharedPreferences preferences = SharedPreferenceFactory.getDefaultSharedPreferences(app);
        pushLevel(2);
        // The first push has downloaded and cleared currentLevel, but the screen has not reacted,
        // since the looper has not run.
        waitWithoutLooper(() -> preferences.getBoolean(SharedPreferenceKeys.downloadStatus.toString(), false)
                && !preferences.contains(SharedPreferenceKeys.currentLevel.toString()));
        // currentLevel is written back as 2 before the second push; the wait after it sees that
        // download clear it again.
        preferences.edit().putLong(SharedPreferenceKeys.currentLevel.toString(), 2).commit();
        pushLevel(1);
        waitWithoutLooper(() -> !preferences.contains(SharedPreferenceKeys.currentLevel.toString()));
        // Each opens its level, and nothing else opens (the screen started last comes first).
        AppDriver.waitFor(() -> shadowOf(again).peekNextStartedActivity() != null);
        // The level 1 push opens the welcome screen, then the level 2 push opens the
        // advertisement, and nothing starts after that.
        AppDriver.follow(again, GameIntroWelcomeActivity.class);
        AppDriver.follow(again, AdvertisementScreenActivity.class);
        assertNull(shadowOf(again).getNextStartedActivity());
    }

    @Test
    public void autoPreviewOfAnUnknownLevelOpensTheLevelTree() throws Exception {
        // The admin has gone on from the start screen to the game list.
        startAutoPreview().pause();
        GameSelectActivity games = Robolectric.buildActivity(GameSelectActivity.class).setup().get();
        // Level 99 is not in game 1050, so the game list opens the level tree instead of a level.
        AppDriver.follow(push(games, 99), GameTreeViewActivity.class);
    }

    /** Turned off and on again, auto preview ends its download worker and starts one new one. */
    @Test
    public void autoPreviewTurnedOffAndOnAgainKeepsOneDownloadWorker() throws Exception {
        // Counted first so the check is relative to worker threads already alive.
        final long before = downloadWorkers();
        startAutoPreview();
        AppDriver.waitFor(() -> downloadWorkers() == before + 1);
        Intent stop = new Intent(app, SignalRNotifyService.class).putExtra(IntentKeys.startAutoPreview.toString(), false);
        // onStartCommand is called directly with the flag false and a new start id to turn preview
        // off.
        service.get().onStartCommand(stop, 0, 2);
        AppDriver.waitFor(() -> downloadWorkers() == before);
        // Back on: exactly one worker again and a second Join to the hub.
        service.get().onStartCommand(new Intent(stop).putExtra(IntentKeys.startAutoPreview.toString(), true), 0, 3);
        AppDriver.waitFor(() -> downloadWorkers() == before + 1 && server.received("Join").size() == 2);
    }

    /** Auto preview started while the server is down joins the hub at a later check. */
    @Test
    public void autoPreviewStartedWhileTheServerIsDownConnectsLater() throws Exception {
        // Stopped before the service starts so its first connection attempt fails.
        server.stop();
        Class<?>[] twoStrings = {String.class, String.class};
        editorCall("SecurePreferences", "put", twoStrings, SharedPreferenceKeys.enableAutoPreview.toString(), "true");
        editorCall("SecurePreferences", "put", twoStrings, SharedPreferenceKeys.adminUserName.toString(), "admin");
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(
                app.getPackageName(), Process.myPid(), null);
        process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
        // The shadow ActivityManager reports the app process as in the foreground.
        shadowOf(app.getSystemService(ActivityManager.class)).setProcesses(Arrays.asList(process));
        Intent start = new Intent(app, SignalRNotifyService.class).putExtra(IntentKeys.startAutoPreview.toString(), true);
        service = Robolectric.buildService(SignalRNotifyService.class, start).create().startCommand(0, 1);
        // The first attempt fails; then the server is back.
        waitWithoutLooper(() -> !ShadowLog.getLogsForTag("DEBUG").isEmpty());
        // A fresh server is started; the service must reach it without being started again.
        server = AppDriver.startServer();
        AppDriver.waitFor(() -> {
            // Each poll advances the looper ten seconds so the service's timed check comes round.
            ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
            return !server.received("Join").isEmpty();
        });
    }

    /** Live threads running the auto preview's download worker. */
    private static long downloadWorkers() {
        // Counts live threads with a frame in SignalRNotifyService's nested GameDownloadHandler,
        // matched by class-name suffix.
        return Thread.getAllStackTraces().values().stream().filter(stack -> Arrays.stream(stack)
                .anyMatch(frame -> frame.getClassName().endsWith("SignalRNotifyService$GameDownloadHandler"))).count();
    }

    /** Starts the re-download screen with the flag set (null: plain re-download). */
    private GameRedownloadActivity redownload(String flag) {
        Intent intent = new Intent(app, GameRedownloadActivity.class);
        if (flag != null) {
            // The flag is put as a true boolean extra; with null the intent carries no flag.
            intent.putExtra(flag, true);
        }
        final GameRedownloadActivity activity = Robolectric.buildActivity(GameRedownloadActivity.class, intent).setup().get();
        // Waits for the next screen or a message; the progress dialog is an AlertDialog too.
        AppDriver.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null
                || ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        return activity;
    }

    @Test
    public void redownloadCopyNewVersionAndStatusChangeGoThroughTheServer() {
        // READ_PHONE_STATE is granted first, so the re-download screens go on without a permission
        // request.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        AppDriver.follow(openGame(GAME), GameIntroWelcomeActivity.class);
        AppDriver.follow(redownload(null), GameIntroWelcomeActivity.class);

        // The copy becomes game 1001 after one CopyGame request; the new version after it becomes
        // 1002; each opens its welcome screen.
        AppDriver.follow(redownload(IntentKeys.copyGame.toString()), GameIntroWelcomeActivity.class);
        assertEquals(1, server.received("CopyGame").size());
        assertEquals(1001, new TreasureHuntSqlLiteAccess(app).getGameConfiguration().getGameId());
        AppDriver.follow(redownload(IntentKeys.newVersion.toString()), GameIntroWelcomeActivity.class);
        assertEquals(1002, new TreasureHuntSqlLiteAccess(app).getGameConfiguration().getGameId());

        GameRedownloadActivity status = redownload(IntentKeys.gameStatusChange.toString());
        // The status request sends game_status_id 2 in its body.
        assertTrue(server.received("UpdateGameStatus").get(0).contains("\"game_status_id\":2"));
        // Neither the status request's spinner nor the update's is left showing.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            assertFalse(dialog instanceof ProgressDialog && dialog.isShowing());
        }
        // Confirming the status message leads to the game list.
        AppDriver.click(AppDriver.dialog(app.getString(R.string.game_status_message)), AlertDialog.BUTTON_POSITIVE);
        AppDriver.follow(status, GameSelectActivity.class);
    }

    @Test
    public void redownloadRequestsWithTheServerDownShowTheErrorAndReturnToTheLevel() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        AppDriver.follow(openGame(GAME), GameIntroWelcomeActivity.class);
        server.stop();
        // Each of the three jobs shows the invalid-response message; confirming it returns to the
        // level, and the stored game stays 1050.
        for (IntentKeys flag : new IntentKeys[] {IntentKeys.copyGame, IntentKeys.newVersion, IntentKeys.gameStatusChange}) {
            GameRedownloadActivity activity = redownload(flag.toString());
            AppDriver.click(AppDriver.dialog(app.getString(R.string.invalid_response)), AlertDialog.BUTTON_POSITIVE);
            AppDriver.follow(activity, GameIntroWelcomeActivity.class);
        }
        assertEquals(1050, new TreasureHuntSqlLiteAccess(app).getGameConfiguration().getGameId());
    }

    /** True when an answer of the server waits on the main looper to be handled. */
    private static boolean serverAnswerQueued() {
        // Walks the main looper's private message list by reflection; a callback class nested in
        // BaseDownloadThread marks a posted server answer.
        Message message = ReflectionHelpers.getField(Looper.getMainLooper().getQueue(), "mMessages");
        for (; message != null; message = ReflectionHelpers.getField(message, "next")) {
            if (message.getCallback() != null && message.getCallback().getClass().getEnclosingClass() == BaseDownloadThread.class) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void retryAfterAFailedCopyDownloadDownloadsTheCopy() throws Exception {
        AppDriver.follow(openGame(GAME), GameIntroWelcomeActivity.class);
        Intent intent = new Intent(app, GameRedownloadActivity.class).putExtra(IntentKeys.copyGame.toString(), true);
        // Built with copyGame set and no permission yet, so the screen asks for phone state during
        // setup.
        final GameRedownloadActivity copy = Robolectric.buildActivity(GameRedownloadActivity.class, intent).setup().get();
        // The phone-state permission is granted when asked; the copy's id comes back and its
        // download finds the server stopped.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        // The permission result is delivered by hand with the request code the activity uses to
        // start the download.
        copy.onRequestPermissionsResult(GameRedownloadActivity.RC_START_DOWNLOAD,
                new String[] {Manifest.permission.READ_PHONE_STATE}, new int[] {PackageManager.PERMISSION_GRANTED});
        waitWithoutLooper(EditorAdminJobsTest::serverAnswerQueued);
        // Stopped after the copy's answer is queued but before the looper runs it, so the download
        // that follows fails.
        server.stop();
        String failed = app.getString(R.string.network_error_message);
        AppDriver.waitFor(() -> AppDriver.dialog(failed) != null);
        // The same server instance is started again before the retry.
        server.start();
        // Confirming the network error retries the copy's download, which now reaches the server.
        AppDriver.click(AppDriver.dialog(failed), AlertDialog.BUTTON_POSITIVE);
        AppDriver.waitFor(() -> shadowOf(copy).peekNextStartedActivity() != null);
        AppDriver.follow(copy, GameIntroWelcomeActivity.class);
        assertEquals(1001, new TreasureHuntSqlLiteAccess(app).getGameConfiguration().getGameId());
    }

    @Test
    public void previewNotAvailableScreenStandsForALevelAndMovesOn() {
        // ScreenManager's mapper is reached statically; mapping the welcome type here makes game
        // 1050's first level open this screen.
        ScreenManager.getScreenToActivityMapper().put(LevelTypes.WELCOME_SCREEN.toString(), PreviewNotAvailableActivity.class);
        try {
            PreviewNotAvailableActivity screen = AppDriver.follow(openGame(GAME), PreviewNotAvailableActivity.class);
            Dialog popup = ShadowDialog.getLatestDialog();
            assertEquals(app.getString(R.string.emulator_preview_not_available),
                    ((TextView) popup.findViewById(R.id.helpPopupText)).getText().toString());
            // Closing the popup moves on to the next level, the advertisement.
            popup.findViewById(R.id.helpPopupClose).performClick();
            AppDriver.idle();
            AppDriver.follow(screen, AdvertisementScreenActivity.class);
        } finally {
            // Restored in finally so the changed mapping does not carry over into later tests.
            ScreenManager.getScreenToActivityMapper().put(LevelTypes.WELCOME_SCREEN.toString(), GameIntroWelcomeActivity.class);
        }
    }
}
