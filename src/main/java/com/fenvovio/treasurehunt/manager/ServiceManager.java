/*
 * Starts the app's background services for scores, statistics and email. Each method sends an
 * intent to one service with a single boolean extra naming the action. The scoring service and the
 * statistics service each receive start and run requests that differ only in which key is set.
 */
package com.fenvovio.treasurehunt.manager;

import android.content.Context;
import android.content.Intent;

import com.fenvovio.treasurehunt.constants.IntentKeys;
import com.fenvovio.treasurehunt.service.EmailService;
import com.fenvovio.treasurehunt.service.ScoringService;
import com.fenvovio.treasurehunt.service.StatisticsService;

public class ServiceManager {

    private Context context;

    public ServiceManager(Context context) {
        this.context = context;
    }

    public void startScoreServices() {
        Intent i = new Intent(context, ScoringService.class);
        i.putExtra(IntentKeys.startScoresService.toString(), true);
        context.startService(i);
    }

    public void runScoreServices() {
        Intent i = new Intent(context, ScoringService.class);
        i.putExtra(IntentKeys.runScoreService.toString(), true);
        context.startService(i);
    }

    public void sendGameScores(){
        // Has the same effect as calling runScoreServices on this instance, through a new manager
        // built on the same context.
        ServiceManager serviceManager = new ServiceManager(context);
        serviceManager.runScoreServices();
    }

    public void sendGameStatistics() {
        Intent intent = new Intent(this.context , StatisticsService.class);
        intent.putExtra(IntentKeys.runStatsService.toString(), true);
        context.startService(intent);

    }

    public void sendEmail() {
        Intent intent = new Intent(this.context , EmailService.class);
        intent.putExtra(IntentKeys.runEmailService.toString(), true);
        context.startService(intent);
    }

    public void startStatsService() {
        Intent i = new Intent(context, StatisticsService.class);
        i.putExtra(IntentKeys.startStatsService.toString(), true);
        context.startService(i);
    }
}
