package com.fenvovio.treasurehunt.manager;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;

import androidx.core.content.FileProvider;

import com.fenvovio.treasurehunt.BaseActivity;
import com.fenvovio.treasurehunt.R;
import com.fenvovio.treasurehunt.constants.ScanProviderTypes;
import com.fenvovio.treasurehunt.dataacess.TreasureHuntSqlLiteAccess;
import com.fenvovio.treasurehunt.dto.GameConfigDto;
import com.fenvovio.treasurehunt.dto.ScreenConfigDto;
import com.fenvovio.treasurehunt.platform.PlatFormFactory;
import com.fenvovio.treasurehunt.utils.ResourceUtils;
import com.fenvovio.treasurehunt.utils.StringUtils;

import java.io.File;
import java.util.HashMap;
import java.util.List;

/**
 * The Class SupportAppManager
 */
public class SupportAppManager {

    /**
     * The requestCode when Support app is opened.
     */
    private static final int APP_EXTENSION_OPEN_REQ_CODE = 10000;

    /**
     * The requestCode when Support app is Installed.
     */
    public static final int APP_EXTENSION_INSTALL_REQ_CODE = 10001;

    /**
     * The requestCode when User Navigates To Previous Page.
     */
    public static final int NAV_PREV_REQ_CODE = 10002;

    /**
     * The requestCode when User Navigates To next Page.
     */
    public static final int NAV_NEXT_REQ_CODE = 10003;


    /**
     * The requestCode to Return to Tree View.
     */
    public static final int MOVE_TO_TREE_VIEW = 10004;

    /**
     * The Request Code when Navigation is done from LevelScreens.
     */
    public static final int NAV_FROM_SCRN = 10005;

    /**
     * The Request Code when User Navigates to Game Screen.
     */
    public static final int LEAVE_THE_GAME = 10006;

    /**
     * The Request Code when User Navigates to Specific Level.
     */
    private static final int MOVE_TO_SPECIFIC_LEVEL = 10007;

    /**
     * The Request Code when the game is to be downloaded again.
     */
    private static final int GAME_RE_DOWNLOAD = 10008;

    /**
     * Must be an Activity. The constructor, the Play Store redirect and result handling all cast
     * it.
     */
    final private Context context;
    private TreasureHuntSqlLiteAccess treasureHuntSqlLiteAccess;
    private String supportAppPkg;
    private ISupportApp supportApp;
    private ScreenManager screenManager;

    /**
     * Instantiates a new support app manager
     *
     * @param context The instance of Context
     */
    public SupportAppManager(Context context, ISupportApp supportApp) {
        this.context = context;
        this.treasureHuntSqlLiteAccess = new TreasureHuntSqlLiteAccess(context);
        this.supportAppPkg = context.getResources().getString(R.string.support_app_package);
        this.supportApp = supportApp;
        // Throws ClassCastException unless the context is an Activity.
        this.screenManager = new ScreenManager((Activity) context);
    }

    /**
     * Shows a message asking the user to download the support app.
     */
    public void showDownloadAppExtensionMessage() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(context.getString(R.string.playstore_redirect_msg));
        // The dialog cannot be cancelled, so the user's only way out is OK, which opens the store.
        builder.setPositiveButton(context.getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                gotoPlayStore();
            }
        });
        builder.setCancelable(false);
        builder.show();
    }

    /**
     * Redirects to support app in play store if not installed.
     */
    public void gotoPlayStore() {
        Intent appIntent = new Intent(Intent.ACTION_VIEW);
        String link;
        try {
            // Checks whether the Play Store package is present. Any failure falls back to the web
            // link.
            context.getPackageManager().getPackageInfo("com.android.vending", 0);
            link = context.getResources().getString(R.string.support_app_link);
        } catch (Exception e) {
            link = context.getResources().getString(R.string.support_app_web_link);
        }
        appIntent.setData(Uri.parse(link));
        ((Activity) context).startActivityForResult(appIntent, APP_EXTENSION_INSTALL_REQ_CODE);
    }

    /**
     * Directs to support Screen.
     *
     * @param scoreManager The Score Manager Instance
     * @param requestCode  The Request Code
     * @param resultCode   The Result Code Status
     * @param data         The Data
     */
    public void onActivityResult(ScoreManager scoreManager, int requestCode, int resultCode, Intent data) {
        // Checked whatever the result code, because returning from the store only tells us the
        // user came back. If the app is still missing, the user is prompted again, so the prompt
        // repeats until installation succeeds.
        if (requestCode == APP_EXTENSION_INSTALL_REQ_CODE) {
            if (!isPackageInstalled()) {
                showDownloadAppExtensionMessage();
            } else
                supportApp.onSucessfullInstallation();
        }

        // The navigation code comes from the "reqCode" extra set by the support app, not from
        // requestCode. A missing extra defaults to 0, which matches no case.
        if (resultCode == Activity.RESULT_OK && data != null) {
            ScreenConfigDto dto;
            int reqCode = data.getIntExtra("reqCode", 0);
            switch (reqCode) {

                case NAV_PREV_REQ_CODE:

                    ScreenConfigDto currentDto = treasureHuntSqlLiteAccess.getCurrentScreenConfig();
                    dto = new ScreenConfigDto();
                    // Moves to the screen whose internal id is one lower, e.g. from 7 to 6.
                    dto.setInternalId(currentDto.getInternalId() - 1);

                    screenManager.moveToSpecificLevel(dto);
                    break;

                case NAV_NEXT_REQ_CODE:
                    // Records a score of 0 for the level being left before moving on.
                    scoreManager.updateScoreDetails(0);
                    screenManager.moveToNextLevel(false);
                    break;

                case MOVE_TO_TREE_VIEW:
                    screenManager.moveToTreeView((BaseActivity) context);
                    break;

                case NAV_FROM_SCRN:
                    boolean isNextLevel = data.getBooleanExtra("isNextLevel", false);
                    boolean isSwipeAnimationEnabled = data.getBooleanExtra("isSwipeAnimationEnabled", false);
                    // The "extras" map is passed on unchecked; it may be null when the support app
                    // sends none.
                    HashMap extraValues = (HashMap) data.getSerializableExtra("extras");
                    screenManager.moveToNextLevel(extraValues, isNextLevel, isSwipeAnimationEnabled);
                    break;

                case LEAVE_THE_GAME:
                    screenManager.goToGameSelectionScreen((BaseActivity) context);
                    break;

                case MOVE_TO_SPECIFIC_LEVEL:
                    String levelId = data.getStringExtra("levelId");
                    screenManager.moveToSpecificLevel(levelId);
                    break;

                case GAME_RE_DOWNLOAD:
                    screenManager.goToGameReDownloadScreen();
                    break;
            }
        }
    }

    /**
     * Returns the request code to be sent to support app.
     *
     * @return The Request Code to be sent the support app
     */
    public static int getAppExtensionInstallReqCode() {
        return APP_EXTENSION_INSTALL_REQ_CODE;
    }

    /**
     * Returns true if support app is installed on the device.
     *
     * @return True if support app is installed on the device
     */
    public boolean isPackageInstalled() {
        boolean found;
        try {
            context.getPackageManager().getPackageInfo(supportAppPkg, 0);
            found = true;
        } catch (PackageManager.NameNotFoundException e) {
            found = false;
        }
        return found;
    }

    /**
     * Returns the boolean flag to check if the support app is available or not.
     *
     * @return Returns true if support app is needed
     */
    public boolean isSupportAppInstallationRequired() {
        boolean isSupportAppNeeded = false;

        // Returns false if support application is not needed for the platform.
        if (!PlatFormFactory.getPlatForm(context).isSupportAppInstallationRequired()) return false;

        // Matterport content needs the support app only on API 16 to 22. Digimarc scan points need
        // it on every API level.
        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN
                && Build.VERSION.SDK_INT < Build.VERSION_CODES.M && hasMatterportUrl())
                || hasDigimarc()) {
            isSupportAppNeeded = true;
        }
        // Return true if support app not installed.
        return isSupportAppNeeded && !isPackageInstalled();
    }

    /**
     * Starts the support app for execution.
     *
     * @param gameConfigDto  The Game config object
     * @param screenConfigDto The Screen config object
     * @param action         The Action instance
     */
    public void redirectToSupportApp(GameConfigDto gameConfigDto, ScreenConfigDto screenConfigDto, String action) {

        // Check if the support app is installed or not.
        if (isPackageInstalled()) {
            // The support app result comes back with APP_EXTENSION_OPEN_REQ_CODE, and
            // onActivityResult then dispatches on the "reqCode" extra.
            Intent intent = getSupportAppIntent(gameConfigDto, screenConfigDto, action);
            ((Activity) context).startActivityForResult(intent, APP_EXTENSION_OPEN_REQ_CODE);
        } else showDownloadAppExtensionMessage();
    }

    /**
     * Returns the instance of intent for starting the support app.
     *
     * @param gameConfigDto  The Game config object
     * @param screenConfigDto The Screen config object
     * @param action         The Action instance
     * @return Returns the instance of intent for the support app
     */
    private Intent getSupportAppIntent(GameConfigDto gameConfigDto, ScreenConfigDto screenConfigDto, String action) {
        Intent intent = new Intent();
        intent.setAction(action);

        // Grant the support app access to every file in the disk cache directory.
        File file = new File(new ResourceUtils(context).getDiskCacheDir(false));
        // Each cached file gets its own content URI and a read and write grant for the support app
        // package.
        for (int itr = 0; itr < file.list().length; itr++) {
            Uri uriFromFile = FileProvider.getUriForFile(context, context.getString(R.string.file_provider_authority), file.listFiles()[itr]);
            context.grantUriPermission(context.getResources().getString(R.string.support_app_package), uriFromFile, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        }
        //To read the data
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // setFlags replaces every flag, so the intent itself carries only the read grant. Write
        // access comes from the per-file grants above.
        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        // Both authorities are passed so the support app can build URIs back into this app's
        // providers.
        intent.putExtra("contentProvider", context.getString(R.string.content_provider_authority));
        intent.putExtra("fileProvider", context.getString(R.string.file_provider_authority));

        return intent;
    }

    /**
     * Returns true if info web levels contain matterport url.
     *
     * @return True if info web levels contain matterport url
     */
    private boolean hasMatterportUrl() {
        List<ScreenConfigDto> infoWebLevelById = treasureHuntSqlLiteAccess.getInfoWebLevelList();
        if (infoWebLevelById.isEmpty()) {
            return false;
        }
        for (ScreenConfigDto screenConfigDto : infoWebLevelById) {
            String webUrl = screenConfigDto.getWebUrl();
            // Case-sensitive substring match anywhere in the URL.
            if (!StringUtils.isEmpty(webUrl) && webUrl.indexOf("matterport") != -1) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns true if the game contains digimarc point.
     *
     * @return True if game contains digimarc point
     */
    private boolean hasDigimarc() {
        List<ScreenConfigDto> infoWebLevelById = treasureHuntSqlLiteAccess.getInfoWebLevelList();
        if (infoWebLevelById.isEmpty()) {
            return false;
        }
        for (ScreenConfigDto screenConfigDto : infoWebLevelById) {
            String scanProvider = screenConfigDto.getProvider();
            // Compared against the enum name. A null provider simply does not match.
            if (ScanProviderTypes.Digimarc.toString().equals(scanProvider)) {
                return true;
            }
        }
        return false;
    }
}
