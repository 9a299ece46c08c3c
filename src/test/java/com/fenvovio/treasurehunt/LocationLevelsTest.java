/*
 * Robolectric tests of the location levels. Each test downloads a game through the app's own
 * adapter and opens one level by id through ScreenManager on a blank host activity. It then feeds
 * GPS fixes, orientation events, Bluetooth state, simulated beacons and taps, and checks the
 * views, popups, stored scores and the next activity started. The server and location permission
 * are set up for every test, and simulated beacons are cleared afterwards. Sensors and Bluetooth
 * state are set before the level opens, because the level reads them when it starts: without
 * compass sensors the compass level shows a map instead.
 */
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
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.RotateAnimation;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.TextView;

import com.estimote.sdk.Beacon;
import com.estimote.sdk.BeaconManager;
import com.fenvovio.treasurehunt.adapter.AsyncProgressTracker;
import com.fenvovio.treasurehunt.adapter.TreasureHuntAdapterFactory;
import com.fenvovio.treasurehunt.constants.IntentKeys;
import com.fenvovio.treasurehunt.constants.StatusKey;
import com.fenvovio.treasurehunt.dataacess.TreasureHuntSqlLiteAccess;
import com.fenvovio.treasurehunt.dto.GameConfigDto;
import com.fenvovio.treasurehunt.dto.GameDto;
import com.fenvovio.treasurehunt.manager.ScreenManager;
import com.fenvovio.treasurehunt.server.GameServer;
import com.fenvovio.treasurehunt.utils.UiUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.util.ReflectionHelpers;

import java.util.Collections;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

/**
 * Location levels of sample game 600 (and 601 for the static route image): compass walk, help map,
 * information screen by GPS and by beacon, navigation map and navigation grid.
 */
@RunWith(RobolectricTestRunner.class)
public class LocationLevelsTest {

    /**
     * One fixed beacon that the beacon tests hand to BeaconManager.setSimulatedBeacons, so a scan
     * of the gate level finds it.
     */
    private static final Beacon GATE_BEACON = new Beacon(UUID.fromString("b9407f30-f5f8-466e-aff9-25556b57fe6d"),
            1, 2, -59, -65);

    /**
     * A new server for each test, so no downloaded state is shared between tests through it.
     */
    private GameServer server;

    @Before
    public void setUp() throws Exception {
        server = AppDriver.startServer();
        // Location is allowed before any level opens, so the levels can ask for fixes.
        AppDriver.allowLocation();
    }

    @After
    public void tearDown() {
        server.stop();
        // setSimulatedBeacons is a static call, so its list outlives the test instance; emptying
        // it keeps a beacon from one test out of the next.
        BeaconManager.setSimulatedBeacons(Collections.<Beacon>emptyList());
    }

    @Test
    public void compassLevelPointsToTargetAndIsReached() {
        // Added before the level opens: compassLevelWithoutCompassShowsMap shows that without
        // these sensors the same level opens its map instead.
        Sensor orientation = addCompassSensors();
        download(600);
        CompassActivity compass = openLevel("4", CompassActivity.class);

        // Five quick taps on the place view raise the developer mode confirmation; it is declined
        // before any fix is given.
        tap(compass.findViewById(R.id.place), 5);
        AlertDialog devMode = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(compass.getString(R.string.confirmation_dev_mode_title), shadowOf(devMode).getTitle().toString());
        devMode.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();

        // About 222 m south of the fountain, facing east: the needle turns 90 degrees to the left.
        AppDriver.giveFix(48.8580, 2.2940);
        // A first orientation value of 90 means facing east. The target lies due north (bearing
        // 0), so the test expects 0 − 90 = −90 degrees, within 5 degrees.
        sensorManager().sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(orientation)
                .setValues(new float[]{90f, 0f, 0f}).setTimestamp(SystemClock.elapsedRealtimeNanos()).build());
        RotateAnimation needle = (RotateAnimation) compass.findViewById(R.id.needle).getAnimation();
        // RotateAnimation has no getter for its end angle, so the private field is read by
        // reflection.
        float toDegrees = ReflectionHelpers.getField(needle, "mToDegrees");
        assertEquals(-90f, toDegrees, 5f);
        // The fountain is at 48.8600. The gap is 0.0020 degrees of latitude × about 111.2 km per
        // degree ≈ 222 m.
        assertEquals("Still 222 m", ((TextView) compass.findViewById(R.id.distanceTextPrefix)).getText().toString());

        laterFix(48.8598, 2.2940);
        assertTrue(compass.findViewById(R.id.ireached).isShown());
        assertEquals(compass.getString(R.string.i_reached), ((TextView) compass.findViewById(R.id.ireached)).getText().toString());

        // 0.0001 degrees, about 11 m, away: close enough for the destination-reached popup.
        laterFix(48.8599, 2.2940);
        assertEquals(compass.getString(R.string.compass_popup_destination_reached), popupMessage());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppDriver.idle();
        // Confirming the popup stores a score row for level 4 before the next level starts.
        assertEquals("4", new TreasureHuntSqlLiteAccess(compass).getLevelScores("4").getLevelId());
        assertNextLevel(compass, InformationScreenActivity.class);
    }

    /** The compass screen's location watchdog reads System.currentTimeMillis: it runs on Robolectric's clock. */
    @Test
    @Config(instrumentedPackages = "com.fenvovio.treasurehunt.CompassActivity")
    public void compassLevelWithoutFixShowsPopup() {
        addCompassSensors();
        download(600);
        CompassActivity compass = openLevel("4", CompassActivity.class);
        // The watchdog looks every 30 s and warns once more than 30 s have passed without a fix.
        ShadowLooper.idleMainLooper(30, TimeUnit.SECONDS);
        // At exactly 30 s, no more than 30 s have passed without a fix, so no warning yet.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        ShadowLooper.idleMainLooper(30, TimeUnit.SECONDS);
        assertEquals(compass.getString(R.string.compass_popup_weak_signal), popupMessage());
    }

    @Test
    public void compassLevelWithoutCompassShowsMap() {
        // No compass sensors are added here, so the level falls back to its map.
        download(600);
        CompassActivity compass = openLevel("4", CompassActivity.class);
        assertFalse(compass.findViewById(R.id.mobileFrameLayout).isShown());
        assertTrue(compass.findViewById(R.id.compass_map).isShown());
        // The map page lists the route points by name, taken from the downloaded game data.
        assertTrue(mapData(compass).contains("var titles =['Start','Fountain','Statue'];"));

        // A fix about 22 m from the fountain; the bottom bar tap then moves on to the next level.
        AppDriver.giveFix(48.8598, 2.2940);
        compass.findViewById(R.id.bottombarContent).performClick();
        assertNextLevel(compass, InformationScreenActivity.class);
    }

    @Test
    public void helpMapShowsRouteOrRouteImage() {
        addCompassSensors();
        download(600);
        CompassActivity compass = openLevel("4", CompassActivity.class);
        compass.findViewById(R.id.commonFooterImageHelp).performClick();
        assertTrue(compass.findViewById(R.id.compass_map).isShown());
        // The help map draws the route as a polyline through the three points of game 600.
        assertTrue(mapData(compass).contains("var polyLines =[new google.maps.LatLng(48.858,2.294),"
                + "new google.maps.LatLng(48.86,2.294),new google.maps.LatLng(48.861,2.296)];"));

        // Game 601's level 1 has a route image. Its help therefore starts CompassRouteMapActivity
        // with the image name, instead of drawing a polyline.
        download(601);
        compass = openLevel("1", CompassActivity.class);
        compass.findViewById(R.id.commonFooterImageHelp).performClick();
        Intent routeMap = shadowOf(compass).getNextStartedActivity();
        assertEquals("route.png", routeMap.getStringExtra(IntentKeys.routemap.toString()));
        CompassRouteMapActivity route = Robolectric.buildActivity(CompassRouteMapActivity.class, routeMap).setup().get();
        // The route activity shows the image through HTML loaded into its WebView.
        String html = shadowOf((WebView) route.findViewById(R.id.webView2)).getLastLoadDataWithBaseURL().data;
        assertTrue(html, html.contains("<img src='route.png'"));
    }

    @Test
    public void informationScreenIsReachedByGpsThenByBeacon() {
        // Bluetooth is on and the beacon is simulated before download, so level 6, reached after
        // level 5, can scan at once.
        setBluetooth(true);
        BeaconManager.setSimulatedBeacons(Collections.singletonList(GATE_BEACON));
        download(600);
        InformationScreenActivity statue = openLevel("5", InformationScreenActivity.class);
        // The statue is at 48.861, 2.296. The extra 0.0001 degrees of longitude is about 7 m at
        // this latitude.
        AppDriver.giveFix(48.8610, 2.2961);
        assertEquals(statue.getString(R.string.compass_popup_destination_reached), popupMessage());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppDriver.idle();

        // The confirmed popup starts level 6, the gate, which is another information screen.
        InformationScreenActivity gate = AppDriver.follow(statue, InformationScreenActivity.class);
        assertTrue(gate.findViewById(R.id.beaconScanner).isShown());
        // After 3 s of scanning, the distance to the simulated beacon is shown.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertEquals("~ 2 m", ((TextView) gate.findViewById(R.id.beaconCenterDistance)).getText().toString());
        // Two more seconds, 5 s in all, and the gate level moves on by itself.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertNextLevel(gate, ConfirmationGameEndActivity.class);
    }

    @Test
    public void beaconLevelWithBluetoothOffRequestsIt() {
        // Bluetooth is supported but off, so opening the beacon level asks the system to enable
        // it.
        setBluetooth(false);
        download(600);
        InformationScreenActivity gate = openLevel("6", InformationScreenActivity.class);
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(gate).getNextStartedActivity().getAction());
    }

    @Test
    public void beaconLevelWithoutBluetoothOffersOnlyIReached() {
        // No Bluetooth at all, and the beacon is simulated anyway, to show it is not used.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        BeaconManager.setSimulatedBeacons(Collections.singletonList(GATE_BEACON));
        download(600);
        InformationScreenActivity gate = openLevel("6", InformationScreenActivity.class);
        // Six seconds, longer than the 5 s that moved the gate on with Bluetooth, and still no
        // next level.
        ShadowLooper.idleMainLooper(6, TimeUnit.SECONDS);
        assertNull(shadowOf(gate).getNextStartedActivity());
        assertFalse(gate.findViewById(R.id.nextPage).isShown());
        assertFalse(gate.findViewById(R.id.centerButton).isShown());
        View iReached = gate.findViewById(R.id.beaconScanner).findViewById(R.id.ireached);
        assertTrue(iReached.isShown());
        iReached.performClick();
        assertNextLevel(gate, ConfirmationGameEndActivity.class);
    }

    @Test
    public void navigationMapShowsMarkersAndOpensLevels() throws Exception {
        download(600);
        InformationScreenActivity welcome = openLevel("1", InformationScreenActivity.class);
        welcome.findViewById(R.id.commonFooterImageCompass).performClick();
        NavigationMapActivity map = AppDriver.follow(welcome, NavigationMapActivity.class);
        // Only levels 1, 4 and 5 of game 600 get a marker on the map.
        assertTrue(mapData(map).contains("var levelNumbers =[1,4,5];"));

        // The page calls back through the JavaScript interface named "Android". It is called here
        // by reflection, as the page's script would call it, to open the bottom bar of level 5.
        Object bridge = shadowOf((WebView) map.findViewById(R.id.google_map_webView)).getJavascriptInterface("Android");
        bridge.getClass().getMethod("showBottomBar", String.class).invoke(bridge, "5");
        AppDriver.idle();
        assertEquals("Statue", ((TextView) map.findViewById(R.id.nav_level_name)).getText().toString());
        map.findViewById(R.id.nav_level_play_image).performClick();
        assertNextLevel(map, InformationScreenActivity.class);

        // getNextStartedActivity removes each intent it returns, so each check here sees only the
        // activity started by the click just before it.
        map.findViewById(R.id.nav_map_end_game).performClick();
        assertNextLevel(map, ConfirmationGameEndActivity.class);
        map.findViewById(R.id.closeMapButton).performClick();
        // Closing the map returns to an information screen showing the welcome text of level 1.
        assertTrue(AppDriver.visibleTexts(AppDriver.follow(map, InformationScreenActivity.class)).contains("Welcome to the harbour."));
    }

    @Test
    public void navigationGridShowsTilesWithDistancesAndOpensLevel() {
        addCompassSensors();
        download(600);
        NavigationGridActivity grid = openLevel("3", NavigationGridActivity.class);
        GridView tiles = grid.findViewById(R.id.navigationScreenGridView);
        // The grid first shows 5 tiles; "show all" adds a sixth.
        assertEquals(5, tiles.getAdapter().getCount());
        grid.findViewById(R.id.showAllGame).performClick();
        assertEquals(6, tiles.getAdapter().getCount());

        AppDriver.giveFix(48.8580, 2.2940);
        // Tile 3 is the fountain; at 48.8580 it is 222 m away, as in the compass test.
        View fountain = tiles.getAdapter().getView(3, null, tiles);
        assertEquals("Fountain", ((TextView) fountain.findViewById(R.id.navGridLevelName)).getText().toString());
        assertEquals("222 m", ((TextView) fountain.findViewById(R.id.navGridLevelDistance)).getText().toString());
        View gate = tiles.getAdapter().getView(5, null, tiles);
        // Tile 5 is the beacon gate: it has no GPS distance, so its distance text stays hidden.
        assertEquals(View.INVISIBLE, gate.findViewById(R.id.navGridLevelDistance).getVisibility());
        laterFix(48.8599, 2.2940);
        // The tile is rebuilt through getView after the later fix, and the test expects it still
        // to read 222 m.
        fountain = tiles.getAdapter().getView(3, null, tiles);
        assertEquals("222 m", ((TextView) fountain.findViewById(R.id.navGridLevelDistance)).getText().toString());

        // Tapping the fountain tile opens its compass level.
        tiles.performItemClick(fountain, 3, 3);
        assertNextLevel(grid, CompassActivity.class);
    }

    /** Downloads the game from the stand-in server as the game details screen does. */
    private static void download(int gameId) {
        Application app = RuntimeEnvironment.getApplication();
        GameDto game = new GameDto();
        game.setId(gameId);
        game.setGroupGameId(String.valueOf(gameId));
        game.setGameStatus("live");
        game.setAccountId("ExampleCorp_2");
        // A one-element array, because the anonymous callback may only capture effectively final
        // locals, yet must hand back the status.
        final StatusKey[] status = new StatusKey[1];
        TreasureHuntAdapterFactory.getAdapter(app).initialiseGameData(UiUtils.getLanguage(app), game,
                new AsyncProgressTracker<GameConfigDto>() {
                    @Override
                    public void started() {
                    }

                    @Override
                    public void finished(GameConfigDto data, StatusKey statusKey) {
                        status[0] = statusKey;
                    }

                    @Override
                    public void inprogress(int diff, long duration) {
                    }
                });
        // The download finishes on another thread; this waits until finished has been called, and
        // only then is the status checked.
        AppDriver.waitFor(() -> status[0] != null);
        assertEquals(StatusKey.OK, status[0]);
    }

    /** Opens the level with the given level id through the screen manager. */
    private static <T extends Activity> T openLevel(String levelId, Class<T> type) {
        // A bare Activity hosts the ScreenManager, so the level intent it starts is caught by this
        // activity's shadow.
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        new ScreenManager(host).moveToSpecificLevel(levelId);
        T level = AppDriver.follow(host, type);
        AppDriver.idle();
        return level;
    }

    /**
     * Reports a fix 5 s after the last one (the location requests ask for one every 5 s), so that
     * the location shadow delivers it.
     */
    private static void laterFix(double latitude, double longitude) {
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        AppDriver.giveFix(latitude, longitude);
    }

    private static void assertNextLevel(Activity from, Class<? extends Activity> expected) {
        // Removes the intent from the started queue, so a later call sees the next one.
        Intent next = shadowOf(from).getNextStartedActivity();
        assertNotNull(next);
        assertEquals(expected.getName(), next.getComponent().getClassName());
    }

    private static ShadowSensorManager sensorManager() {
        return shadowOf((SensorManager) RuntimeEnvironment.getApplication().getSystemService(SensorManager.class));
    }

    /** Gives the device a magnetic field sensor (a compass) and an orientation sensor; returns the latter. */
    private static Sensor addCompassSensors() {
        // The orientation sensor is returned because the compass test sends its events through it.
        Sensor orientation = ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION);
        sensorManager().addSensor(ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD));
        sensorManager().addSensor(orientation);
        return orientation;
    }

    private static void setBluetooth(boolean enabled) {
        BluetoothManager manager = RuntimeEnvironment.getApplication().getSystemService(BluetoothManager.class);
        // Only the enabled flag changes; the adapter itself stays supported.
        shadowOf(manager.getAdapter()).setEnabled(enabled);
    }

    private static void tap(View view, int times) {
        for (int i = 0; i < times; i++) {
            // Each tap is stamped 100 ms after the one before, so the five taps count as separate
            // quick taps. Only ACTION_UP events are sent.
            long time = SystemClock.uptimeMillis() + i * 100;
            view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_UP, 0, 0, 0));
        }
    }

    private static String popupMessage() {
        AlertDialog popup = ShadowAlertDialog.getLatestAlertDialog();
        // Checked before reading, so a dismissed dialog is not mistaken for the current popup.
        // These popups carry their text in a custom TextView view, not in a dialog message.
        assertTrue(popup.isShowing());
        return ((TextView) shadowOf(popup).getView()).getText().toString();
    }

    /** The page the WebView map was given, once the background task has built it. */
    private static String mapData(Activity activity) {
        final WebView map = activity.findViewById(R.id.google_map_webView);
        // The page is built by a background task, so the test waits until the WebView has been
        // given data.
        AppDriver.waitFor(() -> shadowOf(map).getLastLoadDataWithBaseURL() != null);
        return shadowOf(map).getLastLoadDataWithBaseURL().data;
    }
}
