/*
 * Builds a plain-text crash report and hands it to a mail app. createIntent packs the throwable
 * and a screenshot string into an intent that starts this activity in a new task. onCreate then
 * writes package and device details, game and screen details read from the local database, and the
 * exception message and stack trace. It opens a chooser for a send intent addressed to
 * ReportHandler's address, and finishes right away.
 */
package com.fenvovio.treasurehunt;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import com.fenvovio.treasurehunt.dataacess.TreasureHuntSqlLiteAccess;
import com.fenvovio.treasurehunt.dto.GameConfigDto;
import com.fenvovio.treasurehunt.dto.ScreenConfigDto;
import com.fenvovio.treasurehunt.exception.ReportHandler;
import com.fenvovio.treasurehunt.utils.JsonUtils;
import com.fenvovio.treasurehunt.utils.UiUtils;

import java.io.PrintWriter;
import java.io.StringWriter;

public class CrashReportActivity extends FragmentActivity {

	private static final String EXTRA_THROWABLE = "extraThrowable";
	private static final String EXTRA_SCREENSHOT = "extraScreenshot";

	public static Intent createIntent(Context context, Throwable exception, String screenshotBase64) {
		// The application context has no task of its own, so FLAG_ACTIVITY_NEW_TASK is needed to
		// start an activity from it.
		Intent intent = new Intent(context.getApplicationContext(), CrashReportActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).putExtra(EXTRA_THROWABLE, exception).putExtra(EXTRA_SCREENSHOT,
				screenshotBase64);
		return intent;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The throwable travels as a Serializable extra and is null if none was passed, which the
		// checks below allow for.
		Throwable exception = (Throwable) getIntent().getSerializableExtra(EXTRA_THROWABLE);

		StringWriter writer = new StringWriter();
		PrintWriter printWriter = new PrintWriter(writer);

		printWriter.println("CRASH REPORT\n");

		TreasureHuntSqlLiteAccess treasureHuntSqlLiteAccess = null;
		try {
			PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			printWriter.println("Application:");
			printWriter.printf("Package: %s\n" + "Version Name:%s\n" + "Version Code: %d\n" + "Device Name: %s\n"
							+ "Device Model: %s\n" + "Device Version: %s\n\n", packageInfo.packageName, packageInfo.versionName,
					packageInfo.versionCode, Build.MANUFACTURER, Build.MODEL, Build.VERSION.RELEASE);

			// The database access is created only after the package details print; if the package
			// lookup fails it stays null and the game section below is skipped.
			treasureHuntSqlLiteAccess = new TreasureHuntSqlLiteAccess(this);
		} catch (PackageManager.NameNotFoundException e) {
			// Without package details the game details are skipped too.
		}

		if (treasureHuntSqlLiteAccess != null) {
			// Any failure here drops the rest of this block: if the Play services package is not
			// installed its lookup throws, and neither the game line nor the record count is
			// printed.
			try {
				/* Fetching game information and screen information. */
				GameConfigDto gameCfg = treasureHuntSqlLiteAccess.getGameConfiguration();
				ScreenConfigDto screenDto = treasureHuntSqlLiteAccess.getCurrentScreenConfig();
				if(gameCfg != null && screenDto != null) {
					String playStoreServicesVersion = getPackageManager().getPackageInfo("com.google.android.gms", 0).versionName;
					printWriter.printf("Game Name: %s\n" + "Game Version:%s\n" + "Play Services Version: %s\n" + "Screen Name:%s\n" + "Screen Data %s\n\n",
							gameCfg.getGameName(), gameCfg.getGameVersion(), playStoreServicesVersion, screenDto.getPageName(), JsonUtils.toJsonString(screenDto));
				}

				printWriter.printf("%s \n\n", treasureHuntSqlLiteAccess.getCountOfRecords());
			} catch (Throwable e) {
				// The report is still sent without the game details.
			}
		}

		// The Reason line is written only for a non-empty message, while the stack trace is
		// printed whenever an exception exists.
		if (exception != null && exception.getMessage() != null && exception.getMessage().length() != 0) {
			printWriter.printf("Reason: %s\n", exception.getMessage());
		}
		if (exception != null) {
			exception.printStackTrace(printWriter);
		}

		UiUtils.setGlobalFinish(this);

		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_EMAIL, new String[] { ReportHandler.getEmailAddress() });
		intent.putExtra(Intent.EXTRA_SUBJECT, "Encrypted Crash Report");
		intent.putExtra(Intent.EXTRA_TEXT, writer.toString());

		startActivity(Intent.createChooser(intent, getResources().getString(R.string.crash_report_choose_client)));

		// This activity closes at once; the chooser and the mail app carry on by themselves.
		finish();
	}

}
