/*
 * Ends a play session by recording its end in the statistics, removing the stored current-activity
 * key and, after 8 seconds or a tap, returning to GameSelectActivity. The timer and the tap both
 * go through finishGame. A tap clears the timer first, and onDestroy clears it if the screen is
 * left earlier.
 */
package com.fenvovio.treasurehunt;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;

import com.fenvovio.treasurehunt.constants.SharedPreferenceKeys;
import com.fenvovio.treasurehunt.dataacess.SharedPreferenceFactory;
import com.fenvovio.treasurehunt.manager.StatisticsManager;

public class ThankYouScreenActivity extends BaseActivity {

    private Handler splashHandler = new Handler();
    private StatisticsManager statisticsManager = new StatisticsManager(this);

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_thankyou_screen);

        // timer to kill this activity and move to start
        splashHandler.postDelayed(new Runnable() {

            @Override
            public void run() {
                finishGame();
            }

        }, 8000);

        statisticsManager.updateStatsPlayEndData(true);

        findViewById(R.id.thankYouEnd).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Clears the timer so finishGame does not run a second time after the tap.
				splashHandler.removeCallbacksAndMessages(null);
                finishGame();
			}
		});

        // commit writes the removal right away, before the player leaves the screen.
        SharedPreferenceFactory.getDefaultSharedPreferences(ThankYouScreenActivity.this).edit()
                .remove(SharedPreferenceKeys.currentActivity.toString())
                .commit();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A screen left before the timer ran starts no game selection later.
        splashHandler.removeCallbacksAndMessages(null);
    }

    private void finishGame() {
        Intent intent = new Intent(ThankYouScreenActivity.this,GameSelectActivity.class);
        // REORDER_TO_FRONT brings an existing GameSelectActivity in the task forward rather than
        // adding a new one.
        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivity(intent);
        finish();
    }

    @Override
    public boolean isRestore() {
        return false;
    }

    @Override
    public void swipeLeft() {}

    @Override
    public void swipeRight() {}

}
