/*
 * Drives the levels of game 500, and the web level of game 501, under Robolectric. Each test opens
 * its level through openLevel, which hands a game link to GameDownloadActivity and can then jump
 * to a level id with ScreenManager. A GameServer started before every test and stopped after it
 * answers what the flow requests, and tests read back the requests it received. Tests then act on
 * the level's views, advance the main looper or call listener callbacks by hand. They check the
 * screen that follows, started intents, popup text, or rows read back through
 * TreasureHuntSqlLiteAccess.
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
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.fenvovio.treasurehunt.constants.IntentKeys;
import com.fenvovio.treasurehunt.dataacess.TreasureHuntSqlLiteAccess;
import com.fenvovio.treasurehunt.dto.EmailDto;
import com.fenvovio.treasurehunt.dto.UserProfileDto;
import com.fenvovio.treasurehunt.manager.ScreenManager;
import com.fenvovio.treasurehunt.server.GameServer;
import com.fenvovio.treasurehunt.service.ScoringService;
import com.fenvovio.treasurehunt.ui.CustomVideoView;
import com.fenvovio.treasurehunt.utils.ResourceDisplayUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.util.DataSource;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

/**
 * Content and player levels of the sample game 500 (Harbour Content Tour) and the matterport web
 * level of game 501, each reached through a game link download and the level flow.
 */
@RunWith(RobolectricTestRunner.class)
public class ContentLevelsTest {

    /**
     * Assigned in setUp for every test and stopped in tearDown; the camera test reads the
     * SaveUsersScores requests it received.
     */
    private GameServer server;

    @Before
    public void setUp() throws Exception {
        // Started before any level is opened, because openLevel goes through the game download in
        // every test.
        server = AppDriver.startServer();
    }

    @After
    public void tearDown() {
        // JUnit runs @After methods whether the test passed or failed, so the server is stopped
        // either way.
        server.stop();
    }

    @Test
    public void advertisementMovesOnAfterItsTimeAndDistanceScreenOnATap() {
        // A null level id opens the level the download leads to, which for game 500 is the
        // advertisement.
        AdvertisementScreenActivity ad = openLevel(500, null, AdvertisementScreenActivity.class);
        assertTrue(AppDriver.visibleTexts(ad).contains("Show this screen for a free coffee."));
        assertNotNull(((ImageView) ad.findViewById(R.id.milkCane)).getDrawable());
        // Advances the main looper's clock three seconds so the advertisement's timed move to the
        // distance screen fires without a tap.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        DisplayKmsCaloriesActivity kms = AppDriver.follow(ad, DisplayKmsCaloriesActivity.class);
        List<String> texts = AppDriver.visibleTexts(kms);
        // Both texts are checked in one condition, so a failure does not say which of the two
        // lines was missing.
        assertTrue(texts.contains("You walked 1.2 km") && texts.contains("You burned 85 kcal"));
        assertNotNull(((ImageView) kms.findViewById(R.id.displayKmsBottle)).getDrawable());
        // A tap on the whole layout, not on a button, moves the distance screen on.
        kms.findViewById(R.id.displayLayout).performClick();
        AppDriver.follow(kms, FreeTextWithImageActivity.class);
    }

    @Test
    public void freeTextMovesOnByItsButton() {
        // Level id 3 is reached by ScreenManager after the download's first screen has been taken
        // off the queue.
        FreeTextWithImageActivity freeText = openLevel(500, "3", FreeTextWithImageActivity.class);
        assertNotNull(((ImageView) freeText.findViewById(R.id.instructionImage)).getDrawable());
        TextView next = (TextView) freeText.findViewById(R.id.nextPage);
        assertEquals("Continue", next.getText().toString());
        next.performClick();
        AppDriver.follow(freeText, VoiceActivity.class);
    }

    @Test
    public void audioPlaysPausesAndReplaysAndAnUnplayableClipCountsAsFinished() {
        // The device's decoder: the WAV of the level plays for a second; other files do not play.
        Uri clip = Uri.fromFile(new File(ResourceDisplayUtils.getDiskCacheDir(RuntimeEnvironment.getApplication()), "clue_500.wav"));
        // Duration 1000 ms and preparation delay 0: the WAV prepares at once and completes after
        // one second of looper time.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RuntimeEnvironment.getApplication(), clip),
                new ShadowMediaPlayer.MediaInfo(1000, 0));
        // A one-element array lets the lambda hand out the shadow of the player the activity
        // creates; it stays null until that player exists.
        final ShadowMediaPlayer[] player = new ShadowMediaPlayer[1];
        ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> player[0] = shadow);

        VoiceActivity voice = openLevel(500, "4", VoiceActivity.class);
        ToggleButton toggle = (ToggleButton) voice.findViewById(R.id.togglePlayPause);
        // The first tap starts playback and the second pauses it, as the two state checks show.
        toggle.performClick();
        assertEquals(ShadowMediaPlayer.State.STARTED, player[0].getState());
        toggle.performClick();
        assertEquals(ShadowMediaPlayer.State.PAUSED, player[0].getState());
        // Refresh puts the paused player back into STARTED and turns the toggle back on.
        voice.findViewById(R.id.refreshIcon).performClick();
        assertTrue(toggle.isChecked());
        assertEquals(ShadowMediaPlayer.State.STARTED, player[0].getState());
        // One second of looper time equals the registered duration, so the clip reaches
        // PLAYBACK_COMPLETED and the toggle is released.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(ShadowMediaPlayer.State.PLAYBACK_COMPLETED, player[0].getState());
        assertFalse(toggle.isChecked());
        voice.findViewById(R.id.nextPage).performClick();

        // The next level is a second audio level; its clip is not the registered WAV, so the
        // not-playable popup appears.
        VoiceActivity broken = AppDriver.follow(voice, VoiceActivity.class);
        assertEquals(broken.getString(R.string.audio_format_notplayable), popupText());
        // Dismissing the popup leaves the level in place, and its next button still moves on
        // although nothing was played.
        ShadowDialog.getLatestDialog().dismiss();
        broken.findViewById(R.id.nextPage).performClick();
        AppDriver.follow(broken, VideoActivity.class);
    }

    @Test
    public void videoPlaysTheLevelClipAndMovesOnAtItsEnd() {
        VideoActivity video = openLevel(500, "6", VideoActivity.class);
        ShadowVideoView videoView = shadowOf((CustomVideoView) video.findViewById(R.id.videoView));
        // The shadow keeps the URI string the activity set; its path must name the clip file the
        // download wrote, and that file must exist.
        File clip = new File(Uri.parse(videoView.getVideoURIString()).getPath());
        assertEquals("clip_500.mp4", clip.getName());
        assertTrue(clip.isFile());
        // START means the activity called start() on the view once the URI was set.
        assertEquals(ShadowVideoView.START, videoView.getCurrentVideoState());
        // Robolectric plays no video, so the completion listener is called by hand with a null
        // player to end the clip.
        videoView.getOnCompletionListener().onCompletion(null);
        AppDriver.follow(video, WebViewActivity.class);
    }

    @Test
    public void webLevelLoadsItsPageAndOpensItOutside() throws Exception {
        WebViewActivity web = openLevel(500, "7", WebViewActivity.class);
        // The expected URL is the production server base string plus the game's web path; readUrl
        // fetches the same URL to check the page holds the tour text.
        String url = web.getString(R.string.url_production_server) + "web/500/tour_500.html";
        WebView webView = (WebView) web.findViewById(R.id.webView);
        assertEquals(url, shadowOf(webView).getLastLoadedUrl());
        assertTrue(new String(readUrl(url), "UTF-8").contains("Harbour tour"));
        // The shadow WebView loads no page, so the page-finished callback is sent by hand; it must
        // hide the progress bar.
        shadowOf(webView).getWebViewClient().onPageFinished(webView, url);
        assertEquals(View.GONE, web.findViewById(R.id.webViewProgressBar).getVisibility());
        web.findViewById(R.id.openLink).performClick();
        // The open-link button starts a VIEW intent on the loaded URL instead of staying in the
        // WebView.
        Intent view = shadowOf(web).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(url, view.getDataString());
    }

    @Test
    public void failedWebLoadOffersRetry() {
        WebViewActivity web = openLevel(500, "7", WebViewActivity.class);
        WebView webView = (WebView) web.findViewById(R.id.webView);
        // What the engine reports when the host cannot be reached.
        shadowOf(webView).getWebViewClient().onReceivedError(webView, -2, "net::ERR_NAME_NOT_RESOLVED",
                shadowOf(webView).getLastLoadedUrl());
        // After onReceivedError the latest AlertDialog must carry the loading-failed message, with
        // the WebView hidden.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(web.getString(R.string.loadingFailed), shadowOf(dialog).getMessage().toString());
        assertEquals(View.INVISIBLE, webView.getVisibility());
        // The positive button is the retry; after the looper runs, the page is reloaded exactly
        // once and the WebView shows again.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppDriver.idle();
        assertEquals(1, shadowOf(webView).getReloadInvocations());
        assertEquals(View.VISIBLE, webView.getVisibility());
    }

    @Test
    public void matterportLevelAsksToInstallTheAbsentSupportApp() {
        // Game 501 opens on its matterport level; with the support app absent from Robolectric's
        // package manager, it prompts instead of loading.
        WebViewActivity web = openLevel(501, null, WebViewActivity.class);
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(web.getString(R.string.playstore_redirect_msg), shadowOf(prompt).getMessage().toString());
        // Nothing is loaded into the WebView while the install prompt is up.
        assertNull(shadowOf((WebView) web.findViewById(R.id.webView)).getLastLoadedUrl());
        // Accepting opens the support app's store link through a VIEW intent.
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppDriver.idle();
        Intent store = shadowOf(web).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals(web.getString(R.string.support_app_web_link), store.getDataString());
    }

    @Test
    public void userDetailsWithACroppedCameraPhotoAreSavedAndSent() throws Exception {
        AppDriver.cameraStorage();
        AppDriver.resetUploads();
        UserDetailsActivity details = openLevel(500, "8", UserDetailsActivity.class);
        // Permissions are granted after the level opens and before the tap, so the photo button
        // starts the capture intent.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        details.findViewById(R.id.uploadPic).performClick();
        Intent capture = shadowOf(details).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        // The output URI is a FileProvider URI, so its authority must be the app's file provider
        // authority.
        Uri photo = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals(details.getString(R.string.file_provider_authority), photo.getAuthority());
        // The camera app writes the photo into the file behind the FileProvider path.
        assertEquals("/external_files/profile_pic_uncropped.png", photo.getPath());
        // Writes a 640 by 480 PNG where the camera app would, in the external files dir, under the
        // URI's last segment, profile_pic_uncropped.png.
        ImageIO.write(new BufferedImage(640, 480, BufferedImage.TYPE_INT_RGB), "png",
                new File(details.getExternalFilesDir(null), photo.getLastPathSegment()));
        // RESULT_OK with no data: the photo is in the file behind the URI, not in the result
        // intent.
        shadowOf(details).receiveResult(capture, Activity.RESULT_OK, null);
        AppDriver.idle();
        assertEquals(View.VISIBLE, details.findViewById(R.id.cropImageView).getVisibility());
        // The first continue confirms the crop; waitFor polls until the form layout is shown after
        // the cropped picture is saved.
        details.findViewById(R.id.continuePlay).performClick();
        AppDriver.waitFor(() -> details.findViewById(R.id.contentLayout).getVisibility() == View.VISIBLE);

        ((EditText) details.findViewById(R.id.firstName)).setText("Kim");
        ((EditText) details.findViewById(R.id.lastName)).setText("Lee");
        ((EditText) details.findViewById(R.id.email)).setText("kim@");
        details.findViewById(R.id.continuePlay).performClick();
        // kim@ has no domain, so the form refuses it and no screen is started.
        assertNull(shadowOf(details).peekNextStartedActivity());
        ((EditText) details.findViewById(R.id.email)).setText("Kim@Example.com");
        // A mixed-case address passes and is stored lower-cased, as the database and file checks
        // below show.
        details.findViewById(R.id.continuePlay).performClick();
        AppDriver.follow(details, PersonalInformationActivity.class);

        TreasureHuntSqlLiteAccess db = new TreasureHuntSqlLiteAccess(details);
        assertEquals("Lee", db.getUserProfileData().getLastname());
        assertEquals("kim@example.com", db.getTransactionData().get(0).getEmail());
        // The cropped picture is saved under the player's lower-cased email plus .png.
        assertTrue(new File(details.getExternalFilesDir(null), "kim@example.com.png").isFile());
        // Robolectric only records the service start, so the test finds that start intent and runs
        // ScoringService with it by hand.
        Intent scores = scoreServiceRun(details);
        Robolectric.buildService(ScoringService.class, scores).create().startCommand(0, 1);
        // The scores go to the server off the main thread, so the test polls until SaveUsersScores
        // has arrived.
        AppDriver.waitFor(() -> server.received("SaveUsersScores").size() > 0);
        assertTrue(server.received("SaveUsersScores").get(0).contains("kim@example.com"));
    }

    /** Started to pick from the gallery: the picked picture is cropped and set, then a camera photo too. */
    @Test
    public void userDetailsTakeAGalleryPictureAndThenACameraPhoto() throws Exception {
        AppDriver.cameraStorage();
        Activity level = openLevel(500, "8", UserDetailsActivity.class);
        // A second UserDetailsActivity, built with selectFromGallery set, opens the picker during
        // setup without a tap.
        Intent fromGallery = new Intent(level, UserDetailsActivity.class)
                .putExtra(IntentKeys.selectFromGallery.toString(), true);
        UserDetailsActivity details = Robolectric.buildActivity(UserDetailsActivity.class, fromGallery).setup().get();
        Intent pick = shadowOf(details).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        // A PNG in the cache dir, given back as a file URI in the result data, is the picked
        // picture.
        File picture = new File(details.getCacheDir(), "harbour.png");
        ImageIO.write(new BufferedImage(320, 240, BufferedImage.TYPE_INT_RGB), "png", picture);
        shadowOf(details).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        AppDriver.idle();
        assertEquals(View.VISIBLE, details.findViewById(R.id.cropImageView).getVisibility());
        details.findViewById(R.id.continuePlay).performClick();
        AppDriver.waitFor(() -> details.findViewById(R.id.contentLayout).getVisibility() == View.VISIBLE);
        // The cropped gallery picture is saved under the profile picture name from resources.
        assertTrue(new File(details.getExternalFilesDir(null), details.getString(R.string.profile_pic_name)).isFile());

        // Camera permissions are granted only now, for the second picture on the same screen.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        details.findViewById(R.id.uploadPic).performClick();
        Intent capture = shadowOf(details).getNextStartedActivity();
        Uri photo = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        ImageIO.write(new BufferedImage(640, 480, BufferedImage.TYPE_INT_RGB), "png",
                new File(details.getExternalFilesDir(null), photo.getLastPathSegment()));
        shadowOf(details).receiveResult(capture, Activity.RESULT_OK, null);
        AppDriver.idle();
        // The crop view shows again, so a camera photo taken after a gallery pick is cropped too.
        assertEquals(View.VISIBLE, details.findViewById(R.id.cropImageView).getVisibility());
    }

    @Test
    public void personalInformationIsSavedWithScoreZero() {
        PersonalInformationActivity info = openLevel(500, "9", PersonalInformationActivity.class);
        // The last name is left empty and accepted, unlike the empty first name in the next test.
        fill(info, "Kim", "", "kim@example.com", "0611223344");
        info.findViewById(R.id.apply).performClick();
        AppDriver.follow(info, ConfirmationGameEndActivity.class);
        TreasureHuntSqlLiteAccess db = new TreasureHuntSqlLiteAccess(info);
        UserProfileDto profile = db.getUserProfileData();
        assertEquals("0611223344", profile.getMobileNumber());
        assertEquals("kim@example.com", db.getTransactionData().get(0).getEmail());
        // The level 9 score row gets the player's email and an attempts score of 0.
        assertEquals("kim@example.com", db.getLevelScores("9").getEmail());
        assertEquals(0, db.getLevelScores("9").getAttemptsBasedScore());
    }

    @Test
    public void missingMandatoryFieldIsRefused() {
        PersonalInformationActivity info = openLevel(500, "9", PersonalInformationActivity.class);
        fill(info, "", "Lee", "kim@example.com", "0611223344");
        info.findViewById(R.id.apply).performClick();
        // The popup text starts with the missing-field message and ends with the label of the
        // empty field.
        assertTrue(popupText().startsWith(info.getString(R.string.missing_field_error_msg)));
        assertTrue(popupText().endsWith("First name"));
        assertNull(shadowOf(info).peekNextStartedActivity());
        // No profile is written: the stored profile's email stays null.
        assertNull(new TreasureHuntSqlLiteAccess(info).getUserProfileData().getEmail());
    }

    @Test
    public void gameEndFeedbackIsStoredForTheMailService() {
        ConfirmationGameEndActivity end = openLevel(500, "10", ConfirmationGameEndActivity.class);
        ((EditText) end.findViewById(R.id.fromEmailBox)).setText("kim@example.com");
        ((RatingBar) end.findViewById(R.id.ratingBar1)).setRating(4);
        ((EditText) end.findViewById(R.id.commentText)).setText("Lovely harbour");
        // Exit with a comment stores an email row for the mail service and then shows a notice
        // popup.
        end.findViewById(R.id.gameExit).performClick();
        EmailDto mail = new TreasureHuntSqlLiteAccess(end).getEmailData().get(0);
        // The five values are joined with | so a failure prints them all together: recipient,
        // comment, rating, the typed sender and the type.
        assertEquals("feedback@example.com|Lovely harbour|4|kim@example.com|game", mail.getToMail() + "|"
                + mail.getComments() + "|" + mail.getRating() + "|" + mail.getRegistrationFor() + "|" + mail.getType());
        assertEquals(end.getString(R.string.emailWillBeSentMessage), popupText());
        // The notice popup's OK leads on to the thank-you screen once the looper has run.
        ShadowDialog.getLatestDialog().findViewById(R.id.helpPopupOk).performClick();
        AppDriver.idle();
        AppDriver.follow(end, ThankYouScreenActivity.class);
    }

    @Test
    public void cancelledFeedbackRecordsTheCancelScore() {
        ConfirmationGameEndActivity end = openLevel(500, "10", ConfirmationGameEndActivity.class);
        // Cancel skips the feedback, records level 10 with an attempts score of 0 and stores no
        // email row.
        end.findViewById(R.id.cancelButton).performClick();
        AppDriver.follow(end, ThankYouScreenActivity.class);
        TreasureHuntSqlLiteAccess db = new TreasureHuntSqlLiteAccess(end);
        assertEquals("10", db.getLevelScores("10").getLevelId());
        assertEquals(0, db.getLevelScores("10").getAttemptsBasedScore());
        assertTrue(db.getEmailData().isEmpty());
    }

    @Test
    public void privacyPolicyShowsThePolicyAndReturns() {
        GameSelectActivity games = Robolectric.buildActivity(GameSelectActivity.class).setup().get();
        // The menu is reached through the action bar's overflow (a phone has no menu key).
        assertTrue(games.getActionBar().isShowing());
        // clickMenuItem runs the activity's options-item handling for the privacy entry.
        shadowOf(games).clickMenuItem(R.id.privacyPolicy);
        PrivacyPolicyActivity policy = AppDriver.follow(games, PrivacyPolicyActivity.class);
        assertTrue(AppDriver.visibleTexts(policy).contains(policy.getString(R.string.privacy_policy_title)));
        policy.findViewById(R.id.privacyPolicyClose).performClick();
        // Closing finishes only the policy screen; the game list beneath it stays.
        assertTrue(policy.isFinishing());
        assertFalse(games.isFinishing());
    }

    /**
     * Downloads the game through its link and opens the level with the given id (null: the first
     * level, where the download leads).
     */
    private static <T extends Activity> T openLevel(int gameId, String levelId, Class<T> levelActivity) {
        // Parameters holds five fields split by semicolons: the game id twice, then 1.0, en and
        // live, e.g. 500;500;1.0;en;live.
        Intent link = new Intent(Intent.ACTION_VIEW,
                Uri.parse("treasurehunt://game?Parameters=" + gameId + ";" + gameId + ";1.0;en;live"));
        final GameDownloadActivity download = Robolectric.buildActivity(GameDownloadActivity.class, link).setup().get();
        // Returns from polling once the download has started its first screen.
        AppDriver.waitFor(() -> shadowOf(download).peekNextStartedActivity() != null);
        if (levelId != null) {
            // That first start is taken off the queue so follow below sees the screen
            // moveToSpecificLevel starts.
            shadowOf(download).getNextStartedActivity();
            new ScreenManager(download).moveToSpecificLevel(levelId);
        }
        return AppDriver.follow(download, levelActivity);
    }

    /**
     * Sets the four form fields in this order; an empty string leaves a field blank for the
     * mandatory-field check.
     */
    private static void fill(Activity activity, String first, String last, String email, String mobile) {
        ((EditText) activity.findViewById(R.id.firstName)).setText(first);
        ((EditText) activity.findViewById(R.id.lastName)).setText(last);
        ((EditText) activity.findViewById(R.id.email)).setText(email);
        ((EditText) activity.findViewById(R.id.mobileNumber)).setText(mobile);
    }

    private static String popupText() {
        // The most recent dialog; the lookup below throws a NullPointerException if there is none
        // or it lacks the help text view.
        Dialog popup = ShadowDialog.getLatestDialog();
        return ((TextView) popup.findViewById(R.id.helpPopupText)).getText().toString();
    }

    /** The start of the score service that sends the stored scores and players now. */
    private static Intent scoreServiceRun(Activity activity) {
        Intent intent;
        // Drains started services in order; starts that are not the score service with the run
        // flag are consumed and gone for later checks.
        while ((intent = shadowOf(activity.getApplication()).getNextStartedService()) != null) {
            if (ScoringService.class.getName().equals(intent.getComponent().getClassName())
                    && intent.getBooleanExtra(IntentKeys.runScoreService.toString(), false)) {
                return intent;
            }
        }
        // Reached when the started-service queue runs dry without a matching start.
        throw new AssertionError("the score service was not run");
    }

    private static byte[] readUrl(String url) throws Exception {
        // try-with-resources closes the stream; readAllBytes reads until the end of stream.
        try (java.io.InputStream in = new java.net.URL(url).openStream()) {
            return in.readAllBytes();
        }
    }
}
