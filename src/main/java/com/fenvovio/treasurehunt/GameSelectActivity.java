package com.fenvovio.treasurehunt;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;

import com.fenvovio.treasurehunt.adapter.TreasureHuntAdapterFactory;
import com.fenvovio.treasurehunt.constants.IntentKeys;
import com.fenvovio.treasurehunt.constants.StatusKey;
import com.fenvovio.treasurehunt.dto.GameDto;
import com.fenvovio.treasurehunt.dataacess.TreasureHuntSqlLiteAccess;
import com.fenvovio.treasurehunt.dto.GamesDto;
import com.fenvovio.treasurehunt.dto.SearchParamDto;
import com.fenvovio.treasurehunt.ui.adapter.GameSelectAdapter;
import com.fenvovio.treasurehunt.utils.UiUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * The game list. It shows the games of the GamesDto extra IntentKeys.gameList (null when the splash
 * screen went offline: the list then stays empty), loads the next page when the list is scrolled
 * to its end while fewer than totalNoOfGames games are shown, and opens GamesCategoryDetailsActivity
 * with extra IntentKeys.gameSelect for a tapped game.
 */
public class GameSelectActivity extends Activity {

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
                if (atEnd && !loading && games.size() < totalNoOfGames) {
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
            games.addAll(gamesDto.getGames());
            if (gamesDto.getDropdowns() != null) {
                new TreasureHuntSqlLiteAccess(this).insertDropdowns(gamesDto.getDropdowns());
            }
        }
        gameSelectAdapter.updateList(games);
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
