/*
 * Shows a layout with a popup saying the preview is not available on an emulator, passing the
 * activity itself as the popup's click listener; a click moves to the next level.
 */
package com.fenvovio.treasurehunt;

import android.os.Bundle;
import android.view.View;

import com.fenvovio.treasurehunt.dataacess.TreasureHuntSqlLiteAccess;
import com.fenvovio.treasurehunt.ui.DisplayHelpPopUp;

public class PreviewNotAvailableActivity extends BaseActivity implements View.OnClickListener {

    private TreasureHuntSqlLiteAccess sqlLiteAccess;
    private DisplayHelpPopUp displayHelpPopup = new DisplayHelpPopUp();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_game_redownload);
        sqlLiteAccess = new TreasureHuntSqlLiteAccess(this);
        displayHelpPopup.showDialog(getString(R.string.emulator_preview_not_available), this, false, this, sqlLiteAccess.getGameConfiguration());
    }

    @Override
    public void onClick(View view) {
        moveToNextLevel();
    }

    /**
     * Both swipe handlers are empty, so swiping does nothing on this screen.
     */
    @Override
    public void swipeLeft() {

    }

    @Override
    public void swipeRight() {

    }
}
