/*
 * Declares the operations the app performs against the game server and local store: games,
 * languages, a game's data and media, scores, copying games, player and game images, login, game
 * status, new versions, selfies and admin credentials. Most calls are asynchronous and report
 * through an AsyncProgressTracker typed to their result. Image fetches instead report through an
 * OnFetchCompleteListener and take a caller-chosen cookie object, matching the cookie parameter of
 * onFetchComplete.
 */
package com.fenvovio.treasurehunt.adapter;

import com.fenvovio.treasurehunt.dto.GameAuthenticationDto;
import com.fenvovio.treasurehunt.dto.GameConfigDto;
import com.fenvovio.treasurehunt.dto.GameDto;
import com.fenvovio.treasurehunt.dto.GameStatusDto;
import com.fenvovio.treasurehunt.dto.GamesDto;
import com.fenvovio.treasurehunt.dto.LanguageDto;
import com.fenvovio.treasurehunt.dto.LoginDto;
import com.fenvovio.treasurehunt.dto.LoginResponseDto;
import com.fenvovio.treasurehunt.dto.ScoreResponseDto;
import com.fenvovio.treasurehunt.dto.SearchParamDto;
import com.fenvovio.treasurehunt.dto.SelfieResponseDto;
import com.fenvovio.treasurehunt.dto.SelfieSaveImageDto;
import com.fenvovio.treasurehunt.dto.UpdateGameStatusDto;

import java.util.List;

public interface ITreasureHuntAdapter {

	void getGames(String languageCode,final AsyncProgressTracker<GamesDto> gamesListProgresTracker,
			SearchParamDto searchParamDto);

	void getLanguage(AsyncProgressTracker<List<LanguageDto>> progressTracker);

	/**
	 * Two overloads: in BaseAdapter the GameDto form also downloads the game configuration as
	 * JSON, while the GameConfigDto form only fetches media for a configuration already in hand
	 * and blocks until those downloads end.
	 */
	void initialiseGameData(String languageCode, GameDto gameDto,AsyncProgressTracker<GameConfigDto> gameConfigProgress);

	void initialiseGameData(String languageCode, GameConfigDto gameConfigDto, AsyncProgressTracker<GameConfigDto> gameConfigProgress);

	void getLevelTypes(int gameId, AsyncProgressTracker<GameConfigDto> gameConfigProgress);
	
	void getAllScores(long subGameId , String accountId, AsyncProgressTracker<ScoreResponseDto> scoreProgressTracker
			,String startDate,String endDate,String userType);

	void copyGame(GameConfigDto gameConfigDto, AsyncProgressTracker<String> gameConfigProgress);
	
	/**
	 * ScoreListCustomAdapter passes its image holder as the cookie here and casts the cookie in
	 * onFetchComplete back to that type.
	 */
	void getPlayerImage(String email,String modifiedTime, Object cookie,OnFetchCompleteListener fetchCompleteListener);
	
	void loginDetail(LoginDto loginDto, AsyncProgressTracker<LoginResponseDto> loginDetailTracker);
	
	void getGameStatus(String languageCode, AsyncProgressTracker<List<GameStatusDto>> gameStatusProgressTracker);
	
	void updateGameStatus(UpdateGameStatusDto updateGameStatusDto, AsyncProgressTracker<String> updateGameStatusProgressTracker);
	
	void createNewVersion(GameConfigDto gameConfigDto, AsyncProgressTracker<String> progressTracker);

	void saveSelfieImage(SelfieSaveImageDto saveImageDto, AsyncProgressTracker<SelfieResponseDto> selfieDetailTracker);

	void getImage(GameDto gameDto,Object cookie,OnFetchCompleteListener fetchCompleteListener, String accountId);

	void validateAdminDetails(String userName, String password,AsyncProgressTracker<Boolean> updateProgressTracker);

	void sendLoginCredentials(GameAuthenticationDto authenticationDto, AsyncProgressTracker<Boolean> updateProgressTracker);
}
