/*
 * Drives the QR, DigimarcCaptureActivity and catch-me levels of games 700 to 703 end to end under
 * Robolectric, against a local GameServer that is started before every test and stopped after it.
 * Every test opens its game through openGame, which waits for GameDownloadActivity to start the
 * first level and then builds that level. The test then feeds the level fake input and checks what
 * follows, reading scores and attempts back from TreasureHuntSqlLiteAccess. showCode pushes a
 * synthetic QR preview frame through the scanner's camera, aimAt sends sensor readings that point
 * the phone at a spot, and target and find locate the AR object and the views the assertions need.
 */
package com.fenvovio.treasurehunt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.beyondar.android.util.math.geom.Point3;
import com.beyondar.android.view.BeyondarGLSurfaceView;
import com.beyondar.android.world.BeyondarObject;
import com.beyondar.android.world.BeyondarObjectList;
import com.beyondar.android.world.World;
import com.fenvovio.treasurehunt.catchme.v2.AugumentedRealityActivity;
import com.fenvovio.treasurehunt.catchme.v2.CameraSurface;
import com.fenvovio.treasurehunt.dataacess.TreasureHuntSqlLiteAccess;
import com.fenvovio.treasurehunt.manager.SupportAppManager;
import com.fenvovio.treasurehunt.server.GameServer;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensor;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

/**
 * The scan and catch-me levels, each reached from a game link through the level flow:
 * QR scan, Digimarc hand-off to the support app, catch-me in augmented reality.
 */
@RunWith(RobolectricTestRunner.class)
public class ScanAndCatchLevelsTest {

    private GameServer server;
    /**
     * Reads the scores and attempt counts the levels store; it is built on the same application
     * context the activities run in.
     */
    private final TreasureHuntSqlLiteAccess db = new TreasureHuntSqlLiteAccess(RuntimeEnvironment.getApplication());

    @Before
    public void setUp() throws Exception {
        // tearDown stops this server after each test, whether the test passed or failed.
        server = AppDriver.startServer();
        // Both permissions are granted before any level opens, so no level under test stops at a
        // permission request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Registers a back-facing camera at index 0, mounted at 90 degrees as on a portrait phone,
        // for the levels' camera code to find.
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        back.orientation = 90;
        ShadowCamera.addCameraInfo(0, back);
        // Registers an accelerometer and a magnetometer, so that getDefaultSensor in aimAt returns
        // them and the events it sends reach listeners for those types.
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD));
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void scanningTheLevelsCodeScoresAndOpensTheNextLevel() throws Exception {
        QRCodeCaptureActivity scanner = AppDriver.follow(openGame(700), QRCodeCaptureActivity.class);
        showCode(scanner, "OLD-WELL-700");

        // The scanner moves on after decoding, not at once, so the test polls until it has started
        // the next activity before following it.
        AppDriver.waitFor(() -> shadowOf(scanner).peekNextStartedActivity() != null);
        InformationScreenActivity next = AppDriver.follow(scanner, InformationScreenActivity.class);
        assertTrue(AppDriver.visibleTexts(next).contains("The well is found"));
        // A right code on the first attempt gives level "1" 10 points; the next test gets 5 after
        // one wrong attempt.
        assertEquals(10, db.getLevelScores("1").getAttemptsBasedScore());
    }

    @Test
    public void aWrongCodeCountsAnAttemptAndShowsTheFailureText() throws Exception {
        QRCodeCaptureActivity scanner = AppDriver.follow(openGame(700), QRCodeCaptureActivity.class);
        showCode(scanner, "NEW-WELL-000");

        // Polls until the latest dialog carries the help popup's text view, which shows that
        // decoding finished and the code was refused.
        AppDriver.waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.helpPopupText) != null);
        Dialog failure = ShadowDialog.getLatestDialog();
        assertEquals("That is not the code of the old well.",
                ((TextView) failure.findViewById(R.id.helpPopupText)).getText().toString());
        // The wrong scan is recorded as one attempt for level 1.
        assertEquals(1, db.getNoOfAttempts(1));

        // Closing the popup scans again; the right code now scores for two attempts.
        failure.findViewById(R.id.helpPopupOk).performClick();
        // Lets the work posted by the click run before the second frame is sent.
        AppDriver.idle();
        showCode(scanner, "OLD-WELL-700");
        AppDriver.waitFor(() -> shadowOf(scanner).peekNextStartedActivity() != null);
        AppDriver.follow(scanner, InformationScreenActivity.class);
        // Two attempts give 5 points where one attempt gave 10.
        assertEquals(5, db.getLevelScores("1").getAttemptsBasedScore());
    }

    @Test
    public void theDigimarcScanIsHandedToTheSupportAppAndItsResultMovesOn() {
        // A package with only this name is enough for the level to go ahead with the hand-off; the
        // next test leaves it out and gets the install prompt.
        PackageInfo supportApp = new PackageInfo();
        supportApp.packageName = "com.fenvovio.support";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(supportApp);
        DigimarcCaptureActivity digimarc = AppDriver.follow(openGame(701), DigimarcCaptureActivity.class);

        // The level hands off the scan with startActivityForResult, naming the two provider
        // authorities the support app is to use.
        ShadowActivity.IntentForResult handOff = shadowOf(digimarc).getNextStartedActivityForResult();
        assertEquals("com.fenvovio.support.HANDLE_DIGIMARC", handOff.intent.getAction());
        assertEquals("com.fenvovio.treasurehunt.provider", handOff.intent.getStringExtra("contentProvider"));
        assertEquals("com.fenvovio.treasurehunt.fileprovider", handOff.intent.getStringExtra("fileProvider"));
        // assertEquals on the whole flags value means no flag other than the read grant may be
        // set.
        assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, handOff.intent.getFlags());

        // The support app asks for the next level (reqCode NAV_NEXT_REQ_CODE).
        shadowOf(digimarc).receiveResult(handOff.intent, Activity.RESULT_OK,
                new Intent().putExtra("reqCode", SupportAppManager.NAV_NEXT_REQ_CODE));
        // With NAV_NEXT_REQ_CODE in the result, the level advances to the next information screen.
        InformationScreenActivity next = AppDriver.follow(digimarc, InformationScreenActivity.class);
        assertTrue(AppDriver.visibleTexts(next).contains("The poster is found"));
    }

    @Test
    public void withoutTheSupportAppTheDigimarcLevelAsksToInstallIt() {
        DigimarcCaptureActivity digimarc = AppDriver.follow(openGame(701), DigimarcCaptureActivity.class);
        // With no support package installed, opening the level shows this alert at once.
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("This level needs the support app. Install it now?", shadowOf(prompt).getMessage().toString());

        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppDriver.idle();
        // The positive button starts a view intent for a result, with the support package as its
        // id query parameter.
        ShadowActivity.IntentForResult store = shadowOf(digimarc).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_VIEW, store.intent.getAction());
        assertEquals("com.fenvovio.support", store.intent.getData().getQueryParameter("id"));

        // Back from the store with the app still missing: the prompt shows again.
        shadowOf(digimarc).receiveResult(store.intent, Activity.RESULT_CANCELED, null);
        // A new AlertDialog instance is shown, not the old one, and it is visible.
        assertTrue(ShadowAlertDialog.getLatestAlertDialog() != prompt);
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    @Test
    public void catchingTheTargetInTheCameraViewScoresAndOpensTheNextLevel() throws Exception {
        // The camera permission is held (setUp), so the catch-me level goes straight to the AR screen.
        AugumentedRealityActivity ar = AppDriver.follow(openGame(702), AugumentedRealityActivity.class);
        // find searches the whole decor view tree, so both the camera preview and the AR GL view
        // must be somewhere in the window.
        assertTrue(find(ar.getWindow().getDecorView(), CameraSurface.class) != null);
        BeyondarGLSurfaceView arView = find(ar.getWindow().getDecorView(), BeyondarGLSurfaceView.class);
        AppDriver.drawFrame(ar);
        // Objects are counted only after a frame has been drawn; the level shows three in the
        // default type list.
        assertEquals(3, arView.getWorld().getBeyondarObjectList(World.DEFAULT_TYPE).size());

        // The player turns the phone to keep the target in the crosshair until it is caught.
        long end = System.currentTimeMillis() + 15000;
        // The null check comes first because no dialog may exist yet; the loop ends once the
        // latest dialog is the help popup.
        while (ShadowDialog.getLatestDialog() == null || ShadowDialog.getLatestDialog().findViewById(R.id.helpPopupText) == null) {
            // The target's position is read again each round, so the aim follows the target if it
            // moves.
            aimAt(target(arView.getWorld()).getPosition());
            // Each round advances the main looper by 100 ms of fake time, draws a frame, then
            // sleeps 100 ms of real time, so both clocks move while the target is held.
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            AppDriver.drawFrame(ar);
            Thread.sleep(100);
            assertTrue("target not caught in 15 s", System.currentTimeMillis() < end);
        }
        Dialog done = ShadowDialog.getLatestDialog();
        assertEquals("The ghost hunt is over.", ((TextView) done.findViewById(R.id.helpPopupText)).getText().toString());
        // Catching the target scores 10, the same as a first-attempt scan.
        assertEquals(10, db.getLevelScores("1").getAttemptsBasedScore());
        done.findViewById(R.id.helpPopupOk).performClick();
        AppDriver.idle();
        assertTrue(AppDriver.visibleTexts(AppDriver.follow(ar, InformationScreenActivity.class)).contains("The ghost is caught"));
    }

    @Test
    public void pausingAndResumingTheCameraViewKeepsOneCameraSurface() {
        // The activity openGame returns for game 702 starts the AR screen; its intent is taken
        // here so the AR activity can be built under a controller whose lifecycle the test drives.
        Intent level = shadowOf(openGame(702)).getNextStartedActivity();
        ActivityController<AugumentedRealityActivity> ar = Robolectric.buildActivity(AugumentedRealityActivity.class, level).setup();
        AppDriver.drawFrame(ar.get());
        // Two pause and resume cycles; the count below must still be one after both.
        ar.pause().resume().pause().resume();
        ViewGroup content = (ViewGroup) ar.get().findViewById(android.R.id.content);
        // Only direct children of the content frame are counted.
        int surfaces = 0;
        for (int i = 0; i < content.getChildCount(); i++) {
            surfaces += content.getChildAt(i) instanceof CameraSurface ? 1 : 0;
        }
        assertEquals("one camera preview behind the markers", 1, surfaces);
    }

    @Test
    public void runningOutOfTimeOverTheUsersPhotoEndsTheHuntWithNoScore() throws Exception {
        // The useralbum level first has the camera app take the background photo.
        Robolectric.setupContentProvider(MediaScanner.class, MediaStore.AUTHORITY);
        // Game 703's first level is a CatchMeActivity itself, so the returned activity is cast
        // rather than followed.
        CatchMeActivity catchMe = (CatchMeActivity) openGame(703);
        ShadowActivity.IntentForResult capture = shadowOf(catchMe).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.getAction());
        // The level names where the camera app must write; the test writes a 64x48 PNG there
        // before returning RESULT_OK, as a camera app would.
        Uri photo = capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        try (FileOutputStream out = new FileOutputStream(photo.getPath())) {
            Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(catchMe).receiveResult(capture.intent, Activity.RESULT_OK, null);
        AugumentedRealityActivity ar = AppDriver.follow(catchMe, AugumentedRealityActivity.class);
        ImageView background = (ImageView) ar.findViewById(R.id.screenBackgroundImage);
        assertTrue(((BitmapDrawable) background.getDrawable()).getBitmap() != null);
        AppDriver.drawFrame(ar);
        BeyondarObject target = target(find(ar.getWindow().getDecorView(), BeyondarGLSurfaceView.class).getWorld());

        // Nothing is caught within the level's minute: the hunt ends, its objects vanish, no points.
        ShadowLooper.idleMainLooper(61, TimeUnit.SECONDS);
        Dialog done = ShadowDialog.getLatestDialog();
        assertEquals("The ghost hunt is over.", ((TextView) done.findViewById(R.id.helpPopupText)).getText().toString());
        assertFalse(target.isVisible());
        // A score row for level "1" exists even though nothing was caught, and it holds 0 points.
        assertEquals("1", db.getLevelScores("1").getLevelId());
        assertEquals(0, db.getLevelScores("1").getAttemptsBasedScore());
        done.findViewById(R.id.helpPopupOk).performClick();
        AppDriver.idle();
        AppDriver.follow(ar, InformationScreenActivity.class);
    }

    /** Opens the game's link, as a tapped link does, and starts the first level once the game is downloaded. */
    private static Activity openGame(int gameId) {
        // The game id fills the first two fields of the Parameters value; the other fields are the
        // same for every game here.
        Intent link = new Intent(Intent.ACTION_VIEW,
                Uri.parse("treasurehunt://game?Parameters=" + gameId + ";" + gameId + ";1.0;en;live"));
        final GameDownloadActivity download = Robolectric.buildActivity(GameDownloadActivity.class, link).setup().get();
        // The download ends by starting the first level; polling waits for that intent instead of
        // reading it too early.
        AppDriver.waitFor(() -> shadowOf(download).peekNextStartedActivity() != null);
        Intent first = shadowOf(download).getNextStartedActivity();
        try {
            // The first level's type depends on the game, so its class is loaded by the name in
            // the started intent and checked to be an Activity; a missing class fails the test as
            // an AssertionError.
            Class<? extends Activity> type = Class.forName(first.getComponent().getClassName()).asSubclass(Activity.class);
            return Robolectric.buildActivity(type, first).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Holds a QR code of the text before the scanner's camera: the preview surface appears (once) and
     * the camera delivers a preview frame (NV21) whose luminance shows the code in its centre.
     */
    private static void showCode(QRCodeCaptureActivity scanner, String text) throws Exception {
        // The scanner's camera is driven from surface callbacks, so each callback registered on
        // the fake holder is told here that the surface exists; an array copy of the callbacks is
        // iterated.
        SurfaceHolder holder = ((SurfaceView) scanner.findViewById(R.id.previewView)).getHolder();
        for (SurfaceHolder.Callback callback : shadowOf((SurfaceView) scanner.findViewById(R.id.previewView))
                .getFakeSurfaceHolder().getCallbacks().toArray(new SurfaceHolder.Callback[0])) {
            callback.surfaceCreated(holder);
        }
        // The camera manager keeps its Camera in a private field named camera; reflection reads it
        // so the shadow camera can deliver a frame.
        Field field = scanner.getCameraManager().getClass().getDeclaredField("camera");
        field.setAccessible(true);
        Camera camera = (Camera) field.get(scanner.getCameraManager());
        Camera.Size size = camera.getParameters().getPreviewSize();
        // The code square is half the shorter preview side: for a 640x480 preview, side is 240,
        // the frame has 640*480*3/2 = 460800 bytes and the square starts at column 200, row 120.
        int side = Math.min(size.width, size.height) / 2;
        BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, side, side);
        // NV21 is a full-size luminance plane followed by interleaved chroma for a quarter of the
        // pixels, hence 3/2 bytes per pixel; filling with 128 leaves the chroma neutral.
        byte[] frame = new byte[size.width * size.height * 3 / 2];
        Arrays.fill(frame, (byte) 128);
        for (int y = 0; y < size.height; y++) {
            for (int x = 0; x < size.width; x++) {
                int cx = x - (size.width - side) / 2;
                int cy = y - (size.height - side) / 2;
                boolean dark = cx >= 0 && cy >= 0 && cx < side && cy < side && code.get(cx, cy);
                // Only the luminance plane is written: 16 for dark modules and 235 elsewhere, the
                // black and white levels of video-range luma, so the area around the square reads
                // as a white margin.
                frame[y * size.width + x] = (byte) (dark ? 16 : 235);
            }
        }
        shadowOf(camera).invokePreviewCallback(frame);
    }

    /** The object the player has to catch: the one that reports its screen position. */
    private static BeyondarObject target(World world) {
        // Only the default type list is searched.
        BeyondarObjectList objects = world.getBeyondarObjectList(World.DEFAULT_TYPE);
        for (int i = 0; i < objects.size(); i++) {
            // Returns the first object in list order that has a position callback.
            if (objects.get(i).getObjectPositionCallBack() != null) {
                return objects.get(i);
            }
        }
        // Fails the test when no object in the list has a callback.
        throw new AssertionError("no target");
    }

    /**
     * Holds the phone upright with its back camera towards the point (x east, y north): the
     * accelerometer reads gravity along the screen's up axis and the magnetometer a field of 20 uT
     * north and 40 uT down, turned into the phone's axes.
     */
    private static void aimAt(Point3 point) {
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        // atan2(x, y) gives the bearing of the point clockwise from north: x 1, y 1 gives 45
        // degrees, and x 1, y 0 gives 90 (east).
        double azimuth = Math.atan2(point.x, point.y);
        // With the phone upright, down is its -y axis and the back camera looks along -z, so north
        // projects as -sin onto x and -cos onto z; at bearing 0 this gives (0, -40, -20), north
        // straight out of the back.
        float[] field = {(float) (-20 * Math.sin(azimuth)), -40f, (float) (-20 * Math.cos(azimuth))};
        // An accelerometer reads +9.81 on the axis that points up, here y, so the screen stands
        // upright.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)).setValues(new float[] {0f, 9.81f, 0f})
                .setTimestamp(System.nanoTime()).build());
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(sensors.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD)).setValues(field)
                .setTimestamp(System.nanoTime()).build());
    }

    /** The first view of the type in the tree, or null. */
    private static <T extends View> T find(View view, Class<T> type) {
        // Pre-order and depth-first: the view itself is tested before its children, which are
        // searched in index order.
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * The device's media scanner, which Android asks (MediaStore.scanFile) to index a file:// photo
     * target before a capture intent of an app targeting API 29 leaves the app (method scan_file, the
     * file's path); it keeps the file's Uri.
     */
    public static class MediaScanner extends AppDriver.NoOpProvider {
        @Override
        public Bundle call(String method, String path, Bundle extras) {
            // Method and extras are not checked, so every call through this provider answers in
            // the same way.
            Bundle scanned = new Bundle();
            scanned.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(path)));
            return scanned;
        }
    }
}
