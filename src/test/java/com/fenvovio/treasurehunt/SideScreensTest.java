/*
 * Runs the side screens reached from game 800's levels under Robolectric, each test against a
 * fresh local GameServer and with location allowed. Tests open the game through its link with
 * firstLevel, step forward with next, and then reach a screen by a footer button or through
 * ScreenManager; scoreList, galleryPhoto and openShareList wrap the longer routes. Device state
 * the app reads is set up first: the sharing apps and their resolve entries, the FACEBOOK platform
 * provider and activity, external storage folders, and scores that post writes to the server as
 * other players would have. alertMessage and AppDriver.waitFor poll for results that do not arrive
 * at once.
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
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.fenvovio.treasurehunt.manager.ScreenManager;
import com.fenvovio.treasurehunt.server.GameServer;
import com.fenvovio.treasurehunt.utils.FileUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Side screens during play of sample game 800 (three information levels with a clue bag and tap
 * scoring): clue bag, score list, level tree, photo capture and share.
 */
@RunWith(RobolectricTestRunner.class)
public class SideScreensTest {

    /**
     * Package name of one share target; installFacebookShareDialog also uses it as the prefix of
     * the platform provider authority and of the ProxyAuth activity.
     */
    private static final String FACEBOOK = "com.facebook.katana";

    private GameServer server;
    /**
     * The Robolectric application, set per test; package manager, permission and file setup all go
     * through it.
     */
    private Application app;

    @Before
    public void startServer() throws Exception {
        server = AppDriver.startServer();
        // Location is allowed in every test, before any level opens.
        AppDriver.allowLocation();
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Opens game 800 by its link, as GameDownloadActivity does, and returns its first level. */
    private InformationScreenActivity firstLevel() {
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("treasurehunt://game?Parameters=800;800;1.0;en;live"));
        final GameDownloadActivity download = Robolectric.buildActivity(GameDownloadActivity.class, link).setup().get();
        // The download ends by starting the first level; polling waits for that before following
        // it.
        AppDriver.waitFor(() -> shadowOf(download).peekNextStartedActivity() != null);
        return AppDriver.follow(download, InformationScreenActivity.class);
    }

    private InformationScreenActivity next(InformationScreenActivity level) {
        // All of game 800's levels are information screens, so following the nextPage click yields
        // another InformationScreenActivity.
        level.findViewById(R.id.nextPage).performClick();
        return AppDriver.follow(level, InformationScreenActivity.class);
    }

    @Test
    public void clueBagListsReachedCluesAndOpensOne() {
        InformationScreenActivity second = next(firstLevel());
        second.findViewById(R.id.commonFooterBagOfClues).performClick();
        ClueBagActivity bag = AppDriver.follow(second, ClueBagActivity.class);

        GridView grid = (GridView) bag.findViewById(R.id.bag_of_clues);
        // Three entries, as many as game 800 has levels.
        assertEquals(3, grid.getAdapter().getCount());
        // performItemClick with a null view passes only position and id to the grid's listener;
        // entry 1 starts nothing.
        grid.performItemClick(null, 1, 1);
        assertNull("level 2 is not reached yet", shadowOf(bag).getNextStartedActivity());
        grid.performItemClick(null, 0, 0);
        ClueBagDetailActivity detail = AppDriver.follow(bag, ClueBagDetailActivity.class);
        // Entry 0 opens the detail screen, whose index text is the index string followed by 1 and
        // whose clue image is set.
        assertEquals(bag.getString(R.string.index) + " 1", ((TextView) detail.findViewById(R.id.index)).getText().toString());
        assertNotNull(((ImageView) detail.findViewById(R.id.bag_of_clues)).getDrawable());
    }

    @Test
    public void scoreListShowsOwnTotalAndServerListByPeriod() throws Exception {
        // Local time with no zone, in the same pattern as the posted levelEndTime values, so the
        // first entry counts as played today.
        String today = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(new Date());
        // Two users with one level-1 score each: the 40-point score ends today, the 30-point one
        // at a fixed time in the past.
        post("SaveUsersScores", "{\"users\":[{\"email\":\"mia800@example.com\",\"firstname\":\"Mia\"},"
                + "{\"email\":\"leo800@example.com\",\"firstname\":\"Leo\"}],\"scores\":["
                + "{\"gameId\":800,\"emailId\":\"mia800@example.com\",\"attemptId\":\"1\",\"levelId\":\"1\",\"points\":40,\"levelEndTime\":\"" + today + "\"},"
                + "{\"gameId\":800,\"emailId\":\"leo800@example.com\",\"attemptId\":\"1\",\"levelId\":\"1\",\"points\":30,\"levelEndTime\":\"2020-05-01T10:00:00\"}]}");
        // The list is opened from the second level, and the player's own total there reads 25.
        ScoreListActivity scores = scoreList(next(firstLevel()));

        assertEquals(scores.getString(R.string.score) + " 25", ((TextView) scores.findViewById(R.id.score)).getText().toString());
        final ListView list = (ListView) scores.findViewById(R.id.scoreListView);
        // Waits for the adapter to be set before counting its rows.
        AppDriver.waitFor(() -> list.getAdapter() != null);
        // The default period shows one row, the score that ends today.
        assertEquals("today only Mia played", 1, list.getAdapter().getCount());
        final ImageView picture = (ImageView) list.getAdapter().getView(0, null, list).findViewById(R.id.scorePlayerImage);
        // The player picture loads later still; the test waits for a BitmapDrawable before reading
        // its width.
        AppDriver.waitFor(() -> picture.getDrawable() instanceof BitmapDrawable);
        assertEquals(8, ((BitmapDrawable) picture.getDrawable()).getBitmap().getWidth());

        scores.findViewById(R.id.dateLayout).performClick();
        AlertDialog periods = ShadowAlertDialog.getLatestAlertDialog();
        // The period dialog offers five choices; choosing the last one, index 4, lists both posted
        // scores.
        assertEquals(5, periods.getListView().getAdapter().getCount());
        shadowOf(periods).clickOnItem(4);
        AppDriver.waitFor(() -> list.getAdapter().getCount() == 2);
        TextView first = (TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.scorePlayerName);
        // Row 0 is the 40-point entry, ahead of the 30-point one.
        assertEquals("Mia", first.getText().toString());
    }

    @Test
    public void scoreListShowsServerFailure() {
        InformationScreenActivity first = firstLevel();
        // Stopping the server after the first level has loaded makes the score list request fail
        // while the rest of the setup succeeded.
        server.stop();
        ScoreListActivity scores = scoreList(first);
        String message = scores.getString(R.string.network_error_message);
        // Polls until the showing alert carries the network error text; alertMessage returns ""
        // until then, so equals never sees null.
        AppDriver.waitFor(() -> message.equals(alertMessage()));
    }

    /** Opens the level tree and taps its total score, which opens the score list. */
    private static ScoreListActivity scoreList(InformationScreenActivity level) {
        // ScreenManager opens the level tree from the given level; the tree's totalScore view
        // leads on to the score list.
        new ScreenManager(level).moveToTreeView(level);
        GameTreeViewActivity tree = AppDriver.follow(level, GameTreeViewActivity.class);
        tree.findViewById(R.id.totalScore).performClick();
        return AppDriver.follow(tree, ScoreListActivity.class);
    }

    @Test
    public void levelTreeOpensTappedLevel() {
        InformationScreenActivity first = firstLevel();
        first.findViewById(R.id.commonFooterImageTableContents).performClick();
        GameTreeViewActivity tree = AppDriver.follow(first, GameTreeViewActivity.class);

        ExpandableListView levels = (ExpandableListView) tree.findViewById(R.id.left_drawer);
        // Three groups, one per level; group 2 is the third level.
        assertEquals(3, levels.getExpandableListAdapter().getGroupCount());
        levels.expandGroup(2);
        // Flat position 3: groups 0, 1 and 2 take positions 0 to 2 and only group 2 is expanded,
        // so its first child is at 3.
        levels.performItemClick(levels.getExpandableListAdapter().getChildView(2, 0, true, null, levels), 3, 0);
        InformationScreenActivity third = AppDriver.follow(tree, InformationScreenActivity.class);
        assertTrue(AppDriver.visibleTexts(third).contains("The fish market"));
    }

    @Test
    public void cameraPhotoIsWatermarkedSavedAndSentToNamedApp() throws Exception {
        installSharingApps();
        AppDriver.LegacyMediaStore gallery = AppDriver.cameraStorage();
        // As on a device, the public Pictures folder lies on the external storage.
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        InformationScreenActivity first = firstLevel();
        first.findViewById(R.id.camera).performClick();
        ImageCaptureAndShareActivity photo = AppDriver.follow(first, ImageCaptureAndShareActivity.class);

        Intent camera = shadowOf(photo).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // The app reads the capture from its temp file; the test writes an 8x8 PNG there before
        // returning RESULT_OK, as the camera app would.
        writePng(FileUtils.openFile(app, app.getString(R.string.temp_file_name)));
        shadowOf(photo).receiveResult(camera, Activity.RESULT_OK, null);
        assertNotNull(((ImageView) photo.findViewById(R.id.image)).getDrawable());
        // gallery.added holds the path the app registered with the media store.
        assertNotNull("the photo is in the device gallery", gallery.added);

        ListView apps = openShareList(photo);
        // Only the two named packages are offered, out of three apps that resolve.
        assertEquals("WhatsApp and Facebook, not the other app", 2, apps.getAdapter().getCount());
        apps.performItemClick(null, 0, 0);
        // The send intent is wrapped in a chooser, and the chosen package is already set on the
        // inner intent.
        Intent chooser = shadowOf(photo).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("com.whatsapp", send.getPackage());
        Uri image = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("a file Uri may not leave the app", ContentResolver.SCHEME_CONTENT, image.getScheme());
        File saved = new File(gallery.added);
        // The photo is saved in a folder named after the app, and the content Uri's path ends with
        // that folder and the file name.
        assertEquals(app.getString(R.string.app_name), saved.getParentFile().getName());
        assertTrue(image.getPath(), image.getPath().endsWith("/" + saved.getParentFile().getName() + "/" + saved.getName()));
        Bitmap watermarked = BitmapFactory.decodeStream(app.getContentResolver().openInputStream(image));
        // Wider than the 8-pixel capture, so the shared image is the watermark layout, not the raw
        // photo.
        assertTrue("saved as the watermark layout", watermarked.getWidth() > 8);
    }

    /** The app's Pictures folder is on another file system (a tmpfs), which a file cannot be renamed into. */
    @Test
    public void cameraPhotoIsKeptWhenPicturesLieOnAnotherVolume() throws Exception {
        // A tmpfs directory under /dev/shm; the symlink below makes the app's Pictures folder
        // resolve to it, so storing the photo there crosses file systems.
        File volume = Files.createTempDirectory(Paths.get("/dev/shm"), "pictures").toFile();
        File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        Files.createSymbolicLink(new File(pictures, app.getString(R.string.app_name)).toPath(), volume.toPath());
        AppDriver.LegacyMediaStore gallery = AppDriver.cameraStorage();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        InformationScreenActivity first = firstLevel();
        first.findViewById(R.id.camera).performClick();
        ImageCaptureAndShareActivity photo = AppDriver.follow(first, ImageCaptureAndShareActivity.class);
        try {
            Intent camera = shadowOf(photo).getNextStartedActivity();
            writePng(FileUtils.openFile(app, app.getString(R.string.temp_file_name)));
            shadowOf(photo).receiveResult(camera, Activity.RESULT_OK, null);
            // The photo must still arrive, and a width of 8 shows it is the capture itself.
            assertTrue("the photo is in the app's Pictures folder", new File(gallery.added).isFile());
            assertEquals(8, BitmapFactory.decodeFile(gallery.added).getWidth());
        } finally {
            // Runs even when an assertion fails; the files are deleted first because File.delete
            // removes only empty directories.
            for (File file : volume.listFiles()) {
                file.delete();
            }
            volume.delete();
        }
    }

    @Test
    public void galleryPhotoUploadedAndLinkSharedWithFacebook() throws Exception {
        installSharingApps();
        installFacebookShareDialog();
        ImageCaptureAndShareActivity photo = galleryPhoto();
        ListView apps = openShareList(photo);
        // Position 1 picks the FACEBOOK entry, as the package check below confirms.
        apps.performItemClick(null, 1, 1);
        // The share starts only after the upload, so the test polls for it.
        AppDriver.waitFor(() -> shadowOf(photo).peekNextStartedActivity() != null);

        Intent share = shadowOf(photo).getNextStartedActivity();
        assertEquals(FACEBOOK, share.getPackage());
        // The shared extras point at the uploaded selfie's path for game 800.
        assertTrue(share.getExtras().toString().contains("Selfie/800/selfie_1.png"));
        assertEquals(1, server.received("SaveSelfieImage").size());
        HttpURLConnection selfie = (HttpURLConnection) new URL(app.getString(R.string.url_production_server)
                + "Service1.svc/Selfie/800/selfie_1.png").openConnection();
        // The local server then serves the uploaded file at that URL.
        assertEquals(200, selfie.getResponseCode());
    }

    @Test
    public void facebookShareWithoutShareDialogShowsAlert() throws Exception {
        installSharingApps();
        // installFacebookShareDialog is not called here, so the share dialog cannot be found.
        ImageCaptureAndShareActivity photo = galleryPhoto();
        ListView apps = openShareList(photo);
        apps.performItemClick(null, 1, 1);
        String message = photo.getString(R.string.facebook_update);
        AppDriver.waitFor(() -> message.equals(alertMessage()));
        // The upload still happens once before the alert.
        assertEquals(1, server.received("SaveSelfieImage").size());
    }

    @Test
    public void galleryPhotoStaysAfterRotationAndIsSentToNamedApp() throws Exception {
        installSharingApps();
        ImageCaptureAndShareActivity picked = galleryPhoto();
        Bundle state = new Bundle();
        // Saves the state as a rotation would, then builds a second activity from the same intent
        // with that state.
        InstrumentationRegistry.getInstrumentation().callActivityOnSaveInstanceState(picked, state);
        ImageCaptureAndShareActivity photo = Robolectric.buildActivity(ImageCaptureAndShareActivity.class,
                picked.getIntent()).setup(state).get();

        ImageView image = (ImageView) photo.findViewById(R.id.image);
        assertTrue(image.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) image.getDrawable()).getBitmap() != null);
        // A gallery photo shows no watermark view.
        assertFalse(photo.findViewById(R.id.waterMark).isShown());
        openShareList(photo).performItemClick(null, 0, 0);
        Intent send = shadowOf(photo).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        // The gallery file is sent as its own file Uri, unchanged, where the camera photo went out
        // as a content Uri.
        assertEquals(Uri.fromFile(new File(app.getCacheDir(), "picked.png")), send.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    /** The capture screen opened for the gallery, with a picked PNG. */
    private ImageCaptureAndShareActivity galleryPhoto() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        InformationScreenActivity first = firstLevel();
        // goToGallery(true) opens the capture screen in picking mode, which asks for content with
        // ACTION_GET_CONTENT.
        new ScreenManager(first).goToGallery(true);
        ImageCaptureAndShareActivity photo = AppDriver.follow(first, ImageCaptureAndShareActivity.class);
        Intent pick = shadowOf(photo).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        File picked = new File(app.getCacheDir(), "picked.png");
        writePng(picked);
        // The pick result carries the file Uri of a PNG written to the cache directory.
        shadowOf(photo).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        return photo;
    }

    /** Message of the alert shown last (progress dialogs included), "" when none. */
    private static String alertMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // A dismissed dialog counts as none; String.valueOf turns a null message into the text
        // "null".
        return dialog == null || !dialog.isShowing() ? "" : String.valueOf(shadowOf(dialog).getMessage());
    }

    private static ListView openShareList(ImageCaptureAndShareActivity photo) {
        photo.findViewById(R.id.shareImgLayout).performClick();
        // The dialog appears after the click has been handled; polling until it holds the share
        // list skips any other dialog shown meanwhile.
        AppDriver.waitFor(() -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.shareAppsList) != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        return (ListView) dialog.findViewById(R.id.shareAppsList);
    }

    /** WhatsApp, Facebook and an app the code does not name, all taking ACTION_SEND images. */
    private void installSharingApps() {
        // Each row is a package and a label; all three answer the same ACTION_SEND image/png
        // intent.
        for (String[] pkg : new String[][] {{"com.whatsapp", "WhatsApp"}, {FACEBOOK, "Facebook"}, {"org.example.notes", "Notes"}}) {
            ResolveInfo info = new ResolveInfo();
            info.activityInfo = new ActivityInfo();
            info.activityInfo.packageName = pkg[0];
            info.activityInfo.name = pkg[0] + ".Share";
            info.activityInfo.applicationInfo = new ApplicationInfo();
            info.activityInfo.applicationInfo.packageName = pkg[0];
            // The label comes from nonLocalizedLabel, so no resources are needed.
            info.activityInfo.applicationInfo.nonLocalizedLabel = pkg[1];
            shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                    new Intent(Intent.ACTION_SEND).setType("image/png"), info);
        }
    }

    /**
     * The Facebook app's share dialog as the SDK finds it: its platform provider answers a
     * protocol version and its platform activity resolves (signature check off, as on a
     * debuggable emulator build).
     */
    private void installFacebookShareDialog() {
        ShadowBuild.setBrand("generic");
        app.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        // The platform provider is registered under the authority built from the FACEBOOK package
        // name.
        Robolectric.setupContentProvider(FacebookPlatformProvider.class, FACEBOOK + ".provider.PlatformProvider");
        ComponentName platform = new ComponentName(FACEBOOK, FACEBOOK + ".ProxyAuth");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(platform);
        // The platform activity resolves for this action together with the default category.
        IntentFilter filter = new IntentFilter("com.facebook.platform.PLATFORM_ACTIVITY");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(platform, filter);
    }

    /** Platform provider of the Facebook app: the protocol versions it supports (first and latest). */
    public static class FacebookPlatformProvider extends AppDriver.NoOpProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // One column, version, with two rows; the uri, selection and other arguments are
            // ignored.
            MatrixCursor versions = new MatrixCursor(new String[] {"version"});
            versions.addRow(new Object[] {20130618});
            versions.addRow(new Object[] {20141218});
            return versions;
        }
    }

    private static void writePng(File file) throws Exception {
        file.getParentFile().mkdirs();
        // 8 by 8 pixels of one opaque colour; other tests compare decoded widths against 8.
        Bitmap bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xFF3366CC);
        OutputStream out = new FileOutputStream(file);
        // PNG is lossless, so the quality argument has no effect.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
    }

    /** What other players' devices posted earlier. */
    private void post(String operation, String body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(app.getString(R.string.url_production_server)
                + "Service1.svc/" + operation).openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        // The body is sent as UTF-8 with no content type set.
        connection.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
        // Opening the input stream completes the request; HttpURLConnection throws an IOException
        // here on an error status, which fails the test.
        InputStream in = connection.getInputStream();
        in.close();
    }
}
