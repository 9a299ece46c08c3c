/*
 * Runs the app's background uploads, player login and crash reporting against the local GameServer
 * that setUp starts on the port of url_production_server. A test builds its state through the
 * helpers in a fixed order: startGame stores game 900 and opens its feedback level, sendFeedback
 * posts the form, finishLevel scores the level and reaches the thank-you screen, and runStarted
 * then runs the service the app asked to start. The assertions read the bodies the server recorded
 * under each endpoint name and the rows left in the SQLite store. The application, database handle
 * and server are fields shared by the helpers of one test.
 */
package com.fenvovio.treasurehunt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.widget.EditText;
import android.widget.RatingBar;

import com.fenvovio.treasurehunt.constants.SharedPreferenceKeys;
import com.fenvovio.treasurehunt.dataacess.TreasureHuntSqlLiteAccess;
import com.fenvovio.treasurehunt.dto.GameConfigDto;
import com.fenvovio.treasurehunt.dto.GameStatisticsDto;
import com.fenvovio.treasurehunt.dto.ScoreDto;
import com.fenvovio.treasurehunt.dto.TransactionDetailsDto;
import com.fenvovio.treasurehunt.dto.UserProfileDto;
import com.fenvovio.treasurehunt.manager.ScreenManager;
import com.fenvovio.treasurehunt.manager.StatisticsManager;
import com.fenvovio.treasurehunt.server.GameServer;
import com.fenvovio.treasurehunt.service.EmailService;
import com.fenvovio.treasurehunt.service.ScoringService;
import com.fenvovio.treasurehunt.service.StatisticsService;
import com.fenvovio.treasurehunt.utils.SecurePreferences;
import com.fenvovio.treasurehunt.utils.UiUtils;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import android.view.ViewGroup;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The background jobs on the stand-in server: score, statistics and mail uploads
 * after game 900's feedback level, the player login and the crash reports.
 */
@RunWith(RobolectricTestRunner.class)
public class BackgroundJobsTest {

    /**
     * The e-mail put into the profile, the transaction and the feedback form; the upload
     * assertions expect it back in the bodies.
     */
    private static final String PLAYER = "player@example.com";

    private Application app;
    private TreasureHuntSqlLiteAccess db;
    private GameServer server;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Each test is a new process: the crash handler an earlier test installed goes, this one's
        // application installs its own.
        Thread.setDefaultUncaughtExceptionHandler(null);
        app.onCreate();
        db = new TreasureHuntSqlLiteAccess(app);
        // The app's uploads go to url_production_server, so a server on that port receives them;
        // tearDown stops it after each test.
        server = AppDriver.startServer();
        // Done after the server is up, so a task left RUNNING by an earlier test cannot hold back
        // this test's uploads.
        AppDriver.resetUploads();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void scoresOfPlayedLevelAreUploadedAndFlagged() throws Exception {
        finishLevel(sendFeedback(startGame()));
        // The wait ends once getScoreRequestDto returns nothing, that is, once the sent score rows
        // no longer count as pending.
        runStarted(ScoringService.class);
        AppDriver.waitFor(() -> db.getScoreRequestDto().isEmpty());

        JsonObject body = JsonParser.parseString(server.received("SaveUsersScores").get(0)).getAsJsonObject();
        JsonObject score = body.getAsJsonArray("scores").get(0).getAsJsonObject();
        // Level 901 and its 10 points are what closing the feedback level of game 900 scores.
        assertEquals("901", score.get("levelId").getAsString());
        assertEquals(10, score.get("points").getAsInt());
        assertEquals(PLAYER, body.getAsJsonArray("users").get(0).getAsJsonObject().get("email").getAsString());
        assertEquals("900", body.getAsJsonArray("transactions").get(0).getAsJsonObject().get("gameId").getAsString());
        // The score must carry the attemptId of the transaction that startGame stored from
        // UiUtils.getAttemptId, which ties it to the player's game login.
        assertEquals(body.getAsJsonArray("transactions").get(0).getAsJsonObject().get("attemptId").getAsLong(),
                score.get("attemptId").getAsLong());
        // After a successful send the score row stays but is flagged as sent, while the profile
        // and transaction rows are removed.
        assertEquals("true", db.getScoresList().get(0).getIsScoreSent());
        assertTrue(db.getUserProfileDataList().isEmpty());
        assertTrue(db.getTransactionData().isEmpty());
    }

    /** A failed upload keeps the rows; another game's unsent score of level id 901 does not stop game 900's. */
    @Test
    public void failedScoreUploadKeepsRows() throws Exception {
        // A score row with the same level id but no game, e-mail or attempt; the count of two
        // below shows it is neither sent nor dropped.
        ScoreDto otherGame = new ScoreDto();
        otherGame.setLevelId("901");
        db.insertScoreData(otherGame);
        finishLevel(sendFeedback(startGame()));
        // With the server stopped before the service runs, the upload's connection fails.
        server.stop();
        runStarted(ScoringService.class);
        // No row changes when the upload fails, so the test waits for the queued tasks instead of
        // polling a condition.
        waitForAsyncTasks();

        assertEquals(2, db.getScoreRequestDto().size());
        assertEquals(1, db.getUserProfileDataList().size());
        assertEquals(1, db.getTransactionData().size());
    }

    @Test
    public void statisticsAreUploadedAndEndedRowsCleared() throws Exception {
        // Only the feedback is sent at this point, so the first upload carries the play record
        // with the comment; the level stays open for the second half.
        ConfirmationGameEndActivity level = sendFeedback(startGame());
        runStarted(StatisticsService.class);
        // A stored row gets its statisticsId when the server accepts the upload, so a non-null id
        // marks the upload's result.
        AppDriver.waitFor(() -> db.getGameStatisticsDataList().get(0).getStatisticsId() != null);
        GameStatisticsDto sent = new Gson().fromJson(
                JsonParser.parseString(server.received("SaveAccountGameStatistics").get(0)).getAsJsonArray().get(0),
                GameStatisticsDto.class);
        assertEquals("900", sent.getGameId());
        assertEquals("P", sent.getRecordType());
        assertEquals("Great trail", sent.getComment());

        // Finishing the level ends the game; the next upload must send rows flagged as ended and
        // clear them from the store.
        finishLevel(level);
        runStarted(StatisticsService.class);
        AppDriver.waitFor(() -> db.getGameStatisticsDataList().isEmpty());
        List<String> bodies = server.received("SaveAccountGameStatistics");
        // The server keeps the bodies of both uploads in order, so the last one is the upload
        // after the game ended.
        assertTrue(bodies.get(bodies.size() - 1).contains("\"hasGameEnded\":1"));
    }

    /** An error page in answer to the statistics upload leaves the rows for the next send. */
    @Test
    public void statisticsAnsweredWithAnErrorPageStayStored() throws Exception {
        sendFeedback(startGame());
        server.stop();
        // A plain JDK HttpServer on the same port answers every path with 503 and an HTML page, so
        // the app gets a reply that is not JSON.
        HttpServer errorPage = HttpServer.create(new InetSocketAddress("127.0.0.1",
                new URL(app.getString(R.string.url_production_server)).getPort()), 0);
        errorPage.createContext("/", exchange -> {
            byte[] page = "<html><body>Service unavailable</body></html>".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(503, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        errorPage.start();
        try {
            runStarted(StatisticsService.class);
            waitForAsyncTasks();
        } finally {
            // Stopped in finally so the port is freed even when waiting fails; tearDown stops only
            // the GameServer.
            errorPage.stop(0);
        }
        // The row stays without a statisticsId, which is what marks it for the next send.
        assertEquals(1, db.getGameStatisticsDataList().size());
        assertEquals(null, db.getGameStatisticsDataList().get(0).getStatisticsId());
    }

    @Test
    public void feedbackMailIsSentAndNotified() throws Exception {
        sendFeedback(startGame());
        runStarted(EmailService.class);
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        // The service shows a notification after the mail went out, so the first notification ends
        // the wait.
        AppDriver.waitFor(() -> !shadowOf(notifications).getAllNotifications().isEmpty());

        JsonObject mail = JsonParser.parseString(server.received("SendMail").get(0)).getAsJsonObject();
        assertEquals("organiser@example.com", mail.get("toMail").getAsString());
        // The rating is the RatingBar value that sendFeedback set, sent as a string.
        assertEquals("4", mail.get("rating").getAsString());
        assertEquals(PLAYER, mail.get("registrationFor").getAsString());
        // Sent mail rows are deleted from the store.
        assertTrue(db.getEmailData().isEmpty());
        Notification shown = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals(app.getString(R.string.emailSentMessage), shadowOf(shown).getContentText().toString());
    }

    /** The e-mail keeps the case the server sent. */
    @Test
    public void loginStoresUserAndOpensSplash() {
        LoginPageActivity login = logIn("sam@example.com", "sam123");
        // The login answer arrives from a background thread, so the test waits until a screen
        // start is recorded; peek leaves that start for the check below.
        AppDriver.waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);

        assertEquals(SplashScreenActivity.class.getName(),
                shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        // Typed in lower case but stored as the server spelled it.
        assertEquals("Sam.Seeker@Example.com", preferences().getString(SharedPreferenceKeys.userEmail.toString()));
        assertEquals(1, server.received("LoginDetail").size());
    }

    @Test
    public void refusedLoginShowsMessage() {
        LoginPageActivity login = logIn(PLAYER, "wrong");
        // A ProgressDialog is also an AlertDialog and shows while the request runs, so the wait
        // skips it and ends on the message dialog.
        AppDriver.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));

        assertEquals(app.getString(R.string.login_empty_msg),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // No recorded start means the login screen stayed open.
        assertEquals(null, shadowOf(login).getNextStartedActivity());
        // A refused password is not kept on the device.
        assertEquals(null, preferences().getString(SharedPreferenceKeys.userPassword.toString()));
    }

    @Test
    public void guestLogsInAsGuest() {
        LoginPageActivity login = openLogin();
        // Guest login needs no server answer, so its results are checked right after the click.
        login.findViewById(R.id.guestLoginButton).performClick();

        assertEquals(SplashScreenActivity.class.getName(),
                shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        assertEquals(app.getString(R.string.guestName),
                preferences().getString(SharedPreferenceKeys.userEmail.toString()));
    }

    @Test
    public void uncaughtExceptionOpensCrashReport() throws Exception {
        startGame();
        PackageInfo playServices = new PackageInfo();
        playServices.packageName = "com.google.android.gms";
        playServices.versionName = "17.0.0";
        shadowOf(app.getPackageManager()).installPackage(playServices);
        // join returns only after the thread has died, so the start recorded by the default
        // handler is there for the checks below.
        crashInThread("compass lost");

        Intent report = shadowOf(app).getNextStartedActivity();
        assertEquals(CrashReportActivity.class.getName(), report.getComponent().getClassName());
        CrashReportActivity activity = Robolectric.buildActivity(CrashReportActivity.class, report).create().get();
        // The started intent carries the mail intent in its EXTRA_INTENT extra, so the recipient
        // and text are read from that inner intent.
        Intent mail = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        String text = mail.getStringExtra(Intent.EXTRA_TEXT);
        assertEquals("crash-reports@example.com", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertTrue(text, text.contains("Device Model: ") && text.contains("Game Name: Feedback Trail")
                && text.contains("Screen Data {") && text.contains("Reason: compass lost"));
        // The report screen closes itself once it has handed the mail on.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void crashOnAScreenBeforeAnyLevelIsReported() throws Exception {
        // No game is stored in this test, so the report is built without any level data; the check
        // is only that it still opens.
        openLogin();
        crashInThread("login lost");
        assertEquals(CrashReportActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void arcWelderSendsTraceDroidTraces() throws Exception {
        // The brand sends crashes down the other reporting path, which keeps its traces in the
        // folder checked below.
        ShadowBuild.setBrand("chromium");
        // The platform's 10 ms rotation timer reposts itself; frames must not move the clock.
        ShadowChoreographer.setPaused(true);
        AppDriver.allowLocation();
        // The first launcher start readies that path; the crash's trace is picked up on the next
        // start, which is why the launcher is shown twice.
        showLanguages();
        crashInThread("arc crash");

        ChooseLanguageActivity next = showLanguages();
        Intent chooser = shadowOf(next).getNextStartedActivity();
        // The launcher records other starts before the chooser, so started intents are taken one
        // by one until the chooser comes up.
        while (!Intent.ACTION_CHOOSER.equals(chooser.getAction())) {
            chooser = shadowOf(next).getNextStartedActivity();
        }
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("arc crash"));
        // An empty trace folder shows the sent trace was removed, so it is not sent again.
        assertEquals(0, new File(app.getFilesDir(), "tracedroid").list().length);

        // The platform's location flag turns on one image, however many ticks pass.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        ViewGroup decor = (ViewGroup) next.getWindow().getDecorView();
        int flags = 0;
        for (int i = 0; i < decor.getChildCount(); i++) {
            // Each child of the decor view tagged tp_img counts once; one is expected.
            flags += "tp_img".equals(decor.getChildAt(i).getTag()) ? 1 : 0;
        }
        assertEquals(1, flags);
    }

    /**
     * Stores game 900 and starts it as the play button does (first level, play statistics, the
     * profile and transaction of the player's game login); returns its feedback level.
     */
    private ConfirmationGameEndActivity startGame() throws Exception {
        // Reads the same file the server serves from stubs/server/data, so the stored game matches
        // the server's.
        GameConfigDto game = new Gson().fromJson(new String(Files.readAllBytes(
                new File("stubs/server/data/game_900.json").toPath()), StandardCharsets.UTF_8), GameConfigDto.class);
        // A plain Activity is the context ScreenManager starts levels from; follow later reads the
        // start it recorded.
        Activity details = Robolectric.buildActivity(Activity.class).setup().get();
        ScreenManager screens = new ScreenManager(details);
        db.initialiseGameConfigData(game);
        screens.resetToFirstLevel(game);
        new StatisticsManager(details).insertStatisticsForPlay(game);
        UserProfileDto profile = new UserProfileDto();
        profile.setEmail(PLAYER);
        db.insertLatestUserProfileData(profile);
        db.insertUserProfileData(profile);
        TransactionDetailsDto transaction = new TransactionDetailsDto();
        transaction.setEmail(PLAYER);
        transaction.setGameId("900");
        // The same attempt id that the score upload test expects to find on the score.
        transaction.setAttemptId(UiUtils.getAttemptId(details));
        db.insertUserTransactionData(transaction);
        // Moving on from the first level opens the feedback level, whose start follow checks and
        // builds.
        screens.moveToNextLevel(false);
        return AppDriver.follow(details, ConfirmationGameEndActivity.class);
    }

    /** Fills in and sends the feedback form; the "mail will be sent" popup stays open. */
    private ConfirmationGameEndActivity sendFeedback(ConfirmationGameEndActivity level) {
        ((EditText) level.findViewById(R.id.fromEmailBox)).setText(PLAYER);
        ((EditText) level.findViewById(R.id.commentText)).setText("Great trail");
        ((RatingBar) level.findViewById(R.id.ratingBar1)).setRating(4);
        // gameExit sends the form; idle runs what the click posted, which opens the popup that
        // finishLevel closes.
        level.findViewById(R.id.gameExit).performClick();
        AppDriver.idle();
        return level;
    }

    /** Closes the feedback popup, which scores the level and ends the game on the thank-you screen. */
    private void finishLevel(ConfirmationGameEndActivity level) {
        // The latest dialog is the popup that sendFeedback opened, so sendFeedback must run first.
        Dialog popup = ShadowDialog.getLatestDialog();
        popup.findViewById(R.id.helpPopupOk).performClick();
        AppDriver.idle();
        AppDriver.follow(level, ThankYouScreenActivity.class);
    }

    /** Runs the service with the last start request the app made for it. */
    private <T extends Service> void runStarted(Class<T> service) {
        // A one-element array, because the lambda cannot assign to a local variable.
        final Intent[] request = new Intent[1];
        AppDriver.waitFor(() -> {
            // Every started service request is taken off the queue and the last one for this class
            // is kept; requests for other services are consumed here.
            for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
                if (service.getName().equals(intent.getComponent().getClassName())) {
                    request[0] = intent;
                }
            }
            return request[0] != null;
        });
        // create and then startCommand with flags 0 and start id 1, the order the system uses for
        // a first start.
        Robolectric.buildService(service, request[0]).create().startCommand(0, 1);
    }

    /** Waits until the AsyncTasks queued so far have run and their results reached the main looper. */
    private static void waitForAsyncTasks() throws InterruptedException {
        // SERIAL_EXECUTOR runs tasks one at a time in queue order, so this countdown runs only
        // after every task queued before it; idle then delivers the results they posted.
        CountDownLatch done = new CountDownLatch(1);
        android.os.AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
        assertTrue(done.await(10, TimeUnit.SECONDS));
        AppDriver.idle();
    }

    /**
     * Starts the launcher and waits until it has the languages of the server; the clock moves on
     * in steps of 20 ms, so that the paused frames (and the platform's timer) run.
     */
    private static ChooseLanguageActivity showLanguages() {
        ChooseLanguageActivity activity = Robolectric.buildActivity(ChooseLanguageActivity.class).setup().get();
        AppDriver.waitFor(() -> {
            // Each round moves the clock by 20 ms so that the paused frames and the platform's
            // timer run; waitFor also sleeps 20 ms of real time between rounds.
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
            // The container is shown once the languages from the server have arrived.
            return activity.findViewById(R.id.allParentContainer).isShown();
        });
        return activity;
    }

    /** Opens the login screen from the game list's menu. */
    private static LoginPageActivity openLogin() {
        GameSelectActivity games = Robolectric.buildActivity(GameSelectActivity.class).setup().get();
        // The playerLogin menu item starts the login screen, which follow builds.
        shadowOf(games).clickMenuItem(R.id.playerLogin);
        return AppDriver.follow(games, LoginPageActivity.class);
    }

    private LoginPageActivity logIn(String email, String password) {
        LoginPageActivity login = openLogin();
        ((EditText) login.findViewById(R.id.userName)).setText(email);
        ((EditText) login.findViewById(R.id.userPassword)).setText(password);
        // The click starts the login request; callers wait for its answer.
        login.findViewById(R.id.loginButton).performClick();
        return login;
    }

    private SecurePreferences preferences() {
        // Opens the same preferences file with the installation secret, so the values the app
        // stored can be read back.
        return new SecurePreferences(app, "securepref.xml", SecurePreferences.installSecret(app), false);
    }

    private static void crashInThread(String message) throws InterruptedException {
        // Thrown on a new thread and never caught, so it reaches the default handler that the
        // application installed in setUp.
        Thread thread = new Thread(() -> {
            throw new IllegalStateException(message);
        });
        thread.start();
        thread.join();
    }
}
