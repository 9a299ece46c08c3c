/*
 * Keeps a SignalR connection to the ChatHub hub for auto preview. It joins with the admin user
 * name and turns each incoming message into a game download run by a worker thread. The receiver
 * and the worker share a blocking queue that holds only the newest message. The worker sets the
 * app language, prepares the game config and starts initialiseGameData; an AsyncTracker writes
 * download status, progress and level id to shared preferences and broadcasts each change. A start
 * intent with startAutoPreview true goes foreground and starts the connection, the worker and a
 * 10-second timer that retries dropped connections. Any other non-null intent runs cleanUp.
 */
package com.fenvovio.treasurehunt.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.fenvovio.treasurehunt.R;
import com.fenvovio.treasurehunt.adapter.AsyncProgressTracker;
import com.fenvovio.treasurehunt.adapter.ITreasureHuntAdapter;
import com.fenvovio.treasurehunt.adapter.TreasureHuntAdapterFactory;
import com.fenvovio.treasurehunt.constants.IntentKeys;
import com.fenvovio.treasurehunt.constants.SharedPreferenceKeys;
import com.fenvovio.treasurehunt.constants.StatusKey;
import com.fenvovio.treasurehunt.dataacess.SharedPreferenceFactory;
import com.fenvovio.treasurehunt.dto.AutoPreviewMessageDto;
import com.fenvovio.treasurehunt.dto.GameConfigDto;
import com.fenvovio.treasurehunt.utils.SecurePreferences;
import com.fenvovio.treasurehunt.utils.StringUtils;
import com.fenvovio.treasurehunt.utils.UiUtils;
import com.google.gson.Gson;
import com.google.gson.JsonElement;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.LinkedBlockingQueue;

import microsoft.aspnet.signalr.client.MessageReceivedHandler;
import microsoft.aspnet.signalr.client.SignalRFuture;
import microsoft.aspnet.signalr.client.hubs.HubConnection;
import microsoft.aspnet.signalr.client.hubs.HubProxy;

public class SignalRNotifyService extends Service {

    /**
     * Timer period: 10 * 1000 = 10000 ms.
     */
    private static final int TIMER_UPDATE_INTERVAL = 10 * 1000;
    /**
     * One id for both the lost and the reconnect notice, so each notice replaces the one before.
     */
    private static final int NETWORK_LOST_NOTIFICATION_ID = 10001;
    private static final String CONNECTION_HUB_NAME = "ChatHub";
    public static final int FOREGROUND_SERVICE = 101;

    protected Handler timerTimeout = new Handler(Looper.getMainLooper());
    /**
     * Stops a second start intent from opening another connection and worker while one is active.
     */
    private boolean running = false;
    /**
     * The receiver clears it before each put, so the worker takes only the newest message that is
     * still waiting.
     */
    private BlockingQueue<AutoPreviewMessageDto> queue = new LinkedBlockingQueue<>();
    /**
     * Set by a failed handshake or the closed callback, and read by the timer to decide whether to
     * reconnect.
     */
    private boolean connectionLost = false;
    private HubConnection connection;
    /**
     * Kept so that cleanUp can interrupt the worker.
     */
    private Thread gameDownloadThread;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            boolean startAutoPreview = intent.getBooleanExtra(IntentKeys.startAutoPreview.toString(), false);
            Log.e("SignalRNotifyService", "onStartCommand recieved" + startAutoPreview);
            if (startAutoPreview) {
                if (!running) {
                    // Ends the connection and worker that a start before the app was gone left.
                    cleanUp();
                    Notification notification = new NotificationCompat.Builder(this).setContentTitle(getString(R.string.autopreviewTitle))
                            .setContentText(getString(R.string.autopreviewContentText))
                            .setSmallIcon(R.drawable.notification_icon)
                            .build();
                    // Goes foreground under id 101 with the auto preview notification.
                    startForeground(FOREGROUND_SERVICE, notification);
                    // The first tick comes 10 s after the start.
                    timerTimeout.postDelayed(new SignalRTimer(), TIMER_UPDATE_INTERVAL);
                    // Returns at once; the handshake runs on its own thread.
                    connectAndFetchDataFromServer();
                    running = true;
                    gameDownloadThread = new Thread(new GameDownloadHandler(queue));
                    gameDownloadThread.start();
                }
            } else {
                // Any intent without the flag tears everything down, including the worker and the
                // connection.
                cleanUp();
            }
        }
        // A sticky restart brings a null intent, which neither starts nor cleans up.
        return START_STICKY;
    }

    private final class SignalRTimer implements Runnable {

        @Override
        public void run() {
            if (!UiUtils.isAppRunning(SignalRNotifyService.this)) {
                Log.e("signalr-timer", "game over");
                stopForeground(true);
                // Clears running so a later start intent can set up again.
                running = false;
            } else {
                Log.e("signalr-timer", "timer is active");
                // The closed callback or a failed start sets this flag. The reconnect clears it, so
                // each drop gets a retry on the next 10 s tick.
                if (connectionLost) {
                    Log.e("signalr-timer", "retry lost connection");
                    connectAndFetchDataFromServer();
                }
                timerTimeout.postDelayed(this, TIMER_UPDATE_INTERVAL);
            }
        }
    }

    /**
     * Can run more than once: stopConnection checks for null, and interrupting a finished thread
     * has no effect.
     */
    public void cleanUp() {
        // A null token removes every pending tick, which ends the timer chain.
        timerTimeout.removeCallbacksAndMessages(null);
        stopForeground(true);
        connectionLost = false;
        running = false;
        stopConnection();
        // Ends the worker's wait on the queue.
        if (gameDownloadThread != null) {
            gameDownloadThread.interrupt();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Closes the connection and stops the worker when the system destroys the service.
        cleanUp();
    }

    /**
     * Runs the blocking handshake off the caller's thread; the timer calls this from the main
     * thread.
     */
    public void connectAndFetchDataFromServer() {
        Thread th = new Thread(new Runnable() {
            @Override
            public void run() {
                // Cleared before the handshake, so ticks that come during a slow start do not
                // launch another attempt.
                connectionLost = false;
                String serverUrl = getResources().getString(R.string.url_production_server_emulator);
                connection = new HubConnection(serverUrl);
                HubProxy hub = connection.createHubProxy(CONNECTION_HUB_NAME);
                SignalRFuture<Void> future = connection.start();

                try {
                    // Blocks this background thread until the handshake ends. A failure is
                    // logged and counts as a lost connection, so the timer retries it; setup
                    // continues.
                    future.get();
                } catch (InterruptedException e) {
                } catch (ExecutionException e) {
                    Log.e("DEBUG", "Exception occured: " + e.getMessage());
                    connectionLost = true;
                }

                connection.closed(new Runnable() {
                    @Override
                    public void run() {
                        // With auto preview turned off, a closed connection is neither announced
                        // nor retried.
                        if (isAutoPreviewEnabled()) {
                            createNotification(getString(R.string.autopreviewNetworkConnectionlost));
                            connectionLost = true;
                        }
                    }
                });

                // The user name read from securepref.xml is the argument of the hub's Join call.
                String userName = new SecurePreferences(SignalRNotifyService.this, "securepref.xml", SecurePreferences.installSecret(SignalRNotifyService.this), false)
                        .getString(SharedPreferenceKeys.adminUserName.toString());
                // The result of the Join call is not awaited.
                hub.invoke("Join", userName);

                // Registered last, after Join has been sent.
                connection.received(new MessageReceiver());
            }
        });
        th.start();
    }

    public void stopConnection() {
        // Setting the field to null makes a later call do nothing.
        if (connection != null) {
            connection.stop();
            connection = null;
        }
    }

    private void createNotification(String message) {
        Notification notification = new NotificationCompat.Builder(getApplicationContext())
                .setContentTitle(getString(R.string.autopreviewTitle))
                .setContentText(message)
                .setSmallIcon(R.drawable.notification_icon)
                .build();
        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        notificationManager.notify(NETWORK_LOST_NOTIFICATION_ID, notification);
    }

    /**
     * The value is stored as a string; only text that Boolean.valueOf reads as true (true in any
     * letter case) enables it, and a missing value gives false.
     */
    public boolean isAutoPreviewEnabled() {
        SecurePreferences preferences = new SecurePreferences(this, "securepref.xml", SecurePreferences.installSecret(this), false);
        String value = preferences.getString(SharedPreferenceKeys.enableAutoPreview.toString());
        return (value != null && Boolean.valueOf(value));
    }

    /**
     * A message without an "A" member produces the reconnect notice instead of a download.
     */
    private final class MessageReceiver implements MessageReceivedHandler {
        @Override
        public void onMessageReceived(JsonElement json) {
            try {
                AutoPreviewMessageDto message = getAutoPreviewMessageDto(json);
                if (message != null) {
                    // Drops any waiting, not yet started message, so only the newest preview is
                    // downloaded.
                    queue.clear();
                    // The queue has no bound, so put does not block here.
                    queue.put(message);
                } else {
                    createNotification(getString(R.string.autopreviewNetworkReconnect));
                }
            } catch (InterruptedException e) {
            }
        }
    }

    /**
     * Takes the "A" member, cuts two characters from each end of its JSON text and unescapes the
     * rest before Gson parses it; for example ["{\"x\":1}"] becomes {\"x\":1} and then {"x":1}.
     */
    private static AutoPreviewMessageDto getAutoPreviewMessageDto(JsonElement json) {
        Log.e("msg", "json recieved" + json.toString());
        JsonElement autoPreview = json.getAsJsonObject().get("A");
        AutoPreviewMessageDto message = null;
        if (autoPreview != null) {
            String data = StringUtils.unescapeJavaString(autoPreview.toString().substring(2, autoPreview.toString().length() - 2));
            message = new Gson().fromJson(data, AutoPreviewMessageDto.class);
        }
        return message;
    }

    /**
     * Worker loop: takes one message at a time and starts its game download.
     */
    class GameDownloadHandler implements Runnable {

        private final BlockingQueue<AutoPreviewMessageDto> sharedQueue;
        private ITreasureHuntAdapter treasureHuntAdapter;
        private Context context;

        public GameDownloadHandler(BlockingQueue<AutoPreviewMessageDto> sharedQueue) {
            this.sharedQueue = sharedQueue;
            this.context = getApplicationContext();
            this.treasureHuntAdapter = TreasureHuntAdapterFactory.getAdapter(getApplicationContext());
        }

        @Override
        public void run() {
            try {
                AutoPreviewMessageDto autoPreviewDto;
                // take never returns null, so the loop ends only when cleanUp interrupts the
                // worker.
                while ((autoPreviewDto = sharedQueue.take()) != null) {
                    String language = autoPreviewDto.getLanguage();
                    // The language is set before the download, which uses it below.
                    UiUtils.setLanguage(this.context, language);
                    // A new tracker per message ties progress and the final level id to this
                    // message.
                    AsyncTracker tracker = new AsyncTracker(context, autoPreviewDto);
                    GameConfigDto configDto = autoPreviewDto.getGameInfo();
                    // The id string becomes the numeric game id, for example "42" gives 42; a
                    // non-numeric id throws NumberFormatException and ends the worker.
                    configDto.setGameId(Integer.parseInt(configDto.getId()));
                    // The id is then replaced by the language-specific value from getUniqueId.
                    configDto.setId(configDto.getUniqueId(language));
                    Log.e("time-duration", configDto.getTimeDuration() + " " + configDto.getGameId() + " " + configDto.getId() + configDto.getLastAccessedDate());
                    treasureHuntAdapter.initialiseGameData(language, configDto, tracker);
                }
                sharedQueue.clear();
            } catch (InterruptedException ex) {
                // Discards messages left in the queue once the worker stops.
                sharedQueue.clear();
            }
        }
    }

    /**
     * Mirrors one download's progress into the default shared preferences and broadcasts each
     * change.
     */
    private final class AsyncTracker implements AsyncProgressTracker<GameConfigDto> {
        private AutoPreviewMessageDto autoPreviewDto;
        private SharedPreferences sharedPreferences;

        private AsyncTracker(Context context, AutoPreviewMessageDto autoPreviewDto) {
            this.autoPreviewDto = autoPreviewDto;
            sharedPreferences = SharedPreferenceFactory.getDefaultSharedPreferences(context.getApplicationContext());
        }

        @Override
        public void started() {
            // commit writes to disk before the broadcast, so a receiver that reads the preferences
            // sees the new value.
            sharedPreferences.edit().putBoolean(SharedPreferenceKeys.downloadStatus.toString(), true).commit();
            // -1 marks levelId and progress as unused in this broadcast.
            broadCastMessage(SharedPreferenceKeys.downloadStatus.toString(), -1, -1);
        }

        @Override
        public void inprogress(int progress, long value) {
            sharedPreferences.edit().putInt(SharedPreferenceKeys.progressStatus.toString(), progress).commit();
            // Only the progress extra carries data here; levelId is -1.
            broadCastMessage(SharedPreferenceKeys.progressStatus.toString(), -1, progress);
        }

        @Override
        public void finished(GameConfigDto entity, StatusKey errorCode) {

            switch (errorCode) {
                case OK:
                    // The level is published only when no newer message is waiting, so a download
                    // overtaken by a queued message ends without announcing its level.
                    if (queue.isEmpty()) {
                        // Cleared while the download still shows, so that the same level again is a change.
                        sharedPreferences.edit().remove(SharedPreferenceKeys.levelId.toString()).commit();
                        sharedPreferences.edit().putBoolean(SharedPreferenceKeys.downloadStatus.toString(), false).commit();
                        sharedPreferences.edit().putInt(SharedPreferenceKeys.levelId.toString(), autoPreviewDto.getLevelId()).commit();
                        broadCastMessage(SharedPreferenceKeys.levelId.toString(), autoPreviewDto.getLevelId(), -1);
                    }
                    break;
                default:
                    break;
            }
            // Runs for every outcome, so downloadStatus is false after any finish, including
            // errors.
            sharedPreferences.edit().putBoolean(SharedPreferenceKeys.downloadStatus.toString(), false).commit();
        }
    }

    /**
     * Sends on the preview_message_receiver action with three extras; unused numeric extras are
     * -1.
     */
    private void broadCastMessage(String key, int levelId, int progress) {
        Intent intent = new Intent("preview_message_receiver");
        intent.putExtra("key", key);
        intent.putExtra("levelId", levelId);
        intent.putExtra("progress", progress);
        sendBroadcast(intent);
    }
}
