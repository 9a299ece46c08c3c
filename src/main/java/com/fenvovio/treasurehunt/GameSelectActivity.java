package com.fenvovio.treasurehunt;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import com.fenvovio.treasurehunt.adapter.AsyncProgressTracker;
import com.fenvovio.treasurehunt.adapter.TreasureHuntAdapterFactory;
import com.fenvovio.treasurehunt.constants.GameStatusKey;
import com.fenvovio.treasurehunt.constants.IntentKeys;
import com.fenvovio.treasurehunt.constants.SharedPreferenceKeys;
import com.fenvovio.treasurehunt.constants.StatusKey;
import com.fenvovio.treasurehunt.dto.GameConfigDto;
import com.fenvovio.treasurehunt.dto.GameDto;
import com.fenvovio.treasurehunt.dataacess.TreasureHuntSqlLiteAccess;
import com.fenvovio.treasurehunt.dto.GamesDto;
import com.fenvovio.treasurehunt.dto.SearchParamDto;
import com.fenvovio.treasurehunt.manager.ScreenManager;
import com.fenvovio.treasurehunt.ui.adapter.GameSelectAdapter;
import com.fenvovio.treasurehunt.utils.SecurePreferences;
import com.fenvovio.treasurehunt.utils.UiUtils;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The game list. It shows the games of the GamesDto extra IntentKeys.gameList (null when the splash
 * screen went offline: the list then shows the game stored in SQLite), loads the next page when the
 * list is scrolled to its end while fewer than totalNoOfGames games are shown, and opens GamesCategoryDetailsActivity
 * with extra IntentKeys.gameSelect for a tapped game. Draft games are listed only after a draft
 * administrator has logged in from the menu (secure preference showDraftGames).
 */
public class GameSelectActivity extends BaseSummaryActivity {

    /** Every game loaded so far, draft ones included. */
    private List<GameDto> allGames = new ArrayList<GameDto>();
    /** The games shown. */
    private List<GameDto> games = new ArrayList<GameDto>();
    private GameSelectAdapter gameSelectAdapter;
    /** Last page shown; the splash screen loads page 1. */
    private int currentPage = 1;
    private int totalNoOfGames;
    /** True while a page request is running, so scrolling does not request it twice. */
    private boolean loading;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_game_select);

        ListView gameListView = (ListView) findViewById(R.id.gameListView);
        gameListView.setEmptyView(findViewById(R.id.gameListEmpty));
        gameSelectAdapter = new GameSelectAdapter(this, games);
        gameListView.setAdapter(gameSelectAdapter);

        GamesDto gamesDto = (GamesDto) getIntent().getSerializableExtra(IntentKeys.gameList.toString());
        // Offline: the stored game is listed (its game id as the list's id), so it can be played.
        GameConfigDto storedGame = gamesDto == null ? new TreasureHuntSqlLiteAccess(this).getGameConfiguration() : null;
        if (storedGame != null) {
            Gson gson = new Gson();
            JsonObject game = gson.toJsonTree(storedGame).getAsJsonObject();
            game.addProperty("id", storedGame.getGameId());
            allGames.add(gson.fromJson(game, GameDto.class));
        }
        addGames(gamesDto);

        gameListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(GameSelectActivity.this, GamesCategoryDetailsActivity.class);
                intent.putExtra(IntentKeys.gameSelect.toString(), games.get(position));
                startActivity(intent);
            }
        });

        gameListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                boolean atEnd = totalItemCount > 0 && firstVisibleItem + visibleItemCount >= totalItemCount;
                if (atEnd && !loading && allGames.size() < totalNoOfGames) {
                    loadNextPage();
                }
            }
        });
    }

    /**
     * Appends the games of one page; a null page (offline) adds nothing.
     */
    private void addGames(GamesDto gamesDto) {
        if (gamesDto != null && gamesDto.getGames() != null) {
            totalNoOfGames = gamesDto.getTotalNoOfGames();
            allGames.addAll(gamesDto.getGames());
            if (gamesDto.getDropdowns() != null) {
                new TreasureHuntSqlLiteAccess(this).insertDropdowns(gamesDto.getDropdowns());
            }
        }
        showGames();
    }

    /** Shows the loaded games, leaving out draft games unless draft games are to be shown. */
    private void showGames() {
        boolean showDraftGames = Boolean.TRUE.toString().equalsIgnoreCase(securePreferences()
                .getString(SharedPreferenceKeys.showDraftGames.toString()));
        games.clear();
        for (GameDto game : allGames) {
            if (showDraftGames || !GameStatusKey.draft.toString().equalsIgnoreCase(game.getGameStatus())) {
                games.add(game);
            }
        }
        gameSelectAdapter.updateList(games);
    }

    private SecurePreferences securePreferences() {
        return new SecurePreferences(this, "securepref.xml", SecurePreferences.installSecret(this), false);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(Menu.NONE, R.id.adminLogin, Menu.NONE, R.string.admin_login_title);
        menu.add(Menu.NONE, R.id.playerLogin, Menu.NONE, R.string.player_login_title);
        menu.add(Menu.NONE, R.id.privacyPolicy, Menu.NONE, R.string.privacy_policy_title);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.adminLogin) {
            showAdminLogin();
            return true;
        }
        if (item.getItemId() == R.id.playerLogin) {
            startActivity(new Intent(this, LoginPageActivity.class));
            return true;
        }
        if (item.getItemId() == R.id.privacyPolicy) {
            new ScreenManager(this).goToPrivacyPolicyScreen();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Asks for the draft administrator's user name and password and checks them with the server:
     * a valid administrator is stored (adminUserName, showDraftGames) and the draft games are
     * shown; a refused login says so.
     */
    private void showAdminLogin() {
        final View content = getLayoutInflater().inflate(R.layout.custom_game_authentication_dialog, null);
        new AlertDialog.Builder(this).setTitle(R.string.login_title).setView(content)
                .setPositiveButton(R.string.loginButtonName, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        final String userName = ((EditText) content.findViewById(R.id.user_name)).getText().toString();
                        String password = ((EditText) content.findViewById(R.id.password)).getText().toString();
                        TreasureHuntAdapterFactory.getAdapter(GameSelectActivity.this)
                                .validateAdminDetails(userName, password, new AdminLoginTracker(userName));
                    }
                })
                .setNegativeButton(R.string.cancel_action, null).show();
    }

    /** Tracker of the admin login request. */
    private final class AdminLoginTracker implements AsyncProgressTracker<Boolean> {

        private final String userName;
        private final ProgressDialog progressDialog = new ProgressDialog(GameSelectActivity.this);

        AdminLoginTracker(String userName) {
            this.userName = userName;
        }

        @Override
        public void started() {
            progressDialog.setCancelable(false);
            progressDialog.setMessage(getString(R.string.please_wait));
            progressDialog.show();
        }

        @Override
        public void inprogress(int progress, long eta) {
        }

        @Override
        public void finished(Boolean valid, StatusKey status) {
            UiUtils.dismissProgressDialog(GameSelectActivity.this, progressDialog);
            if (Boolean.TRUE.equals(valid)) {
                SecurePreferences preferences = securePreferences();
                preferences.put(SharedPreferenceKeys.adminUserName.toString(), userName);
                preferences.put(SharedPreferenceKeys.showDraftGames.toString(), Boolean.TRUE.toString());
                showGames();
            } else {
                new AlertDialog.Builder(GameSelectActivity.this).setMessage(status == StatusKey.OK
                        ? R.string.password_check : R.string.invalid_response)
                        .setPositiveButton(R.string.ok, null).show();
            }
        }
    }

    /**
     * Requests the page after the last one shown. The page number advances only when the page
     * arrives, so a failed request is asked for again on the next scroll.
     */
    private void loadNextPage() {
        loading = true;
        SearchParamDto pageParams = new SearchParamDto();
        pageParams.setPageNumber(currentPage + 1);
        TreasureHuntAdapterFactory.getAdapter(this).getGames(UiUtils.getLanguage(this),
                new PageTracker(pageParams), pageParams);
    }

    /**
     * Tracker of one page request: shows the spinner while it runs and appends the page.
     */
    private final class PageTracker extends GetAllGamesAsyncTracker {

        private final SearchParamDto pageParams;

        PageTracker(SearchParamDto pageParams) {
            super(GameSelectActivity.this, pageParams, new ProgressDialog(GameSelectActivity.this, R.style.CustomDialog));
            this.pageParams = pageParams;
        }

        @Override
        public void started() {
            // Also runs again when the error dialog's retry re-issues the request.
            loading = true;
            super.started();
        }

        @Override
        public void finished(GamesDto result, StatusKey status) {
            loading = false;
            super.finished(result, status);
        }

        @Override
        public void startGame(GamesDto gamesDto) {
            if (gamesDto != null && gamesDto.getGames() != null) {
                currentPage = pageParams.getPageNumber();
            }
            addGames(gamesDto);
        }
    }
}
