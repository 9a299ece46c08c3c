/*
 * Answers the adapter calls with fixed values and bundled assets, keeping the constructor's
 * Context for asset streams, display metrics and the login thread. URL getters return constant
 * names or null. Callback methods either answer at once with canned results or return without
 * touching the tracker. getImage decodes a bundled picture on the calling thread, while
 * getPlayerImage decodes another on an AsyncTask and delivers it in onPostExecute. loginDetail is
 * the one call that goes through HttpClientThread, turning the returned JSON into a
 * LoginResponseDto. getLevelTypes builds a three-clue config in memory.
 */
package com.fenvovio.treasurehunt.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.util.DisplayMetrics;
import android.util.Log;

import com.fenvovio.treasurehunt.constants.LevelTypes;
import com.fenvovio.treasurehunt.constants.StatusKey;
import com.fenvovio.treasurehunt.dataacess.TreasureHuntSqlLiteAccess;
import com.fenvovio.treasurehunt.dto.GameAuthenticationDto;
import com.fenvovio.treasurehunt.dto.GameConfigDto;
import com.fenvovio.treasurehunt.dto.GameDto;
import com.fenvovio.treasurehunt.dto.GameStatusDto;
import com.fenvovio.treasurehunt.dto.LoginDto;
import com.fenvovio.treasurehunt.dto.LoginResponseDto;
import com.fenvovio.treasurehunt.dto.ScreenConfigDto;
import com.fenvovio.treasurehunt.dto.SearchParamDto;
import com.fenvovio.treasurehunt.dto.SelfieResponseDto;
import com.fenvovio.treasurehunt.dto.SelfieSaveImageDto;
import com.fenvovio.treasurehunt.dto.UpdateGameStatusDto;
import com.fenvovio.treasurehunt.utils.HttpClientThread;
import com.fenvovio.treasurehunt.utils.ResultNotifier;
import com.google.gson.Gson;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Answers every adapter call with fixed relative file names and canned results; the id, date,
 * account and player parameters are never read.
 */
public class TreasureHuntMockAdapter extends BaseAdapter {

    /**
     * Of these constants, only LOGIN_SERVER_URL is handed to HttpClientThread, in loginDetail;
     * each of the others is just returned by its matching URL getter.
     */
    private static final String LOGIN_SERVER_URL = "getLoginDetail.json";
    private static final String VIDEO_SERVER_URL = "video.zip";
    private static final String AUDIO_SERVER_URL = "audio.zip";
    private static final String IMAGE_SERVER_URL = "image.zip";
    private static final String LANGUAGE_URL = "getLanguage.json";
    private static final String GAME_DATA_SERVER_URL = "getGame.json";
    private static final String GET_GAME_CATEGORIES_SERVER_URL = "getAllGames.json";
    private static final String EMAIL_SERVER_URL = "http://192.168.1.40:9092/Service1.svc/SendMail";
    private static final String ALL_TIME_SCORE_URL = "getAllTimeScore.json";
    private static final String APP_USER_PAYMENTS = "Service1.svc/AppUserPayments";

    /**
     * Read only when a call runs: getImage and getPlayerImage use it for assets and density, and
     * loginDetail hands it to HttpClientThread.
     */
    private Context context;
    private TreasureHuntSqlLiteAccess sqlLiteAccess;

    public TreasureHuntMockAdapter(Context context) {
        super(context);
        this.context = context;
        sqlLiteAccess = new TreasureHuntSqlLiteAccess(context);
    }

    /**
     * dto is ignored, so every category search resolves to the same name.
     */
    @Override
    public String getGameCategoriesUrl(SearchParamDto dto) {
        return GET_GAME_CATEGORIES_SERVER_URL;
    }

    @Override
    public void validateAdminDetails(String userName, String password,
                                     AsyncProgressTracker<Boolean> progressTracker) {
        // Reports success with StatusKey.OK for any user name and password, and does so synchronously
        // before returning.
        progressTracker.finished(true, StatusKey.OK);
    }

    @Override
    public String getGameVideoUrl(int gameId, String lastAccessedDate, String accountId) {
        return VIDEO_SERVER_URL;
    }

    @Override
    public String getGameAudioUrl(int gameId, String lastAccessedDate, String accountId) {
        return AUDIO_SERVER_URL;
    }

    /**
     * The length lookups for video, audio and images all return null here, so a caller that uses
     * the result as a URL has to cope with null.
     */
    @Override
    public String getGameVideoLengthUrl(int gameId, String lastAccessedDate, String accountId) {
        return null;
    }

    @Override
    public String getGameAudioLengthUrl(int gameId, String lastAccessedDate, String accountId) {
        return null;
    }

    @Override
    public String getImageServerUrl(int gameId, String lastAccessedDate, String accountId) {
        return IMAGE_SERVER_URL;
    }

    @Override
    public String getImageServerLengthUrl(int gameId, String lastAccessedDate, String accountId) {
        return null;
    }

    @Override
    public String getLanguageUrl() {
        return LANGUAGE_URL;
    }

    /**
     * Like the other null-returning getters below, this yields no URL at all rather than a fixed
     * name.
     */
    @Override
    public String getGameStatusUrl(String languageCode) {
        return null;
    }

    @Override
    public void getGameStatus(String languageCode,
                              AsyncProgressTracker<List<GameStatusDto>> progressTracker) {

    }

    @Override
    public String getGameDataUrl(int gameId) {
        return GAME_DATA_SERVER_URL;
    }

    /**
     * Always decodes the bundled game_introduction_icon.png, whatever gameDto and accountId hold.
     */
    @Override
    public void getImage(final GameDto gameDto, Object cookie,
                         final OnFetchCompleteListener onFetchCompleteListener, String accountId) {
        // Get input stream
        InputStream ims = null;
        try {
            // The asset is chosen without looking at gameDto, so every game gets the same icon.
            ims = context.getAssets().open("game_introduction_icon.png");

            Bitmap image;
            BitmapFactory.Options options = new BitmapFactory.Options();
            // The asset is treated as drawn for xhdpi (320 dpi) and rescaled to the device
            // density: on a 480 dpi screen a 100 px wide image decodes 150 px wide.
            options.inScaled = true;
            options.inDensity = DisplayMetrics.DENSITY_XHIGH;
            Rect bounds = new Rect();
            options.inTargetDensity = context.getResources().getDisplayMetrics().densityDpi;
            // decodeStream returns null when the bytes cannot be decoded, and that null is passed
            // on to the listener unchanged.
            image = BitmapFactory.decodeStream(ims, bounds, options);

            // The listener runs on the caller's thread before getImage returns, not later.
            onFetchCompleteListener.onFetchComplete(cookie, image);
        } catch (IOException ex) {
            // An open failure surfaces as an unchecked exception to the caller, and the listener
            // is never called in that case.
            throw new RuntimeException(ex);
        } finally {
            // The stream is closed on both the success and exception paths. A close failure is
            // only logged, so it cannot replace the result or the exception already in flight.
            if (ims != null) {
                try {
                    ims.close();
                } catch (IOException e) {
                    Log.e("IMG", e.getMessage());
                }
            }
        }
    }

    @Override
    public String getEmailUrl() {
        return EMAIL_SERVER_URL;
    }

    @Override
    public void sendLoginCredentials(GameAuthenticationDto gameAuthenticationDto,
            AsyncProgressTracker<Boolean> progressTracker) {

    }

    @Override
    public String getScoreUrl(long subGameId, String accountId, String startDate,
            String endDate, String userType) {
        return ALL_TIME_SCORE_URL;
    }

    @Override
    public String getUpdateGameStatusUrl() {
        return null;
    }

    @Override
    public void updateGameStatus(UpdateGameStatusDto updateGameStatusDto,
            AsyncProgressTracker<String> progressTracker) {

    }

    @Override
    public String getSelfieUrl(long gameId, String imageName) {
        return null;
    }

    @Override
    public void saveSelfieImage(SelfieSaveImageDto dto,
            AsyncProgressTracker<SelfieResponseDto> progressTracker) {

    }

    @Override
    public void loginDetail(LoginDto loginDto, final AsyncProgressTracker<LoginResponseDto> progressTracker) {
        // The request runs on HttpClientThread once start() is called, so loginDetail returns
        // before progressTracker hears anything.
        new HttpClientThread(context, new ResultNotifier() {
            @Override
            public void finished(String json, String message, boolean success) {
                // On failure, progressTracker gets networkError.
                if (success) {
                    Gson gson = new Gson();
                    // The whole JSON text is lowercased before parsing, keys and values alike. For
                    // example, {"UserName":"Ann"} becomes {"username":"ann"}, so LoginResponseDto
                    // field names must match the lowercase keys.
                    LoginResponseDto loginResponseDto = gson.fromJson(json.toLowerCase(Locale.getDefault()), LoginResponseDto.class);
                    progressTracker.finished(loginResponseDto, StatusKey.OK);
                } else {
                    progressTracker.finished(null, StatusKey.networkError);
                }
            }
        }, LOGIN_SERVER_URL).start();

    }

    @Override
    public void getPlayerImage(final String email,
                               String modifiedTime, final Object cookie, final
                                   OnFetchCompleteListener onFetchCompleteListener) {
        // The bitmap reaches the listener once, on the main thread in onPostExecute.
        new AsyncTask<Void, Bitmap, Bitmap>() {
            // Each call builds and runs a new task, so the asset is opened and decoded afresh
            // every time. With execute(), these tasks run one after another on AsyncTask's shared
            // serial executor.
            @Override
            protected Bitmap doInBackground(Void... voids) {
                Bitmap image = null;
                InputStream ims = null;
                try {
                    // Neither email nor modifiedTime is read, so every player gets the same
                    // picture.
                    ims = context.getAssets().open("square.png");

                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inScaled = true;
                    options.inDensity = DisplayMetrics.DENSITY_XHIGH;
                    Rect bounds = new Rect();
                    options.inTargetDensity = context.getResources().getDisplayMetrics().densityDpi;
                    image = BitmapFactory.decodeStream(ims, bounds, options);
                } catch (IOException ex) {
                    // When square.png cannot be opened, the exception ends the background work,
                    // and the listener is not called.
                    throw new RuntimeException(ex);
                } finally {
                    if (ims != null) {
                        try {
                            ims.close();
                        } catch (IOException e) {
                            Log.e("IMG", e.getMessage());
                        }
                    }
                }

                // This may be null if decoding failed, and onPostExecute hands it to the listener
                // as is.
                return image;
            }

            @Override
            protected void onPostExecute(Bitmap bitmap) {
                onFetchCompleteListener.onFetchComplete(cookie, bitmap);
            }
        }.execute();
    }

    @Override
    public void getLevelTypes(int gameId, AsyncProgressTracker<GameConfigDto> progressTracker) {
        GameConfigDto gameConfigDto = new GameConfigDto();

        // The list order sets the clue order in the config: QR code first, then catch-me, then
        // compass.
        List<String> levelTypes = Arrays.asList(LevelTypes.QRCODE.toString(),LevelTypes.CATCHME.toString(),
                LevelTypes.COMPASS.toString());

        List<ScreenConfigDto> levels = new ArrayList<>();
        // The list is attached before it is filled. Because the config holds this same list, the
        // adds below show up in gameConfigDto.
        gameConfigDto.setClues(levels);

        for(String levelType : levelTypes){
            ScreenConfigDto screenConfigDto = new ScreenConfigDto();
            screenConfigDto.setLevelType(levelType);
            levels.add(screenConfigDto);
        }
        // started and finished both run synchronously, in that order, before getLevelTypes
        // returns.
        progressTracker.started();

        progressTracker.finished(gameConfigDto, StatusKey.OK);
    }

    @Override
    public void createNewVersion(GameConfigDto gameConfigDto,
                                 AsyncProgressTracker<String> progressTracker) {

    }

    @Override
    public void copyGame(GameConfigDto gameConfigDto, AsyncProgressTracker<String> progressTracker) {

    }

    @Override
    public String getCreateNewVersionUrl(GameConfigDto gameConfigDto) {
        return null;
    }

    @Override
    public String getCopyGameUrl(GameConfigDto gameConfigDto) {
        return null;
    }

    @Override
    public String getPaymentUrl() {
        return APP_USER_PAYMENTS;
    }

}
