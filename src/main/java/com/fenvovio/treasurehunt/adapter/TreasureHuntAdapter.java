package com.fenvovio.treasurehunt.adapter;

import android.content.Context;
import android.net.Uri;

import com.fenvovio.treasurehunt.R;
import com.fenvovio.treasurehunt.constants.StatusKey;
import com.fenvovio.treasurehunt.dto.AdminLoginResponseDto;
import com.fenvovio.treasurehunt.dto.AdminLoginResponseMessageDto;
import com.fenvovio.treasurehunt.dto.GameAuthenticationDto;
import com.fenvovio.treasurehunt.dto.GameAuthenticationResponseDto;
import com.fenvovio.treasurehunt.dto.GameConfigDto;
import com.fenvovio.treasurehunt.dto.GameDto;
import com.fenvovio.treasurehunt.dto.GameStatusDto;
import com.fenvovio.treasurehunt.dto.LoginDto;
import com.fenvovio.treasurehunt.dto.LoginResponseDto;
import com.fenvovio.treasurehunt.dto.SearchParamDto;
import com.fenvovio.treasurehunt.dto.SelfieResponseDto;
import com.fenvovio.treasurehunt.dto.SelfieSaveImageDto;
import com.fenvovio.treasurehunt.dto.UpdateGameStatusDto;
import com.fenvovio.treasurehunt.utils.HttpClientThread;
import com.fenvovio.treasurehunt.utils.ResourceDisplayUtils;
import com.fenvovio.treasurehunt.utils.ResultNotifier;
import com.fenvovio.treasurehunt.utils.StringUtils;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

/**
 * Adapter for the game's web service. Every operation goes to
 * R.string.url_production_server + "Service1.svc/&lt;Operation&gt;"; requests run on an
 * HttpClientThread, JSON is parsed with Gson, and results reach the AsyncProgressTracker on the
 * main thread with StatusKey.OK, or with null and StatusKey.networkError when the request failed
 * or the answer could not be parsed. started() is called on the calling thread first.
 */
public class TreasureHuntAdapter extends BaseAdapter {

	private static final String SERVICE_PATH = "Service1.svc/";

	private final Context context;

	public TreasureHuntAdapter(Context context) {
		super(context);
		this.context = context;
	}

	/**
	 * Base of every operation's URL. Read on use, because activities create the adapter in field
	 * initialisers, before their resources are available.
	 */
	private String serviceUrl() {
		return context.getString(R.string.url_production_server) + SERVICE_PATH;
	}

	/**
	 * Turns a successful response body into the result handed to the tracker; null means the
	 * answer was not usable.
	 */
	private interface ResponseParser<T> {
		T parse(String data);
	}

	@Override
	public String getLanguageUrl() {
		return serviceUrl() + "GetLanguages";
	}

	/**
	 * GetAllGames with the search parameters that are set as query parameters: ids of -1 and
	 * empty texts are left out.
	 */
	@Override
	public String getGameCategoriesUrl(SearchParamDto searchParamDto) {
		StringBuilder url = new StringBuilder(serviceUrl() + "GetAllGames");
		if (searchParamDto != null) {
			appendParam(url, "localisationId", searchParamDto.getLocalisationId());
			appendParam(url, "location", searchParamDto.getLocation());
			appendParam(url, "durationId", searchParamDto.getDurationId());
			appendParam(url, "distanceId", searchParamDto.getDistanceId());
			appendParam(url, "typeId", searchParamDto.getTypeId());
			appendParam(url, "environmentId", searchParamDto.getEnvironmentId());
			appendParam(url, "pageNumber", searchParamDto.getPageNumber());
			appendParam(url, "nameText", searchParamDto.getNameText());
			appendParam(url, "phoneNumber", searchParamDto.getPhoneNumber());
			appendParam(url, "transportationId", searchParamDto.getTransportationId());
		}
		return url.toString();
	}

	@Override
	public String getGameDataUrl(int gameId) {
		return serviceUrl() + "GetGame/" + gameId;
	}

	@Override
	public String getImageServerUrl(int gameId, String lastAccessedDate, String accountId) {
		return getMediaUrl("GetGameImages", gameId, lastAccessedDate, accountId);
	}

	@Override
	public String getImageServerLengthUrl(int gameId, String lastAccessedDate, String accountId) {
		return getMediaUrl("GetGameImagesLength", gameId, lastAccessedDate, accountId);
	}

	@Override
	public String getGameAudioUrl(int gameId, String lastAccessedDate, String accountId) {
		return getMediaUrl("GetGameAudio", gameId, lastAccessedDate, accountId);
	}

	@Override
	public String getGameAudioLengthUrl(int gameId, String lastAccessedDate, String accountId) {
		return getMediaUrl("GetGameAudioLength", gameId, lastAccessedDate, accountId);
	}

	@Override
	public String getGameVideoUrl(int gameId, String lastAccessedDate, String accountId) {
		return getMediaUrl("GetGameVideo", gameId, lastAccessedDate, accountId);
	}

	@Override
	public String getGameVideoLengthUrl(int gameId, String lastAccessedDate, String accountId) {
		return getMediaUrl("GetGameVideoLength", gameId, lastAccessedDate, accountId);
	}

	/**
	 * The arguments are named by what BaseAdapter.getAllScores receives from its only caller,
	 * ScoreListActivity: (game id, player e-mail, start date, end date, score type), where the
	 * score type (ScoreTypes) is sent as userType.
	 */
	@Override
	public String getScoreUrl(long subGameId, String accountId, String startDate,
			String endDate, String userType) {
		return serviceUrl() + "GetAllScores/" + subGameId + "?accountId=" + encode(accountId)
				+ "&userType=" + encode(userType) + "&startDate=" + encode(startDate)
				+ "&endDate=" + encode(endDate);
	}

	@Override
	public String getCopyGameUrl(GameConfigDto gameConfigDto) {
		return serviceUrl() + "CopyGame";
	}

	/**
	 * Public address of a selfie stored by saveSelfieImage.
	 */
	@Override
	public String getSelfieUrl(long gameId, String imageName) {
		return serviceUrl() + "Selfie/" + gameId + "/" + encode(imageName);
	}

	@Override
	public String getUpdateGameStatusUrl() {
		return serviceUrl() + "UpdateGameStatus";
	}

	@Override
	public String getEmailUrl() {
		return serviceUrl() + "SendMail";
	}

	@Override
	public String getGameStatusUrl(String languageCode) {
		return serviceUrl() + "GetGameStatus/" + encode(languageCode);
	}

	@Override
	public String getCreateNewVersionUrl(GameConfigDto gameConfigDto) {
		return serviceUrl() + "CreateNewVersion";
	}

	@Override
	public String getPaymentUrl() {
		return serviceUrl() + "AppUserPayments";
	}

	/**
	 * Checks the user id and password of a game that needs a login; the tracker gets the
	 * server's yes/no answer.
	 */
	@Override
	public void sendLoginCredentials(GameAuthenticationDto authenticationDto,
			AsyncProgressTracker<Boolean> progressTracker) {
		sendRequest(serviceUrl() + "GetUserAccessDetail", new Gson().toJson(authenticationDto),
				progressTracker, new ResponseParser<Boolean>() {
					@Override
					public Boolean parse(String data) {
						GameAuthenticationResponseDto response = new Gson().fromJson(data,
								GameAuthenticationResponseDto.class);
						return response == null ? null : response.isGetUserAccessDetailResult();
					}
				});
	}

	/**
	 * Checks the draft-game administrator login; true when the server answers status code 200.
	 */
	@Override
	public void validateAdminDetails(String userName, String password,
			AsyncProgressTracker<Boolean> progressTracker) {
		JsonObject body = new JsonObject();
		body.addProperty("userName", userName);
		body.addProperty("password", password);
		sendRequest(serviceUrl() + "ValidateDraftAdmin", body.toString(), progressTracker,
				new ResponseParser<Boolean>() {
					@Override
					public Boolean parse(String data) {
						AdminLoginResponseDto response = new Gson().fromJson(data,
								AdminLoginResponseDto.class);
						if (response == null) {
							return null;
						}
						AdminLoginResponseMessageDto result = response.getValidateDraftAdminResult();
						return result != null && "200".equals(result.getStatusCode());
					}
				});
	}

	/**
	 * Fetches the game's icon (GetGameIcon) through the image disk cache; the icon's modified
	 * time is part of the cache key. The listener is called on the main thread.
	 */
	@Override
	public void getImage(GameDto gameDto, Object cookie,
			OnFetchCompleteListener fetchCompleteListener, String accountId) {
		String url = serviceUrl() + "GetGameIcon/" + gameDto.getId() + "?accountId=" + encode(accountId);
		ResourceDisplayUtils.fetchImage(context, url, null, cookie,
				gameDto.getLocationImageModifiedTime(), fetchCompleteListener,
				R.drawable.transparent_image);
	}

	/**
	 * Fetches a player's picture (GetPlayerImage) through the image disk cache. The listener is
	 * called on the main thread.
	 */
	@Override
	public void getPlayerImage(String email, String modifiedTime, Object cookie,
			OnFetchCompleteListener fetchCompleteListener) {
		String url = serviceUrl() + "GetPlayerImage?email=" + encode(email) + "&modTime="
				+ encode(modifiedTime);
		ResourceDisplayUtils.fetchImage(context, url, null, cookie, null, fetchCompleteListener,
				R.drawable.user_profile_blank_profile_pic);
	}

	@Override
	public void saveSelfieImage(SelfieSaveImageDto saveImageDto,
			AsyncProgressTracker<SelfieResponseDto> progressTracker) {
		sendRequest(serviceUrl() + "SaveSelfieImage", new Gson().toJson(saveImageDto),
				progressTracker, new ResponseParser<SelfieResponseDto>() {
					@Override
					public SelfieResponseDto parse(String data) {
						return new Gson().fromJson(data, SelfieResponseDto.class);
					}
				});
	}

	/**
	 * The tracker gets the id of the new version returned by the server.
	 */
	@Override
	public void createNewVersion(GameConfigDto gameConfigDto,
			AsyncProgressTracker<String> progressTracker) {
		sendRequest(getCreateNewVersionUrl(gameConfigDto), new Gson().toJson(gameConfigDto),
				progressTracker, new GameIdParser());
	}

	/**
	 * The tracker gets the id of the copy returned by the server.
	 */
	@Override
	public void copyGame(GameConfigDto gameConfigDto, AsyncProgressTracker<String> progressTracker) {
		sendRequest(getCopyGameUrl(gameConfigDto), new Gson().toJson(gameConfigDto),
				progressTracker, new GameIdParser());
	}

	/**
	 * The tracker gets the server's answer text.
	 */
	@Override
	public void updateGameStatus(UpdateGameStatusDto updateGameStatusDto,
			AsyncProgressTracker<String> progressTracker) {
		sendRequest(getUpdateGameStatusUrl(), new Gson().toJson(updateGameStatusDto),
				progressTracker, new ResponseParser<String>() {
					@Override
					public String parse(String data) {
						return data;
					}
				});
	}

	@Override
	public void getGameStatus(String languageCode,
			AsyncProgressTracker<List<GameStatusDto>> progressTracker) {
		sendRequest(getGameStatusUrl(languageCode), null, progressTracker,
				new ResponseParser<List<GameStatusDto>>() {
					@Override
					public List<GameStatusDto> parse(String data) {
						return new Gson().fromJson(data,
								new TypeToken<ArrayList<GameStatusDto>>() {
								}.getType());
					}
				});
	}

	/**
	 * The answer is parsed as the server sent it, so the user's e-mail keeps its case.
	 */
	@Override
	public void loginDetail(LoginDto loginDto,
			AsyncProgressTracker<LoginResponseDto> progressTracker) {
		sendRequest(serviceUrl() + "LoginDetail", new Gson().toJson(loginDto), progressTracker,
				new ResponseParser<LoginResponseDto>() {
					@Override
					public LoginResponseDto parse(String data) {
						return new Gson().fromJson(data, LoginResponseDto.class);
					}
				});
	}

	/**
	 * The tracker gets a GameConfigDto whose clues carry the level type and provider of every
	 * level of the game.
	 */
	@Override
	public void getLevelTypes(int gameId, AsyncProgressTracker<GameConfigDto> progressTracker) {
		sendRequest(serviceUrl() + "GetLevelTypes/" + gameId, null, progressTracker,
				new ResponseParser<GameConfigDto>() {
					@Override
					public GameConfigDto parse(String data) {
						return new Gson().fromJson(data, GameConfigDto.class);
					}
				});
	}

	/**
	 * Runs a GET (jsonBody null) or a JSON POST on an HttpClientThread and reports the parsed
	 * answer to the tracker.
	 */
	private <T> void sendRequest(String url, String jsonBody,
			final AsyncProgressTracker<T> progressTracker, final ResponseParser<T> parser) {
		progressTracker.started();
		ResultNotifier resultNotifier = new ResultNotifier() {
			@Override
			public void finished(String data, String statusCode, boolean success) {
				T result = null;
				if (success && !StringUtils.isEmpty(data)) {
					try {
						result = parser.parse(data);
					} catch (JsonSyntaxException e) {
						result = null;
					}
				}
				if (result != null) {
					progressTracker.finished(result, StatusKey.OK);
				} else {
					progressTracker.finished(null, StatusKey.networkError);
				}
			}
		};
		HttpClientThread thread;
		if (jsonBody == null) {
			thread = new HttpClientThread(context, resultNotifier, url);
		} else {
			try {
				thread = new HttpClientThread(context, resultNotifier, url, getEntity(jsonBody));
			} catch (UnsupportedEncodingException e) {
				// UTF-8 is always supported
				throw new IllegalStateException(e);
			}
		}
		thread.start();
	}

	/**
	 * Reads a game id answered as plain text (quotes of a JSON string are removed).
	 */
	private static final class GameIdParser implements ResponseParser<String> {
		@Override
		public String parse(String data) {
			String gameId = data.trim().replace("\"", "");
			return gameId.length() == 0 ? null : gameId;
		}
	}

	private String getMediaUrl(String operation, int gameId, String lastAccessedDate,
			String accountId) {
		return serviceUrl() + operation + "/" + gameId + "?lastAccessedDate="
				+ encode(lastAccessedDate) + "&accountId=" + encode(accountId);
	}

	private static void appendParam(StringBuilder url, String name, int value) {
		if (value != -1) {
			appendParam(url, name, String.valueOf(value));
		}
	}

	private static void appendParam(StringBuilder url, String name, String value) {
		if (!StringUtils.isEmpty(value)) {
			url.append(url.indexOf("?") < 0 ? '?' : '&').append(name).append('=')
					.append(encode(value));
		}
	}

	private static String encode(String value) {
		return value == null ? "" : Uri.encode(value);
	}
}
