package com.fenvovio.treasurehunt;

import android.app.Application;

import com.fenvovio.treasurehunt.exception.ReportHandler;

/**
 * The app's process. It installs the crash report handler before any screen starts, so a crash
 * on any screen, however the app was entered, is reported.
 */
public class TreasureHuntApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        ReportHandler.install(this);
    }
}
