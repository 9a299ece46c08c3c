/*
 * Forwards the user straight to a code scanner based on the current screen's provider. Digimarc
 * capture opens only when the provider equals the Digimarc enum name and the digi_marc_enabled
 * string resource is "true"; any other case opens the QR code capture. Either way this activity
 * finishes after the transition, and its swipe handlers do nothing.
 */
package com.fenvovio.treasurehunt;

import android.content.Intent;
import android.os.Bundle;

import androidx.core.app.ActivityCompat;

import com.fenvovio.treasurehunt.constants.ScanProviderTypes;
import com.fenvovio.treasurehunt.dataacess.TreasureHuntSqlLiteAccess;
import com.fenvovio.treasurehunt.dto.ScreenConfigDto;
import com.fenvovio.treasurehunt.manager.ScreenManager;

/**
 * ScanIntermediateActivity class which is used to navigate the users to proper qr code readers based on the provider types.
 */
public class ScanIntermediateActivity extends BaseActivity {

    private TreasureHuntSqlLiteAccess sqlLiteAccess = new TreasureHuntSqlLiteAccess(this);
    private ScreenConfigDto screenConfig;
    private ScreenManager screenManager = new ScreenManager(this);

    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scan_intermediate);
        screenConfig = sqlLiteAccess.getCurrentScreenConfig();
        checkForProviderType();
    }

    private void checkForProviderType() {
        // The enum name is the receiver of equals, so a null provider falls through to the QR
        // branch.
        if (ScanProviderTypes.Digimarc.toString().equals(screenConfig.getProvider())
                && getString(R.string.digi_marc_enabled).equals("true")) {
            Intent intentForDigiMarcCapture = new Intent(ScanIntermediateActivity.this, DigimarcCaptureActivity.class);
            startActivity(intentForDigiMarcCapture);
            ActivityCompat.finishAfterTransition(ScanIntermediateActivity.this);
        } else {
            Intent intentForSimpleCodeCapture = new Intent(ScanIntermediateActivity.this, QRCodeCaptureActivity.class);
            startActivity(intentForSimpleCodeCapture);
            ActivityCompat.finishAfterTransition(ScanIntermediateActivity.this);
        }
    }

    @Override
    public void swipeLeft() {
        //empty method
    }

    @Override
    public void swipeRight() {
        //empty method
    }
}
