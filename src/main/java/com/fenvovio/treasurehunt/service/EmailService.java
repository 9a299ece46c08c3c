/*
 * Uploads email records kept in the local SQLite store as JSON POSTs, deletes each record the
 * server answers with status ok, and posts a notification once a run empties the store. A start
 * intent with startEmailService begins a one-minute timer chain on the main looper; the chain
 * sends once UiUtils.isAppRunning reports false and no send is running. A start intent with
 * runEmailService sends at once. The static sendMail task is shared by every instance, and
 * sendEmail replaces it only when it is not running, so at most one upload runs at a time.
 */
package com.fenvovio.treasurehunt.service;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.fenvovio.treasurehunt.R;
import com.fenvovio.treasurehunt.adapter.BaseAdapter;
import com.fenvovio.treasurehunt.constants.IntentKeys;
import com.fenvovio.treasurehunt.dataacess.TreasureHuntSqlLiteAccess;
import com.fenvovio.treasurehunt.dto.EmailDto;
import com.fenvovio.treasurehunt.dto.MailResponseDto;
import com.fenvovio.treasurehunt.utils.UiUtils;
import com.google.gson.Gson;

import java.util.List;
import java.util.Locale;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class EmailService extends Service {

    /**
     * One minute in milliseconds: 1 * 60 * 1000 = 60000.
     */
    private final static int TIMER_UPDATE_INTERVAL = 1 * 60 * 1000;
    /**
     * Appended to the url_production_server string resource to form the POST target.
     */
    private static final String EMAIL_SERVER_URL = "Service1.svc/SendMail";
    /**
     * Bound to the main looper, so every timer tick runs on the UI thread.
     */
    protected Handler timerTimeout = new Handler(Looper.getMainLooper());
    /**
     * Lets repeated start intents schedule only one timer chain.
     */
    private boolean running = false;
    private TreasureHuntSqlLiteAccess treasureHuntAccess = new TreasureHuntSqlLiteAccess(this);

    /**
     * Each tick either sends and ends the chain, with no repost, or reposts itself for another
     * minute.
     */
    private final class EmailTimer implements Runnable {

        @Override
        public void run() {
            // The static task's status is read here, so a send started by runEmailService also
            // delays the timer's send.
            if(!UiUtils.isAppRunning(EmailService.this) && sendMail.getStatus() != AsyncTask.Status.RUNNING) {
                Log.e("stats-timer", "game over");
                stopForeground(true);
                // Clearing this lets a later start intent schedule a new chain.
                running = false;
                sendEmail(treasureHuntAccess, EmailService.this);
            }else {
                timerTimeout.postDelayed(this,TIMER_UPDATE_INTERVAL);
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // A sticky restart delivers a null intent, which starts nothing.
        if (intent != null) {
            boolean startEmailService = intent.getBooleanExtra(IntentKeys.startEmailService.toString(), false);
            boolean runEmailService = intent.getBooleanExtra(IntentKeys.runEmailService.toString(),false);
            // startEmailService wins when both extras are true.
            if(startEmailService) {
                if (!running) {
                    timerTimeout.removeCallbacks(null);
                    timerTimeout.postDelayed(new EmailTimer(), TIMER_UPDATE_INTERVAL);
                    running = true;
                }
            }else if(runEmailService){
                sendEmail(treasureHuntAccess,this);
            }
        }
        // Asks the system to recreate the service after it is killed.
        return START_STICKY;
    }

    /**
     * Starts as a task that has never run (status PENDING), so the first sendEmail call passes the
     * RUNNING check.
     */
    private static SendMail sendMail = new SendMail();
    private static void sendEmail(TreasureHuntSqlLiteAccess treasureHuntAccess, Context context) {
        synchronized (sendMail) {
            // An AsyncTask can execute only once, so a fresh task replaces the old one; a call
            // made while one is running is dropped, not queued.
            if (sendMail.getStatus() != AsyncTask.Status.RUNNING) {
                sendMail = new SendMail();
                sendMail.init(treasureHuntAccess,context);
                sendMail.execute();
            }
        }
    }

    /**
     * Posts each stored email and deletes the rows the server accepts.
     */
    public static class SendMail extends AsyncTask<String, String, String> {

        private String url;
        private Gson gson = new Gson();
        /**
         * One HTTP client serves every POST in a run.
         */
        private DefaultHttpClient httpClient = new DefaultHttpClient();

        private TreasureHuntSqlLiteAccess treasureHuntAccess;
        private Context context;
        public SendMail() {
        }

        /**
         * Must be called before execute, because doInBackground reads the access object, the
         * context and the url set here.
         */
        public void init(TreasureHuntSqlLiteAccess treasureHuntAccess, Context context){
            this.treasureHuntAccess = treasureHuntAccess;
            this.context = context;
            this.url = context.getResources().getString(R.string.url_production_server) + EMAIL_SERVER_URL;
        }

        @Override
        protected void onPreExecute() {
        }
        @Override
        protected String doInBackground(String... aurl) {

            List<EmailDto> emailData = treasureHuntAccess.getEmailData();
            for (EmailDto emailDto: emailData) {
                String jsonData = gson.toJson(emailDto);
                HttpPost httpPost = new HttpPost(url);
                // Any failure, such as a network error, bad JSON or a null status, is logged and
                // the row stays for a later run.
                try {
                    httpPost.setEntity(BaseAdapter.getEntity(jsonData));
                    HttpResponse httpResponse = httpClient.execute(httpPost);
                    String response = EntityUtils.toString(httpResponse.getEntity());
                    if(response!=null) {
                        // The whole body is lowercased before parsing, so Gson sees lowercase keys
                        // and values; for example {"Status":"OK"} becomes {"status":"ok"}.
                        MailResponseDto responseDto = gson.fromJson(response.toLowerCase(Locale.getDefault()), MailResponseDto.class);
                        if("ok".equalsIgnoreCase(responseDto.getStatus())){
                            treasureHuntAccess.deleteEmailData(emailDto.getId());
                        }
                    }
                } catch (Exception ex) {
                    Log.e(SendMail.class.getSimpleName(), "Unable to send mail");
                }
            }

            // Notifies only when this run found rows and a fresh read finds none left; for
            // example, 3 found and all 3 deleted shows the notice, but 1 failure among them shows
            // nothing.
            if(emailData.size() > 0 && treasureHuntAccess.getEmailData().size() == 0){
                String channelId = "default";
                // The channel must exist before a notification is posted on it from API 26 on.
                initChannels(context);
                NotificationCompat.Builder notBuilder = new NotificationCompat.Builder(context, channelId);
                notBuilder.setSmallIcon(R.drawable.ic_launcher);
                notBuilder.setContentTitle(context.getResources().getString(R.string.emailNotification_title));
                notBuilder.setContentText(context.getResources().getString(R.string.emailSentMessage));
                notBuilder.setAutoCancel(true);

                NotificationManager mNotificationManager =
                        (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                // The fixed id 1 makes a later notice replace an earlier one.
                mNotificationManager.notify(1, notBuilder.build());
            }
            return "";
        }

        /**
         * NotificationChannel exists only from API 26 (O); on older versions the builder's channel
         * id is ignored.
         */
        private void initChannels(Context context) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                return;
            }
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            String channelId = "default";
            String channelName = "Email";
            NotificationChannel channel = new NotificationChannel(channelId,
                    channelName, NotificationManager.IMPORTANCE_DEFAULT);
            channel.setDescription(channelName);

            // Creating a channel that already exists does not make a second channel, so this can
            // run on every notice.
            notificationManager.createNotificationChannel(channel);
        }

        @Override
        protected void onPostExecute(String unused) {
        }
    }

}
