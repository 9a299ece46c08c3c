/*
 * Fetches the game list and reports on it to the user. A spinner dialog is shown while the request
 * runs. When it finishes, the games go to the subclass through startGame on success, or a
 * network-error dialog is shown on failure. The retry button calls the adapter's getGames again
 * with this same tracker as the callback, so the new result comes back through finished. The
 * progress dialog field is shared by started, inprogress, finished and the cancel button. The "go
 * offline" choice is offered only when dropdown data is cached in SQLite.
 */
package com.fenvovio.treasurehunt;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;

import com.fenvovio.treasurehunt.adapter.AsyncProgressTracker;
import com.fenvovio.treasurehunt.adapter.ITreasureHuntAdapter;
import com.fenvovio.treasurehunt.adapter.TreasureHuntAdapterFactory;
import com.fenvovio.treasurehunt.constants.StatusKey;
import com.fenvovio.treasurehunt.dataacess.TreasureHuntSqlLiteAccess;
import com.fenvovio.treasurehunt.dto.GamesDto;
import com.fenvovio.treasurehunt.dto.SearchParamDto;
import com.fenvovio.treasurehunt.ui.AlertDialogConfig;
import com.fenvovio.treasurehunt.utils.NetworkUtil;
import com.fenvovio.treasurehunt.utils.UiUtils;

public abstract class GetAllGamesAsyncTracker implements AsyncProgressTracker<GamesDto> {
    
    private Activity context;
    private ProgressDialog progressDialog;
    private ITreasureHuntAdapter treasureHuntAdapter;
    /**
     * Starts as an empty SearchParamDto for the one-argument constructor. Whatever value it holds
     * is what the retry button sends again.
     */
    private SearchParamDto searchParamDto = new SearchParamDto();
    private TreasureHuntSqlLiteAccess sqlLiteAccess;


    public GetAllGamesAsyncTracker(Activity context) {
        this.context = context;
        this.treasureHuntAdapter = TreasureHuntAdapterFactory.getAdapter(context);
        this.progressDialog = new ProgressDialog(context, R.style.CustomDialog);
        this.sqlLiteAccess = new TreasureHuntSqlLiteAccess(context);
    }

    /**
     * The dialog passed in may be null; started and inprogress then skip it.
     */
    public GetAllGamesAsyncTracker(Activity context,SearchParamDto searchParamDto, ProgressDialog progressDialog) {
        this.context = context;
        this.treasureHuntAdapter = TreasureHuntAdapterFactory.getAdapter(context);
        this.searchParamDto = searchParamDto;
        this.progressDialog = progressDialog;
        this.sqlLiteAccess = new TreasureHuntSqlLiteAccess(context);
    }

    public void setProgressDialog(ProgressDialog progressDialog) {
        this.progressDialog = progressDialog;
    }

    @Override
    public void started() {
        // The null check covers a null dialog from the second constructor or from
        // setProgressDialog.
        if (progressDialog != null) {
            progressDialog.setIndeterminate(true);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setCancelable(false);
            progressDialog.setMessage(context.getResources().getString(R.string.loading));
            progressDialog.show();
        }
    }

    @Override
    public void inprogress(int progress, long bytesDownloaded) {
        if (progressDialog != null) {
            progressDialog.setProgress(progress);
        }
    }

    @Override
    public void finished(GamesDto result, StatusKey status) {
        // The dialog is dismissed before branching, so no spinner stays behind the error dialog or
        // the game screen.
        UiUtils.dismissProgressDialog(context, progressDialog);
        switch (status) {
            case OK:
                startGame(result);
                break;
            default:
                // With cached dropdown data the user may continue offline
                boolean isManual = sqlLiteAccess.getDropdowns() != null ? false : true;
                if (!isManual) {
                    // The cached case passes StatusKey.offline instead of the received status. The
                    // go-offline button hands the failed call's result to startGame, and the
                    // reconnect button retries.
                    NetworkUtil.handleNetworkError(context, new AlertDialogConfig(new GoOfflineHandler(result), new RetryHandler(), R.string.go_offline, R.string.reconnect), StatusKey.offline);
                } else {
                    // With no cache the only choices are retry and cancel, and the real failure
                    // status is reported.
                    NetworkUtil.handleNetworkError(context, new AlertDialogConfig(new RetryHandler(), new CancelHandler()), status);
                }
                break;
        }
    }

    private final class RetryHandler implements DialogInterface.OnClickListener {

        @Override
        public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
            treasureHuntAdapter.getGames(UiUtils.getLanguage(context), GetAllGamesAsyncTracker.this, searchParamDto);
        }
    }

    private final class CancelHandler implements DialogInterface.OnClickListener {

        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Cancel only dismisses the progress dialog. No game starts and no request is sent.
            UiUtils.dismissProgressDialog(context, progressDialog);
        }
    }

    private final class GoOfflineHandler implements DialogInterface.OnClickListener {

        /**
         * Holds the result from the failed call so the go-offline button can still pass it to
         * startGame.
         */
        private final GamesDto games;

        private GoOfflineHandler(GamesDto games) {
            this.games = games;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            startGame(games);
        }
    }

    /**
     * Called with the result both on success and when the user chooses to go offline.
     */
    public abstract void startGame(GamesDto games);

    public ProgressDialog getProgressDialog() {
        return progressDialog;
    }
}
