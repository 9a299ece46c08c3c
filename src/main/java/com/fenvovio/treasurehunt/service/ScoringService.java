/*
 * Uploads the user's score data from the local SQLite store as one JSON POST and, on a reply
 * containing the Success marker, flags the sent scores and deletes the profile and transaction
 * rows. While any score request, profile or transaction data is left, it schedules another upload
 * one second later, so uploads repeat until all three lists are empty. Start intents work as
 * timers: startScoresService begins a one-minute chain on the main looper that uploads once the
 * app is no longer running, and runScoreService uploads at once. The static sendScore task lets
 * only one upload run at a time.
 */
package com.fenvovio.treasurehunt.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ParseException;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import com.fenvovio.treasurehunt.R;
import com.fenvovio.treasurehunt.adapter.BaseAdapter;
import com.fenvovio.treasurehunt.constants.IntentKeys;
import com.fenvovio.treasurehunt.constants.ScoreResponseType;
import com.fenvovio.treasurehunt.dataacess.TreasureHuntSqlLiteAccess;
import com.fenvovio.treasurehunt.dto.ScoreRequestDto;
import com.fenvovio.treasurehunt.dto.TransactionDetailsDto;
import com.fenvovio.treasurehunt.dto.UserProfileDto;
import com.fenvovio.treasurehunt.dto.UserScoreDetailsDto;
import com.fenvovio.treasurehunt.utils.UiUtils;
import com.google.gson.Gson;

import java.io.IOException;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class ScoringService extends Service {

    /**
     * One minute in milliseconds: 1 * 60 * 1000 = 60000.
     */
    private static final int TIMER_UPDATE_INTERVAL = 1 * 60 * 1000;
    protected Handler timerTimeout = new Handler(Looper.getMainLooper());
    /**
     * Lets repeated start intents schedule only one timer chain.
     */
    private boolean running = false;
    private TreasureHuntSqlLiteAccess treasureHuntAccess = new TreasureHuntSqlLiteAccess(this);

    public static final int FOREGROUND_SERVICE = 103;
    private static final String SCORES_URL = "Service1.svc/SaveUsersScores";

    /**
     * Each tick either uploads and ends the chain, or reposts itself for another minute.
     */
    private final class ScoreTimer implements Runnable {
        @Override
        public void run() {
            if(!UiUtils.isAppRunning(ScoringService.this) && sendScore.getStatus() != AsyncTask.Status.RUNNING) {//activity not running
                Log.e("stats-timer", "game over");
                stopForeground(true);
                // Clearing this lets a later start intent schedule a new chain.
                running = false;
                sendScore(treasureHuntAccess, ScoringService.this);
            }else {
                timerTimeout.postDelayed(this,TIMER_UPDATE_INTERVAL);
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // A sticky restart delivers a null intent, which starts nothing.
        if (intent != null) {
            boolean startScoreService = intent.getBooleanExtra(IntentKeys.startScoresService.toString(), false);
            boolean runScoreService = intent.getBooleanExtra(IntentKeys.runScoreService.toString(),false);
            // startScoresService wins when both extras are true.
            if(startScoreService) {
                if (!running) {
                    timerTimeout.removeCallbacks(null);
                    timerTimeout.postDelayed(new ScoringService.ScoreTimer(), TIMER_UPDATE_INTERVAL);
                    running = true;
                }
            }else if(runScoreService){
                sendScore(treasureHuntAccess,this);
            }
        }
        return START_STICKY;
    }

    /**
     * Shared by every instance, and starts PENDING so that the first call passes the RUNNING
     * check.
     */
    private static SendScore sendScore = new SendScore();
    private static void sendScore(TreasureHuntSqlLiteAccess treasureHuntAccess, Context context) {
        synchronized (sendScore) {
            // A task executes only once, so a new one is built each time; a call made during a
            // running upload is dropped.
            if (sendScore.getStatus() != AsyncTask.Status.RUNNING) {
                sendScore = new SendScore();
                sendScore.init(treasureHuntAccess,context);
                sendScore.execute();
            }
        }
    }

    public static class SendScore extends AsyncTask<String, String, String> {

        /**
         * Each task starts with an empty string, so an IOException returns "" and onPostExecute
         * then does nothing.
         */
        private String result = "";
        private TreasureHuntSqlLiteAccess treasureHuntAccess;
        private String url;
        private String jsonData;
        /**
         * Kept from doInBackground so onPostExecute flags exactly the records that were sent, not
         * rows added since.
         */
        private UserScoreDetailsDto userScoreDetailsDto;
        private Context context;

        public SendScore() {
        }

        /**
         * Must run before execute, which reads the store, the context and the url.
         */
        public void init(TreasureHuntSqlLiteAccess treasureHuntAccess, Context context){
            this.treasureHuntAccess = treasureHuntAccess;
            this.context = context;
            this.url = context.getResources().getString(R.string.url_production_server) + SCORES_URL;
        }

        @Override
        protected void onPreExecute() {
        }
        @Override
        protected String doInBackground(String... aurl) {

            // Read on the background thread, together with the POST below.
            userScoreDetailsDto = treasureHuntAccess.getUserScoreData();
            this.jsonData = new Gson().toJson(userScoreDetailsDto);
            DefaultHttpClient httpClient = new DefaultHttpClient();
            HttpPost httpPost = new HttpPost(url);
            try {
                httpPost.setEntity(BaseAdapter.getEntity(jsonData));

                HttpResponse httpResponse = httpClient.execute(httpPost);
                result = EntityUtils.toString(httpResponse.getEntity());

            } catch (ParseException e) {
                // An android.net.ParseException is rethrown unchecked, which ends the task with an
                // error instead of returning a result.
                throw new RuntimeException(e);
            } catch (IOException e) {
                // network failure: fall through with the previous result
            }
            return result;
        }

        /**
         * Runs on the main thread after doInBackground, so the store updates below happen there.
         */
        @Override
        protected void onPostExecute(String response) {

            // Uses a substring test, so any body that contains the Success constant's text counts,
            // even one wrapped in JSON.
            if (response != null && response.indexOf(ScoreResponseType.Success.toString()) >= 0) {
                // Flags are set from the sent DTO before the deletions below.
                treasureHuntAccess.setScoreFlags(userScoreDetailsDto);

                treasureHuntAccess.deleteUserProfileRecords();
                treasureHuntAccess.deleteTransactionData();

                List<ScoreRequestDto> scoreRequestDto = treasureHuntAccess.getScoreRequestDto();
                List<UserProfileDto> userProfileDataList = treasureHuntAccess.getUserProfileDataList();
                List<TransactionDetailsDto> transactionData = treasureHuntAccess.getTransactionData();
                // Re-reads all three lists after the deletions; for example, one leftover
                // transaction row schedules another upload.
                if(!(scoreRequestDto.isEmpty() && userProfileDataList.isEmpty() && transactionData.isEmpty())){
                    // Created on the main thread, so the retry runs there 1000 ms later, after
                    // this task has reached FINISHED and sendScore will start a new one.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            sendScore(treasureHuntAccess,context);
                        }
                    }, 1000);
                }
            }
        }
    }
}
