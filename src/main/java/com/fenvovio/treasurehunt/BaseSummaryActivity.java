/*
 * Forwards the activity lifecycle to an AutoPreviewManager created with the activity. Each
 * callback calls super first and then the matching manager method. Subclasses reach the same
 * manager through getAutoPreviewManager.
 */
package com.fenvovio.treasurehunt;

import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import com.fenvovio.treasurehunt.manager.AutoPreviewManager;

public class BaseSummaryActivity extends FragmentActivity {

    private AutoPreviewManager autoPreviewManager = new AutoPreviewManager(this);

    public AutoPreviewManager getAutoPreviewManager() {
        return autoPreviewManager;
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        autoPreviewManager.onCreate();
    }

    @Override
    protected void onPause() {
        super.onPause();
        autoPreviewManager.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        autoPreviewManager.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        autoPreviewManager.onDestoy();
    }
}
