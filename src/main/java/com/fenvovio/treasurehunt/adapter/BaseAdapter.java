/*
 * Implements the network and storage side of ITreasureHuntAdapter for game lists, scores,
 * languages and a game's data and media. Each public call reports started() on its tracker, starts
 * one or more download threads, and lets their callbacks parse the reply with Gson and report
 * finished() with a StatusKey. Subclasses supply every endpoint through the abstract URL methods.
 * The sqlite access object is shared by all callbacks, and new language lists and game
 * configuration are inserted into it only after their downloads have succeeded. Downloading a game
 * from a GameDto runs a JSON thread plus three zip threads, and their results are gathered before
 * anything is stored.
 */
package com.fenvovio.treasurehunt.adapter;

import android.content.Context;
import android.util.Log;

import com.fenvovio.treasurehunt.R;
import com.fenvovio.treasurehunt.constants.SharedPreferenceKeys;
import com.fenvovio.treasurehunt.constants.StatusKey;
import com.fenvovio.treasurehunt.dataacess.TreasureHuntSqlLiteAccess;
import com.fenvovio.treasurehunt.dto.GameConfigDto;
import com.fenvovio.treasurehunt.dto.GameDto;
import com.fenvovio.treasurehunt.dto.GamesDto;
import com.fenvovio.treasurehunt.dto.LanguageDto;
import com.fenvovio.treasurehunt.dto.ScoreResponseDto;
import com.fenvovio.treasurehunt.dto.SearchParamDto;
import com.fenvovio.treasurehunt.utils.BaseDownloadThread;
import com.fenvovio.treasurehunt.utils.HttpClientThread;
import com.fenvovio.treasurehunt.utils.ResourceDisplayUtils;
import com.fenvovio.treasurehunt.utils.ResultNotifier;
import com.fenvovio.treasurehunt.utils.ResultNotifierWithProgress;
import com.fenvovio.treasurehunt.utils.SecurePreferences;
import com.fenvovio.treasurehunt.utils.StringUtils;
import com.fenvovio.treasurehunt.utils.UiUtils;
import com.fenvovio.treasurehunt.utils.UnZipThreadWithRetry;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.entity.StringEntity;

/**
 * This class manages the interaction the game requires at the moment like
 * getting game from sql lite, downloading game image, audio and video media
 * files and getting user's score
 * 
 */
public abstract class BaseAdapter implements ITreasureHuntAdapter {
	/**
	 * Created once per adapter and used by every callback below to replace stored languages and
	 * game configuration.
	 */
	private TreasureHuntSqlLiteAccess treasureHuntAccess;
	private Context context;

	public BaseAdapter(Context context) {
		this.context = context;
		this.treasureHuntAccess = new TreasureHuntSqlLiteAccess(this.context);
	}

	@Override
	public void getGames(String languageCode,
			final AsyncProgressTracker<GamesDto> progressTracker,
			SearchParamDto searchParamDto) {
		// started() is reported on the calling thread before the request thread is started, so the
		// tracker sees it ahead of finished().
		progressTracker.started();
		HttpClientThread httpClientThread = new HttpClientThread(context, new ResultNotifier() {

			@Override
			public void finished(String data, String statusCode, boolean result) {
				if (result) {
					try {
						Gson gson = new Gson();
						GamesDto response = gson.fromJson(data,
								GamesDto.class);
						if (response != null) {
							Log.e("Duration", String.valueOf(response.getDuration()));
							String version = response.getAppVersion();
							// The reply's appVersion must equal the gameVersion string resource
							// exactly; a reply with a different or missing version parses fine but
							// ends as versionCheck with null data.
							if (context.getString(R.string.gameVersion).equals(
									version)) {
								progressTracker.finished(response, StatusKey.OK);
							} else {
								progressTracker.finished(null,
										StatusKey.versionCheck);
							}

						}else{
							// Gson returns null for an empty body; throwing here sends that case
							// into the catch below, so it also ends as networkError with null
							// data.
							throw new JsonSyntaxException("response is null");
						}
					} catch (JsonSyntaxException exception) {
						progressTracker.finished(null, StatusKey.networkError);
					}
				} else {
					progressTracker.finished(null, StatusKey.networkError);
				}

			}
		}, getGameCategoriesUrl(searchParamDto), 10);
		httpClientThread.start();
	}

	/**
	 * Re-reads the UTF-8 bytes as ISO-8859-1 so each byte becomes one char, and
	 * StringEntity(String) writes chars back with ISO-8859-1. The body bytes therefore equal the
	 * UTF-8 encoding: "é" becomes bytes C3 A9, read as two chars, written back as C3 A9, matching
	 * the declared charset=UTF-8.
	 */
	public static StringEntity getEntity(String data)
			throws UnsupportedEncodingException {
		byte[] bytes = data.getBytes("UTF-8");
		data = new String(bytes, "ISO-8859-1");
		StringEntity entity = new StringEntity(data);
		entity.setContentType("application/json;charset=UTF-8");
		return entity;
	}

	@Override
	public void getAllScores(final long subGameId, String accountId,
			final AsyncProgressTracker<ScoreResponseDto> progressTracker,
			String startDate, String endDate, String userType) {
		progressTracker.started();
		HttpClientThread httpClientThread = new HttpClientThread(context, new ResultNotifier() {

			@Override
			public void finished(String data, String statusCode, boolean result) {
				ScoreResponseDto scoreResponseDto = null;
				if (result) {
					try {
						Gson gson = new Gson();
						scoreResponseDto = gson.fromJson(data,
								ScoreResponseDto.class);
						// Same handling as getGames without the version check: a null parse is
						// rethrown so it ends in networkError.
						if (scoreResponseDto != null) {
							progressTracker.finished(scoreResponseDto,
									StatusKey.OK);
						}else{
							throw new JsonSyntaxException("response is null");
						}
					} catch (JsonSyntaxException exception) {
						progressTracker.finished(null, StatusKey.networkError);
					}
				} else {
					progressTracker.finished(null, StatusKey.networkError);
				}

			}
		}, getScoreUrl(subGameId, accountId, startDate, endDate, userType), 10);
		httpClientThread.start();
	}

	@Override
	public void getLanguage(
			final AsyncProgressTracker<List<LanguageDto>> progressTracker) {
		progressTracker.started();
		HttpClientThread thread = new HttpClientThread(context, new ResultNotifier() {

			@Override
			public void finished(String data, String statusCode, boolean result) {
				try {
					if (result) {
						Gson gson = new Gson();
						// An empty body counts as networkError before any parsing.
						if (!StringUtils.isEmpty(data)) {
							// Parsing happens before deleteLanguageData, so a malformed reply
							// throws JsonSyntaxException and leaves the stored languages
							// untouched; a valid reply deletes them and inserts the parsed list.
							List<LanguageDto> languageDtoList = gson.fromJson(data,
									new TypeToken<ArrayList<LanguageDto>>() {
									}.getType());
							treasureHuntAccess.deleteLanguageData();
							treasureHuntAccess
									.initialiseLanguageData(languageDtoList);
							progressTracker.finished(languageDtoList,
									StatusKey.OK);
						} else {
							progressTracker.finished(null, StatusKey.networkError);
						}
					} else {
						progressTracker.finished(null, StatusKey.networkError);
					}
				} catch (JsonSyntaxException e) {
					progressTracker.finished(null, StatusKey.networkError);
				}
			}
		}, getLanguageUrl(), 10);
		thread.start();
	}

	public abstract String getLanguageUrl();

	@Override
	public void initialiseGameData(final String languageCode,
			GameDto gameDto,
			final AsyncProgressTracker<GameConfigDto> progressTracker) {
		progressTracker.started();
		// The game id is saved before any download starts, so it stays stored even if a download
		// later fails.
		UiUtils.saveGameId(gameDto, context);
		// lastAccessedDate goes into every media URL builder and takes one of three values: empty
		// when the game is not downloaded yet, the stored date when it is downloaded and the
		// showDraftGames preference reads "true" in any case, and null when it is downloaded
		// without that preference.
		String lastAccessedDate = "";
		if (UiUtils.isGameDownloaded(gameDto, treasureHuntAccess, context)) {
			SecurePreferences securePreferences = new SecurePreferences(context, "securepref.xml", 
					SecurePreferences.installSecret(context), false);
			if (Boolean.TRUE.toString()
					.equalsIgnoreCase(securePreferences.getString(SharedPreferenceKeys.showDraftGames.toString()))) {
				lastAccessedDate = treasureHuntAccess.getGameConfiguration(gameDto.getUniqueId(
						UiUtils.getLanguage(context))).getLastAccessedDate();
			}else{
				lastAccessedDate = null;
			}
		} else {
			// A game not yet on the device starts from an emptied resource directory before its
			// zips are fetched.
			ResourceDisplayUtils.cleanUpResourceDirectory(context);
		}

		// Shared with the notifier, which appends one entry per finished thread; four entries mean
		// every thread has reported.
		final ArrayList<Boolean > statusList = new ArrayList<Boolean>();

		ResultNotifierWithProgress gameDownloadResultListener = new GameDownloadResultNotifier(
				progressTracker, statusList);
		String accountId = gameDto.getAccountId();
		String imageUrl = getImageServerUrl(gameDto.getId(),lastAccessedDate,accountId);
		String imageSize = getImageServerLengthUrl(gameDto.getId(),lastAccessedDate,accountId);
		String audioUrl = getGameAudioUrl(gameDto.getId(),lastAccessedDate,accountId);
		String audioSize = getGameAudioLengthUrl(gameDto.getId(),lastAccessedDate,accountId);
		String videoUrl = getGameVideoUrl(gameDto.getId(),lastAccessedDate,accountId);
		String videoSize = getGameVideoLengthUrl(gameDto.getId(),lastAccessedDate,accountId);

		// Slot 0 fetches the game configuration JSON; the other three fetch media zips, each
		// paired with its matching Length URL.
		BaseDownloadThread[] threads = new BaseDownloadThread[4];
		threads[0] = new HttpClientThread(context, gameDownloadResultListener, 
				getGameDataUrl(gameDto.getId()));
		threads[1] = new UnZipThreadWithRetry(context, "Image.zip", 
				gameDownloadResultListener, imageUrl, imageSize);
		threads[2] = new UnZipThreadWithRetry(context, "Audio.zip", 
				gameDownloadResultListener, audioUrl, audioSize);
		threads[3] = new UnZipThreadWithRetry(context, "Video.zip", 
				gameDownloadResultListener, videoUrl, videoSize);
		// The thread count is handed to BaseDownloadThread before any thread starts; this method
		// returns without waiting for them.
		BaseDownloadThread.init(threads.length);
		for (BaseDownloadThread thread : threads) {
			thread.start();
		}
	}

	/**
	 * Subclasses build each media download URL and its paired Length URL from the game id, the
	 * last accessed date (which may be empty or null) and the account id.
	 */
	public abstract String getGameVideoLengthUrl(int gameId,String lastAccessedDate,String accountId);

	public abstract String getGameVideoUrl(int gameId,String lastAccessedDate,String accountId);

	public abstract String getGameAudioLengthUrl(int gameId,String lastAccessedDate,String accountId);

	public abstract String getGameAudioUrl(int gameId,String lastAccessedDate,String accountId);

	public abstract String getImageServerLengthUrl(int gameId,String lastAccessedDate,String accountId);

	public abstract String getImageServerUrl(int gameId,String lastAccessedDate,String accountId);

	public abstract String getGameDataUrl(int gameId);

	/**
	 * Collects the results of the game data download and the three media
	 * downloads and reports to the tracker once all four have finished
	 */
	private final class GameDownloadResultNotifier implements ResultNotifierWithProgress {
		/**
		 * Raw reply of each finished thread, searched for the zipFileCorrupted marker once all
		 * four have reported.
		 */
		final ArrayList<String> resultDataList = new ArrayList<String>();
		private final ArrayList<Boolean> statusList;
		private final AsyncProgressTracker<GameConfigDto> progressTracker;
		/**
		 * Last configuration parsed from any successful non-empty reply; it stays null if none
		 * parsed.
		 */
		private GameConfigDto gameConfig;

		private GameDownloadResultNotifier(
				AsyncProgressTracker<GameConfigDto> progressTracker,
				ArrayList<Boolean> statusList) {
			this.progressTracker = progressTracker;
			this.statusList = statusList;
		}

		@Override
		public void finished(String data, String statusCode, boolean result) {
			statusList.add(result);
			resultDataList.add(data);
			// Every successful non-empty reply is parsed, not just the one from slot 0; a parse
			// failure sets the first recorded status to false, which makes the whole batch fail.
			if (!(StringUtils.isEmpty(data)) && result) {
				try {
					Gson gson = new Gson();
					gameConfig = gson.fromJson(data, GameConfigDto.class);
				} catch (JsonSyntaxException exception) {
					statusList.set(0, false);
				}

			}
			// Decides only on the fourth report. Example: statuses true, true, false, true end in
			// zipFileCorrupted (carrying whatever config was parsed) if any reply equals that
			// key's string, otherwise in networkError with null data; all true with a parsed
			// config stores it and reports OK.
			if (statusList.size() == 4) {
				if ((!statusList.contains(false)) && gameConfig != null) {
					// Stored data is reset and cleared only here, so a failed download leaves the
					// previous game's stored data in place.
					treasureHuntAccess.resetData();
					treasureHuntAccess.clearGameData();
					treasureHuntAccess.initialiseGameConfigData(gameConfig);
					treasureHuntAccess.updateIsValidInGameConfig();
					progressTracker.finished(gameConfig, StatusKey.OK);

				} else if (resultDataList.contains(StatusKey.zipFileCorrupted.toString())) {
					progressTracker.finished(gameConfig,
							StatusKey.zipFileCorrupted);
				} else {
					progressTracker.finished(null, StatusKey.networkError);
				}
			}
		}

		@Override
		public void progress(int diff, String type, long duration) {
			// The type argument is dropped; only the amount and duration reach the tracker.
			progressTracker.inprogress(diff, duration);
		}
	}

	@Override
	public void initialiseGameData(final String languageCode,
			GameConfigDto gameConfig,
			final AsyncProgressTracker<GameConfigDto> progressTracker) {
		// Unlike the GameDto variant, stored game data is reset here and cleared before the
		// downloads start, not after they succeed.
		treasureHuntAccess.resetData();
		progressTracker.started();
		// URLs are built from getGameId, while the downloaded check and stored lookup below use
		// getId.
		int gameId = gameConfig.getGameId();
		UiUtils.saveGameId(gameConfig, context);
		String lastAccessedDate = "";
		// Here the stored last accessed date is used whenever the game is downloaded, with no
		// preference check.
		if (UiUtils.isGameDownloaded(gameConfig.getId(), treasureHuntAccess, context)) {
			lastAccessedDate = treasureHuntAccess.getGameConfiguration(gameConfig.getId())
					.getLastAccessedDate();
		} else {
			ResourceDisplayUtils.cleanUpResourceDirectory(context);
		}
		treasureHuntAccess.clearGameData();

		final List<Boolean> statusList = new ArrayList<Boolean>();
		final List<String> result = new ArrayList<String>();

		final GameConfigDto configDto = gameConfig;
		ResultNotifierWithProgress gameDownloadResultListener = new ResultNotifierWithProgress() {
			@Override
			public void finished(String data, String statusCode, boolean status) {
				statusList.add(status);
				result.add(data);
				// Three media threads, so the decision comes on the third report; success stores
				// the configuration passed in rather than a parsed one, and zipFileCorrupted here
				// carries null data.
				if (statusList.size() == 3) {
					if (!statusList.contains(false)) {
						treasureHuntAccess.initialiseGameConfigData(configDto);
						treasureHuntAccess.updateIsValidInGameConfig();
						progressTracker.finished(configDto, StatusKey.OK);
					} else if (result.contains(StatusKey.zipFileCorrupted.toString())) {
						progressTracker.finished(null,
								StatusKey.zipFileCorrupted);
					} else {
						progressTracker.finished(null, StatusKey.networkError);
					}
				}
			}
			
			@Override
			public void progress(int diff, String type, long duration) {
				progressTracker.inprogress(diff, duration);
			}
		};

		String accountId = gameConfig.getAccountId();
		String imageUrl = getImageServerUrl(gameId,lastAccessedDate,accountId);
		String imageSize = getImageServerLengthUrl(gameId,lastAccessedDate,accountId);
		String audioUrl = getGameAudioUrl(gameId,lastAccessedDate,accountId);
		String audioSize = getGameAudioLengthUrl(gameId,lastAccessedDate,accountId);
		String videoUrl = getGameVideoUrl(gameId,lastAccessedDate,accountId);
		String videoSize = getGameVideoLengthUrl(gameId,lastAccessedDate,accountId);

		BaseDownloadThread[] threads = new BaseDownloadThread[3];
		threads[0] = new UnZipThreadWithRetry(context, "Image.zip", 
				gameDownloadResultListener, imageUrl, imageSize);
		threads[1] = new UnZipThreadWithRetry(context, "Audio.zip", 
				gameDownloadResultListener, audioUrl, audioSize);
		threads[2] = new UnZipThreadWithRetry(context, "Video.zip", 
				gameDownloadResultListener, videoUrl, videoSize);
		BaseDownloadThread.init(threads.length);
		for (BaseDownloadThread thread : threads) {
			thread.start();
		}
		// Wait for all media downloads before returning
		for (int i = 0; i < threads.length; i++) {
			try {
				threads[i].join();
			} catch (InterruptedException e) {
				// An interrupt stops waiting for the remaining threads and returns at once; the
				// threads themselves keep running and still report to the listener.
				break;
			}
		}
	}

	/**
	 * Endpoints supplied by subclasses for the other adapter operations.
	 */
	public abstract String getGameCategoriesUrl(SearchParamDto searchParamDto);

	public abstract String getScoreUrl(long subGameId, String accountId, String startDate,String endDate,String userType);
	
	public abstract String getCopyGameUrl(GameConfigDto gameConfigDto);
	
	public abstract String getSelfieUrl(long gameId,String imageName);
	
	public abstract String getUpdateGameStatusUrl();
	
	public abstract String getEmailUrl();
	
	public abstract String getGameStatusUrl(String languageCode);

	public abstract String getCreateNewVersionUrl(GameConfigDto gameConfigDto);

	public abstract String getPaymentUrl();

}
