package com.fenvovio.treasurehunt;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.fenvovio.treasurehunt.dto.GameConfigDto;
import com.fenvovio.treasurehunt.manager.AutoPreviewManager;
import com.fenvovio.treasurehunt.manager.ScreenManager;
import com.fenvovio.treasurehunt.utils.UiUtils;

import java.util.HashMap;

/**
 * 
 * Base class for action bar activity implementation.
 *
 */
public class BaseActionBarActivity extends AppCompatActivity {

   /**
    * Whether the move to the next level was already triggered.
    */
    private boolean completed = false;
   
    private AutoPreviewManager autoPreviewManager = new AutoPreviewManager(this);

    /**
     * Class for moving to next screen.
     */
    private ScreenManager screenManager = new ScreenManager(this);
    
    @Override
    protected void onCreate(final Bundle savedInstanceState) {

        // Runs before super.onCreate, so the language configuration is in place before the
        // superclass sets up the activity.
        UiUtils.updateLanguageConfiguration(this);

        super.onCreate(savedInstanceState);
        
        this.autoPreviewManager.onCreate();
    }

    /**
     * Finish the activity when a global finish was requested.
     */
    @Override
    protected void onResume() {
        super.onResume();
       
        autoPreviewManager.onResume();
        
        // Every activity on this base finishes itself on resume while a global finish is flagged.
        if (UiUtils.isGlobalFinish(this)) {
           finish();
        } 
    }

    @Override
    protected void onPause() {
       super.onPause();
       autoPreviewManager.onPause();
    }

    @Override
    protected void onDestroy() {
       super.onDestroy();
       autoPreviewManager.onDestoy();
    }
 
    
    /**
     * Move to Next Level.
     * @param bundle Bundle data to be transfered during the transition
     */
    public void moveToNextLevel(final HashMap<String, String> bundle) {
       // Only the first call moves on. Later calls on this instance are ignored, whatever bundle
       // they carry.
       if (!completed) {
           completed = true;
           screenManager.moveToNextLevel(bundle, true, false);
       }
    }

   /** 
    * Increment the level.
    * @return Value returned by the screen manager for the increment.
    */
    public long incrementLevel() {
        return screenManager.incrementLevel(true);
     }
    
    /**
     * Move to Next Level.
     */
    public void moveToNextLevel() {
        // An empty map is passed rather than null.
        HashMap<String, String> emptybundle = new HashMap<String, String>();
        moveToNextLevel(emptybundle);
   }
  
    /**
     * Move to the first Level.
     * @param gameConfiguration Game configuration settings.
     */
    public void resetToFirstLevel(final GameConfigDto gameConfiguration) {
        screenManager.resetToFirstLevel(gameConfiguration);
    }

}
