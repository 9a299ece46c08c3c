package com.fenvovio.treasurehunt;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

/**
 * Shows the app's privacy policy. The close button, like Back, returns to the screen that opened
 * it (ScreenManager.goToPrivacyPolicyScreen does not finish the caller).
 */
public class PrivacyPolicyActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_privacy_policy);
        findViewById(R.id.privacyPolicyClose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }
}
