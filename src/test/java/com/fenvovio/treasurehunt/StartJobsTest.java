/*
 * Tests the app's first screens under Robolectric against a GameServer: the language screen, the
 * splash screen that locates the player and fetches games, and the game list with its paging,
 * offline mode and row reuse. Servers come either from AppDriver or from startServerWithGames,
 * which serves an edited copy of the sample data. tearDown stops whatever is left in server, and
 * tests that stop theirs early null the field first. Tests that start no server exercise the
 * network-error and offline paths. Screens are moved through by clicks and location fixes, and
 * each next screen is taken with AppDriver.follow.
 */
package com.fenvovio.treasurehunt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.fenvovio.treasurehunt.constants.IntentKeys;
import com.fenvovio.treasurehunt.constants.SharedPreferenceKeys;
import com.fenvovio.treasurehunt.dataacess.SharedPreferenceFactory;
import com.fenvovio.treasurehunt.dataacess.TreasureHuntSqlLiteAccess;
import com.fenvovio.treasurehunt.dto.DropdownsDto;
import com.fenvovio.treasurehunt.dto.GameConfigDto;
import com.fenvovio.treasurehunt.dto.GameDto;
import com.fenvovio.treasurehunt.dto.GamesDto;
import com.fenvovio.treasurehunt.server.GameServer;
import com.fenvovio.treasurehunt.ui.WheelView;
import com.fenvovio.treasurehunt.ui.adapter.GameSelectAdapter;
import com.fenvovio.treasurehunt.utils.SecurePreferences;
import com.fenvovio.treasurehunt.utils.UiUtils;
import com.google.gson.Gson;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

/**
 * The start of the app: language choice, splash screen and game list.
 */
@RunWith(RobolectricTestRunner.class)
public class StartJobsTest {

    /**
     * Gives each test a fresh folder that JUnit deletes afterwards; startServerWithGames copies
     * the sample data into it.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Holds the server a test started, or null when it started none or stopped it itself.
     */
    private GameServer server;

    @Before
    public void setUp() {
        // Location is allowed before every test; the GPS and permission tests take it away again
        // inside the test.
        AppDriver.allowLocation();
    }

    @After
    public void tearDown() {
        // Null in the server-down tests and after withTheServerDownCachedLanguagesAreUsed stops
        // its server.
        if (server != null) {
            server.stop();
        }
    }

    private ChooseLanguageActivity chooseLanguage() {
        return Robolectric.buildActivity(ChooseLanguageActivity.class).setup().get();
    }

    /** Starts the stand-in server on a copy of the sample data whose games.json is edited. */
    private void startServerWithGames(String from, String to) throws Exception {
        // newFolder fails if "data" already exists, so this helper can run at most once per test;
        // only top-level files are copied, and subfolders are skipped.
        File data = folder.newFolder("data");
        for (File file : new File("stubs/server/data").listFiles()) {
            if (file.isFile()) {
                Files.copy(file.toPath(), new File(data, file.getName()).toPath());
            }
        }
        File games = new File(data, "games.json");
        String json = new String(Files.readAllBytes(games.toPath()), StandardCharsets.UTF_8);
        // String.replace edits every occurrence of from; if from is absent the copy is unchanged,
        // which the empty-language test uses by passing the same text twice.
        Files.write(games.toPath(), json.replace(from, to).getBytes(StandardCharsets.UTF_8));
        // The port comes from the app's own production server URL, so the app reaches this server
        // with no other setup; a URL without an explicit port would give -1 here.
        int port = new URL(RuntimeEnvironment.getApplication().getString(R.string.url_production_server)).getPort();
        // The server reads from the copied folder, which the empty-language test edits after this
        // start.
        server = new GameServer(port, data);
        server.start();
    }

    @Test
    public void languagesComeFromTheServerAndTheChoiceSetsTheLanguage() throws Exception {
        server = AppDriver.startServer();
        final ChooseLanguageActivity activity = chooseLanguage();
        AppDriver.waitFor(() -> activity.findViewById(R.id.allParentContainer).isShown());
        // The server's answer leaves two rows in the local language table.
        assertEquals(2, new TreasureHuntSqlLiteAccess(activity).getLanguageData().size());
        assertTrue(AppDriver.visibleTexts(activity).contains("English"));

        WheelView wheel = activity.findViewById(R.id.wheel);
        // Scrolling the wheel to offset 0 and then releasing it with ACTION_UP picks its first
        // entry; after one idle second the chosen language reads back as "en".
        wheel.scrollTo(0, 0);
        wheel.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals("en", UiUtils.getLanguage(activity));

        activity.findViewById(R.id.guestLoginButton).performClick();
        // Opens the same secure preference file, with the install secret, so the guest flags the
        // button stored can be read back.
        SecurePreferences preferences = new SecurePreferences(activity, "securepref.xml", SecurePreferences.installSecret(activity), false);
        assertEquals("true", preferences.getString(SharedPreferenceKeys.isGuestLoginedIn.toString()));
        assertEquals(activity.getString(R.string.guestName),
                preferences.getString(SharedPreferenceKeys.userEmail.toString()));
        AppDriver.follow(activity, SplashScreenActivity.class);

        // Another install makes a secret of its own.
        String secret = SecurePreferences.installSecret(activity);
        // Clearing the securepref_secret preferences drops the stored secret, so the next
        // installSecret call makes a different one.
        activity.getSharedPreferences("securepref_secret", Context.MODE_PRIVATE).edit().clear().commit();
        assertNotEquals(secret, SecurePreferences.installSecret(activity));
    }

    @Test
    public void anEmptyLanguageAnswerGivesTheErrorDialog() throws Exception {
        // Passing the same text on both sides serves an unedited copy, so that only languages.json
        // differs below.
        startServerWithGames("\"pageSize\": 10", "\"pageSize\": 10");
        // An empty languages.json makes the language answer empty, which must lead to the network
        // error dialog.
        Files.write(new File(folder.getRoot(), "data/languages.json").toPath(), new byte[0]);
        final ChooseLanguageActivity activity = chooseLanguage();
        AppDriver.waitFor(() -> AppDriver.dialog(activity.getString(R.string.network_error_title)) != null);
    }

    @Test
    public void gpsOffAsksForTheLocationSettingsUntilItIsOn() {
        LocationManager locationManager = RuntimeEnvironment.getApplication().getSystemService(LocationManager.class);
        // GPS is turned off before the activity is created, so the settings dialog appears while
        // it is being set up.
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        ChooseLanguageActivity activity = chooseLanguage();
        String message = activity.getString(R.string.gps_network_not_enabled);
        AlertDialog dialog = AppDriver.dialog(message);
        // The positive button must open the location settings for a result.
        AppDriver.click(dialog, AlertDialog.BUTTON_POSITIVE);
        Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, settings.getAction());

        // Returning from settings with result code 0 while GPS is still off must show a new
        // dialog, not leave the old one.
        shadowOf(activity).receiveResult(settings, 0, null);
        AlertDialog again = AppDriver.dialog(message);
        assertTrue(again != null && again != dialog);
    }

    @Test
    public void withTheServerDownCachedLanguagesAreUsed() throws Exception {
        server = AppDriver.startServer();
        // The first run stores the server's languages locally; the second run, with the server
        // stopped, must show French from that store.
        final ChooseLanguageActivity first = chooseLanguage();
        AppDriver.waitFor(() -> first.findViewById(R.id.allParentContainer).isShown());
        server.stop();
        server = null;

        final ChooseLanguageActivity activity = chooseLanguage();
        AppDriver.waitFor(() -> activity.findViewById(R.id.allParentContainer).isShown());
        assertTrue(AppDriver.visibleTexts(activity).contains("Français"));
    }

    @Test
    public void withTheServerDownAndNoCacheTheErrorDialogShows() {
        // No server is started and the app data is fresh for each Robolectric test, so there is no
        // cached language to fall back on.
        final ChooseLanguageActivity activity = chooseLanguage();
        AppDriver.waitFor(() -> AppDriver.dialog(activity.getString(R.string.network_error_title)) != null);
    }

    @Test
    public void splashLocatesThePlayerAndOpensTheGameList() throws Exception {
        server = AppDriver.startServer();
        final SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        // After the 8 second delayed start, the fix at 45.75, 4.85 lets the splash store the
        // latitude as the string "45.75" and open the list.
        ShadowLooper.idleMainLooper(8, TimeUnit.SECONDS);
        AppDriver.giveFix(45.75, 4.85);
        AppDriver.waitFor(() -> shadowOf(splash).peekNextStartedActivity() != null);

        GameSelectActivity games = AppDriver.follow(splash, GameSelectActivity.class);
        assertEquals("45.75", SharedPreferenceFactory.getDefaultSharedPreferences(splash)
                .getString(SharedPreferenceKeys.latitude.toString(), null));
        GamesDto list = (GamesDto) games.getIntent().getSerializableExtra(IntentKeys.gameList.toString());
        // The sample data's game list holds three games, passed to the list screen as a GamesDto
        // extra.
        assertEquals(3, list.getGames().size());
        assertTrue(AppDriver.visibleTexts(games).contains("HARBOUR SECRETS"));
    }

    /** The permission granted when a tap asks for it starts one lookup, and the 8 s start does not add another. */
    @Test
    public void aTapAndTheGrantedPermissionStartOneLookup() throws Exception {
        server = AppDriver.startServer();
        // Fine location is denied, so the tap must ask for the permission instead of looking the
        // player up.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        final SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        splash.findViewById(R.id.parentLayout).performClick();
        assertNotNull(shadowOf(splash).getNextStartedActivity()); // the permission request
        AppDriver.allowLocation();
        // Granting it with request code 0 starts one lookup; the 8 second start that follows must
        // not add a second one.
        splash.onRequestPermissionsResult(0, new String[] {Manifest.permission.ACCESS_FINE_LOCATION},
                new int[] {PackageManager.PERMISSION_GRANTED});
        ShadowLooper.idleMainLooper(8, TimeUnit.SECONDS);
        AppDriver.giveFix(45.75, 4.85);
        AppDriver.waitFor(() -> shadowOf(splash).peekNextStartedActivity() != null);
        // A ProgressDialog still showing after the list has started would mean a lookup that never
        // ended.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            assertFalse(dialog instanceof ProgressDialog && dialog.isShowing());
        }
    }

    @Test
    public void withoutAFixCancelStoresZeroAndListsTheGames() throws Exception {
        server = AppDriver.startServer();
        final SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        ShadowLooper.idleMainLooper(8, TimeUnit.SECONDS);
        // With no fix within 8 and then 20 more seconds, the splash shows the location failure
        // dialog; its negative button stores 0.0 as the longitude and goes on to the game list.
        ShadowLooper.idleMainLooper(20, TimeUnit.SECONDS);
        AppDriver.click(AppDriver.dialog(splash.getString(R.string.current_loc_failure)), AlertDialog.BUTTON_NEGATIVE);

        assertEquals("0.0", SharedPreferenceFactory.getDefaultSharedPreferences(splash)
                .getString(SharedPreferenceKeys.longitude.toString(), null));
        AppDriver.waitFor(() -> shadowOf(splash).peekNextStartedActivity() != null);
        AppDriver.follow(splash, GameSelectActivity.class);
    }

    @Test
    public void anotherAppVersionGivesTheUpdatePrompt() throws Exception {
        // The sample data's appVersion, edited from "6.4" to "9.9", no longer matches the app, so
        // the splash must stop at the version dialog and start nothing.
        startServerWithGames("\"appVersion\": \"6.4\"", "\"appVersion\": \"9.9\"");
        final SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        splash.findViewById(R.id.parentLayout).performClick();
        AppDriver.giveFix(45.75, 4.85);
        AppDriver.waitFor(() -> AppDriver.dialog(splash.getString(R.string.game_version_check_title)) != null);
        assertNull(shadowOf(splash).peekNextStartedActivity());
    }

    /** Offline, the list shows the stored game (game 900), whose details screen offers to play it. */
    @Test
    public void aNetworkFailureOffersOfflinePlayOnlyWithCachedDropdowns() throws Exception {
        // No server is running, and nothing is cached yet, so this first splash can only show the
        // network error.
        final SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        splash.findViewById(R.id.parentLayout).performClick();
        AppDriver.giveFix(45.75, 4.85);
        AppDriver.waitFor(() -> AppDriver.dialog(splash.getString(R.string.network_error_title)) != null);

        // Stores empty dropdowns and game 900 from the sample data, so the second splash has
        // cached data to offer offline.
        new TreasureHuntSqlLiteAccess(splash).insertDropdowns(new DropdownsDto());
        GameConfigDto stored = new Gson().fromJson(new String(Files.readAllBytes(
                new File("stubs/server/data/game_900.json").toPath()), StandardCharsets.UTF_8), GameConfigDto.class);
        // The stored id is built by getUniqueId for the current language.
        stored.setId(stored.getUniqueId(UiUtils.getLanguage(splash)));
        new TreasureHuntSqlLiteAccess(splash).initialiseGameConfigData(stored);
        final SplashScreenActivity offline = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        offline.findViewById(R.id.parentLayout).performClick();
        String offlineTitle = offline.getString(R.string.network_offline_title);
        AppDriver.waitFor(() -> AppDriver.dialog(offlineTitle) != null);
        // Accepting the offline dialog opens the list with no gameList extra, so its rows come
        // from the stored game.
        AppDriver.click(AppDriver.dialog(offlineTitle), AlertDialog.BUTTON_POSITIVE);
        GameSelectActivity games = AppDriver.follow(offline, GameSelectActivity.class);
        assertNull(games.getIntent().getSerializableExtra(IntentKeys.gameList.toString()));
        // Row 0 is the stored game; its details must show "FEEDBACK TRAIL", and next goes to
        // ConfirmationGameEndActivity.
        shadowOf((ListView) games.findViewById(R.id.gameListView)).performItemClick(0);
        GamesCategoryDetailsActivity details = AppDriver.follow(games, GamesCategoryDetailsActivity.class);
        assertTrue(AppDriver.visibleTexts(details).contains("FEEDBACK TRAIL"));
        details.findViewById(R.id.next).performClick();
        AppDriver.follow(details, ConfirmationGameEndActivity.class);
    }

    @Test
    public void aReusedGameRowShowsNoTextOfTheGameBefore() {
        // A plain Activity is enough here, since only the adapter's row views are checked.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        GameDto first = new GameDto();
        first.setGameName("Old Town");
        first.setLocation("Lyon");
        first.setDuration("1 h");
        GameDto second = new GameDto();
        second.setGameName("Quay Walk");
        GameSelectAdapter adapter = new GameSelectAdapter(activity, Arrays.asList(first, second));
        ListView parent = new ListView(activity);
        // The row made for "Old Town" is passed back as the recycled view for "Quay Walk", which
        // has no location or duration, so both fields must be emptied rather than keep "Lyon" and
        // "1 h".
        View row = adapter.getView(1, adapter.getView(0, null, parent), parent);
        assertEquals("", ((TextView) row.findViewById(R.id.location)).getText().toString());
        assertEquals("", ((TextView) row.findViewById(R.id.duration)).getText().toString());
    }

    @Test
    public void theGameListPagesThroughMoreGamesAndATapOpensTheGame() throws Exception {
        // A page size of 2 splits the three sample games into pages of two and one.
        startServerWithGames("\"pageSize\": 10", "\"pageSize\": 2");
        final SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        splash.findViewById(R.id.parentLayout).performClick();
        AppDriver.giveFix(45.75, 4.85);
        AppDriver.waitFor(() -> shadowOf(splash).peekNextStartedActivity() != null);
        final GameSelectActivity games = AppDriver.follow(splash, GameSelectActivity.class);
        final ListView list = games.findViewById(R.id.gameListView);
        // Both games of the first page fit on the screen, so its end is reached and page 2 loads.
        AppDriver.waitFor(() -> list.getAdapter().getCount() == 3);
        // Dropdowns are stored once the list has loaded.
        assertNotNull(new TreasureHuntSqlLiteAccess(games).getDropdowns());

        // Position 2 is the third game, which only the second page brings; tapping it must open
        // its details with that game as the gameSelect extra.
        shadowOf(list).performItemClick(2);
        Intent details = shadowOf(games).getNextStartedActivity();
        assertEquals(GamesCategoryDetailsActivity.class.getName(), details.getComponent().getClassName());
        assertEquals("Museum Quest",
                ((GameDto) details.getSerializableExtra(IntentKeys.gameSelect.toString())).getGameName());
    }
}
