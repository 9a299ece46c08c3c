/*
 * Uploads locally stored game statistics to the production server and folds the server's reply
 * back into local storage. onStartCommand either starts a once-a-minute timer on the main looper
 * or asks for an upload right away. Uploads run in the shared static SendGameStatistics task,
 * which posts every stored row as JSON, records ids for games the reply marks as not ended, and
 * deletes ended rows that were sent. StatisticsTimer keeps rescheduling itself until the app no
 * longer runs and no upload is in flight, then stops and sends one last time.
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
import com.fenvovio.treasurehunt.dataacess.TreasureHuntSqlLiteAccess;
import com.fenvovio.treasurehunt.dto.GameStatisticsDto;
import com.fenvovio.treasurehunt.manager.StatisticsManager;
import com.fenvovio.treasurehunt.utils.StringUtils;
import com.fenvovio.treasurehunt.utils.UiUtils;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class StatisticsService extends Service {
    private static final String STATISTICS_URL = "Service1.svc/SaveAccountGameStatistics";
    private static final int TIMER_UPDATE_INTERVAL = 60 * 1000;//60 sec
    private static SendGameStatistics sendGameStatistics = new SendGameStatistics();
    public final static int FOREGROUND_SERVICE = 103;
    protected Handler timerTimeout = new Handler(Looper.getMainLooper());
    /**
     * Set when a timer chain is posted and cleared when StatisticsTimer stops, so repeated start
     * intents do not post a second chain.
     */
    private boolean running = false;
    private TreasureHuntSqlLiteAccess treasureHuntAccess;

    public StatisticsService() {
        treasureHuntAccess = new TreasureHuntSqlLiteAccess(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            boolean start = intent.getBooleanExtra(IntentKeys.startStatsService.toString(), false);
            boolean run = intent.getBooleanExtra(IntentKeys.runStatsService.toString(), false);
            // The start extra is checked first: an intent with both extras true only starts the
            // timer and does not upload.
            if (start) {
                if (!running) {
                    timerTimeout.removeCallbacks(null);
                    timerTimeout.postDelayed(new StatisticsTimer(), TIMER_UPDATE_INTERVAL);
                    running = true;
                }
            } else if (run) {
                sendGameStatistics(treasureHuntAccess, this);
            }
        }
        return START_STICKY;//run in the background, use start/finish routines
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * An AsyncTask instance can execute only once, so a fresh task replaces the old one each time.
     * The new task starts only when the current one is not RUNNING, so at most one upload runs at
     * a time and a request made during an upload is dropped.
     */
    private static void sendGameStatistics(TreasureHuntSqlLiteAccess sqlLiteAccess, Context context) {
        synchronized (sendGameStatistics) {
            if (sendGameStatistics.getStatus() != AsyncTask.Status.RUNNING) {
                sendGameStatistics = new SendGameStatistics();
                sendGameStatistics.init(sqlLiteAccess, context);
                sendGameStatistics.execute();
            }
        }
    }

    public static class SendGameStatistics extends AsyncTask<String, String, String> {
        private TreasureHuntSqlLiteAccess treasureHuntAccess;
        private StatisticsManager statisticsManager;
        private List<GameStatisticsDto> dbStatsDto;
        private String jsonData;
        /**
         * Starts empty, so a first upload that fails with an IOException returns "" and
         * onPostExecute does nothing with it.
         */
        private String result = "";
        private String url;
        private Context context;

        public void init(TreasureHuntSqlLiteAccess treasureHuntAccess, Context context) {
            this.treasureHuntAccess = treasureHuntAccess;
            this.statisticsManager = new StatisticsManager(context);
            // The endpoint path is appended to the server base URL taken from resources.
            this.url = context.getResources().getString(R.string.url_production_server) + STATISTICS_URL;
            this.context = context;
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected String doInBackground(String... params) {
            // The snapshot is kept in dbStatsDto so that onPostExecute deletes only rows that were
            // actually sent.
            dbStatsDto = treasureHuntAccess.getGameStatisticsDataList();
            Gson gson = new Gson();
            jsonData = gson.toJson(dbStatsDto);

            DefaultHttpClient httpclient = new DefaultHttpClient();
            HttpPost httppost = new HttpPost(url);
            try {
                HttpEntity entity = BaseAdapter.getEntity(jsonData);
                httppost.setEntity(entity);
                HttpResponse httpResponse = httpclient.execute(httppost);
                return result = EntityUtils.toString(httpResponse.getEntity());
            } catch (ParseException e) {
                throw new RuntimeException(e);
            } catch (IOException e) {
                // keep the previous result on network failure
            }
            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            if (!StringUtils.isEmpty(result)) {
                Gson gson = new Gson();
                try {
                    List<GameStatisticsDto> totalStats = gson.fromJson(result,
                            new TypeToken<ArrayList<GameStatisticsDto>>() {
                            }.getType());
                    // Reply entries for games not yet ended (flag 0) only get their stored
                    // statistics id updated, so later uploads can refer to them.
                    for (GameStatisticsDto statisticsDto : totalStats) {
                        if (statisticsDto.getHasGameEnded() == 0) {
                            statisticsManager.updateStatisticsId(statisticsDto);
                        }
                    }
                    // Ended games (flag 1) from the sent snapshot are removed locally, since the
                    // server now holds them.
                    for (GameStatisticsDto statisticsDto : dbStatsDto) {
                        if (statisticsDto.getHasGameEnded() == 1) {
                            treasureHuntAccess.clearStatisticsData(statisticsDto);
                        }
                    }

                    //check if needs to update again
                    List<GameStatisticsDto> statsStatus = treasureHuntAccess.getGameStatisticsDataList();

                    // Rows stored while the upload ran are not in the snapshot; if any of them is
                    // an ended game, another upload is scheduled one second later, and break keeps
                    // it to one scheduled send.
                    for (GameStatisticsDto statisticsDto : statsStatus) {
                        if (statisticsDto.getHasGameEnded() == 1) {
                            // onPostExecute runs on the main thread, so this Handler posts to the
                            // main looper.
                            Handler handle = new Handler();//try sending data after 1 second
                            handle.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    sendGameStatistics(treasureHuntAccess, context);
                                }
                            }, 1000);
                            break;
                        }
                    }
                } catch (JsonSyntaxException e) {
                    // Not a statistics reply (e.g. an error page): the rows stay for the next send.
                    Log.e("stats-upload", "json syntax exception " + result);
                }
            }
        }
    }

    private final class StatisticsTimer implements Runnable {
        @Override
        public void run() {
            // Both conditions must hold to stop: if the app is still running or an upload is in
            // progress, the check repeats in another 60 seconds.
            if (!UiUtils.isAppRunning(StatisticsService.this) && sendGameStatistics.getStatus() != AsyncTask.Status.RUNNING) {
                Log.e("stats-timer", "game over");
                stopForeground(true);
                running = false;
                // One last upload sends whatever was recorded before the timer stopped.
                sendGameStatistics(treasureHuntAccess, StatisticsService.this);
            } else {
                timerTimeout.postDelayed(this, TIMER_UPDATE_INTERVAL);
            }
        }
    }
}
