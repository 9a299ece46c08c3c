package com.fenvovio.treasurehunt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.hardware.Camera;
import android.net.Uri;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.TextView;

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
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.Arrays;

/**
 * The scan and catch-me levels of issue 7, each reached from a game link through the level flow:
 * QR scan, Digimarc hand-off to the support app, catch-me in augmented reality.
 */
@RunWith(RobolectricTestRunner.class)
public class ScanAndCatchLevelsTest {

    private GameServer server;
    private final TreasureHuntSqlLiteAccess db = new TreasureHuntSqlLiteAccess(RuntimeEnvironment.getApplication());

    @Before
    public void setUp() throws Exception {
        server = AppDriver.startServer();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        back.orientation = 90;
        ShadowCamera.addCameraInfo(0, back);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void scanningTheLevelsCodeScoresAndOpensTheNextLevel() throws Exception {
        QRCodeCaptureActivity scanner = AppDriver.follow(openGame(700), QRCodeCaptureActivity.class);
        showCode(scanner, "OLD-WELL-700");

        AppDriver.waitFor(() -> shadowOf(scanner).peekNextStartedActivity() != null);
        InformationScreenActivity next = AppDriver.follow(scanner, InformationScreenActivity.class);
        assertTrue(AppDriver.visibleTexts(next).contains("The well is found"));
        assertEquals(10, db.getLevelScores("1").getAttemptsBasedScore());
    }

    @Test
    public void aWrongCodeCountsAnAttemptAndShowsTheFailureText() throws Exception {
        QRCodeCaptureActivity scanner = AppDriver.follow(openGame(700), QRCodeCaptureActivity.class);
        showCode(scanner, "NEW-WELL-000");

        AppDriver.waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.helpPopupText) != null);
        Dialog failure = ShadowDialog.getLatestDialog();
        assertEquals("That is not the code of the old well.",
                ((TextView) failure.findViewById(R.id.helpPopupText)).getText().toString());
        assertEquals(1, db.getNoOfAttempts(1));

        // Closing the popup scans again; the right code now scores for two attempts.
        failure.findViewById(R.id.helpPopupOk).performClick();
        AppDriver.idle();
        showCode(scanner, "OLD-WELL-700");
        AppDriver.waitFor(() -> shadowOf(scanner).peekNextStartedActivity() != null);
        AppDriver.follow(scanner, InformationScreenActivity.class);
        assertEquals(5, db.getLevelScores("1").getAttemptsBasedScore());
    }

    @Test
    public void theDigimarcScanIsHandedToTheSupportAppAndItsResultMovesOn() {
        // digi_marc_enabled is "false" in this build, so the level flow opens the QR reader even
        // for a Digimarc level; the hand-off screen is opened here on the same current level.
        AppDriver.follow(openGame(701), QRCodeCaptureActivity.class);
        PackageInfo supportApp = new PackageInfo();
        supportApp.packageName = "com.fenvovio.support";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(supportApp);
        DigimarcCaptureActivity digimarc = Robolectric.buildActivity(DigimarcCaptureActivity.class).setup().get();

        ShadowActivity.IntentForResult handOff = shadowOf(digimarc).getNextStartedActivityForResult();
        assertEquals("com.fenvovio.support.HANDLE_DIGIMARC", handOff.intent.getAction());
        assertEquals("com.fenvovio.treasurehunt.provider", handOff.intent.getStringExtra("contentProvider"));
        assertEquals("com.fenvovio.treasurehunt.fileprovider", handOff.intent.getStringExtra("fileProvider"));
        assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, handOff.intent.getFlags());

        // The support app asks for the next level (reqCode NAV_NEXT_REQ_CODE).
        shadowOf(digimarc).receiveResult(handOff.intent, Activity.RESULT_OK,
                new Intent().putExtra("reqCode", SupportAppManager.NAV_NEXT_REQ_CODE));
        InformationScreenActivity next = AppDriver.follow(digimarc, InformationScreenActivity.class);
        assertTrue(AppDriver.visibleTexts(next).contains("The poster is found"));
    }

    @Test
    public void withoutTheSupportAppTheDigimarcLevelAsksToInstallIt() {
        AppDriver.follow(openGame(701), QRCodeCaptureActivity.class);
        DigimarcCaptureActivity digimarc = Robolectric.buildActivity(DigimarcCaptureActivity.class).setup().get();
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("This level needs the support app. Install it now?", shadowOf(prompt).getMessage().toString());

        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppDriver.idle();
        ShadowActivity.IntentForResult store = shadowOf(digimarc).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_VIEW, store.intent.getAction());
        assertEquals("com.fenvovio.support", store.intent.getData().getQueryParameter("id"));

        // Back from the store with the app still missing: the prompt shows again.
        shadowOf(digimarc).receiveResult(store.intent, Activity.RESULT_CANCELED, null);
        assertTrue(ShadowAlertDialog.getLatestAlertDialog() != prompt);
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    /** Opens the game's link, as a tapped link does, and starts the first level once the game is downloaded. */
    private static Activity openGame(int gameId) {
        Intent link = new Intent(Intent.ACTION_VIEW,
                Uri.parse("treasurehunt://game?Parameters=" + gameId + ";" + gameId + ";1.0;en;live"));
        final GameDownloadActivity download = Robolectric.buildActivity(GameDownloadActivity.class, link).setup().get();
        AppDriver.waitFor(() -> shadowOf(download).peekNextStartedActivity() != null);
        Intent first = shadowOf(download).getNextStartedActivity();
        try {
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
        SurfaceHolder holder = ((SurfaceView) scanner.findViewById(R.id.previewView)).getHolder();
        for (SurfaceHolder.Callback callback : shadowOf((SurfaceView) scanner.findViewById(R.id.previewView))
                .getFakeSurfaceHolder().getCallbacks().toArray(new SurfaceHolder.Callback[0])) {
            callback.surfaceCreated(holder);
        }
        Field field = scanner.getCameraManager().getClass().getDeclaredField("camera");
        field.setAccessible(true);
        Camera camera = (Camera) field.get(scanner.getCameraManager());
        Camera.Size size = camera.getParameters().getPreviewSize();
        int side = Math.min(size.width, size.height) / 2;
        BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, side, side);
        byte[] frame = new byte[size.width * size.height * 3 / 2];
        Arrays.fill(frame, (byte) 128);
        for (int y = 0; y < size.height; y++) {
            for (int x = 0; x < size.width; x++) {
                int cx = x - (size.width - side) / 2;
                int cy = y - (size.height - side) / 2;
                boolean dark = cx >= 0 && cy >= 0 && cx < side && cy < side && code.get(cx, cy);
                frame[y * size.width + x] = (byte) (dark ? 16 : 235);
            }
        }
        shadowOf(camera).invokePreviewCallback(frame);
    }
}
