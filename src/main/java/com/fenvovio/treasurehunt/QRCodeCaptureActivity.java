/*
 * Scans QR codes through the DecoderActivity base and compares each decoded text with the screen's
 * configured answer. A match scores and advances; a mismatch counts an attempt and shows the
 * failure text. onCreate loads the game and screen configuration, builds the score manager and
 * starts the level timeout, and outside production mode it first offers to skip the scan. Camera
 * and storage permissions are checked on every resume, and the score manager resumes only when
 * both are held, with answers arriving through the EasyPermissions callbacks.
 */
package com.fenvovio.treasurehunt;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;

import com.fenvovio.treasurehunt.adapter.DefaultTimeoutCallBackImpl;
import com.fenvovio.treasurehunt.dataacess.TreasureHuntSqlLiteAccess;
import com.fenvovio.treasurehunt.dto.GameConfigDto;
import com.fenvovio.treasurehunt.dto.ScreenConfigDto;
import com.fenvovio.treasurehunt.manager.ScoreManager;
import com.fenvovio.treasurehunt.manager.ScreenManager;
import com.fenvovio.treasurehunt.qrcode.DecoderActivity;
import com.fenvovio.treasurehunt.qrcode.result.ResultHandlerFactory;
import com.fenvovio.treasurehunt.ui.DisplayHelpPopUp;
import com.fenvovio.treasurehunt.utils.UiUtils;
import com.google.zxing.Result;
import com.nispok.snackbar.Snackbar;

import java.util.List;

import pub.devrel.easypermissions.AppSettingsDialog;
import pub.devrel.easypermissions.EasyPermissions;

public class QRCodeCaptureActivity extends DecoderActivity implements EasyPermissions.PermissionCallbacks {
    private AlertDialog alertDialog;
    private TreasureHuntSqlLiteAccess sqlLiteAccess = new TreasureHuntSqlLiteAccess(this);
    private GameConfigDto gameConfiguration;
    private DisplayHelpPopUp helpPopUp = new DisplayHelpPopUp();
    private ScoreManager scoreManager;
    /**
     * After onCreate both names refer to the same ScreenConfigDto.
     */
    private ScreenConfigDto currentScreenConfig, qrcodeinstructionData;
    private ScreenManager screenManager = new ScreenManager(this);
    /**
     * Passed with the request, but neither permission callback here checks it.
     */
    private static final int RC_CAMERA_AND_STORAGE = 0;
    private String[] permissions = new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE};

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        gameConfiguration = sqlLiteAccess.getGameConfiguration();
        qrcodeinstructionData = currentScreenConfig = sqlLiteAccess.getCurrentScreenConfig();
        // Outside production mode a dialog offers to skip; choosing cancel just closes it and
        // scanning continues.
        if (!UiUtils.isInProductionMode(this)) {
            confirmMoveToNextScreen();
        }
        if(UiUtils.isNextScreenVisited(sqlLiteAccess,currentScreenConfig)){
            enableSwipe(true,true);
        }else{
            enableSwipe(false,true);
        }
        UiUtils.setUpHelpTextAction(this, qrcodeinstructionData, gameConfiguration);
        UiUtils.getGameSetupForQRCode(this, gameConfiguration, qrcodeinstructionData);
        UiUtils.showNavigateButtons(this, sqlLiteAccess, qrcodeinstructionData, gameConfiguration);
        scoreManager = new ScoreManager(this, gameConfiguration, currentScreenConfig, bundle);
        // Long.parseLong throws NumberFormatException if the configured timeout is not a plain
        // integer string.
        enableLevelTimeOut(Long.parseLong(gameConfiguration.getLevelTimeout()), qrcodeinstructionData.getDisableLevelTimeout(), Snackbar.SnackbarPosition.TOP,new DefaultTimeoutCallBackImpl(scoreManager));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Checked on every resume, so a permission revoked in settings is asked for again.
        getCameraAndFilePermission();
    }

    @Override
    public void onPause() {
        super.onPause();
        scoreManager.onPause();
    }

    /**
     * The dialog cannot be cancelled by tapping outside it. It is kept in alertDialog so onDestroy
     * can dismiss it.
     */
    private void confirmMoveToNextScreen() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.qr_code_move_to_next_screen_title);
        builder.setMessage(R.string.qr_code_move_to_next_screen_msg)
                .setCancelable(false)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        moveToNextLevel();
                    }
                })
                .setNegativeButton(R.string.cancel_action, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });
        alertDialog = builder.create();
        alertDialog.show();
    }

    @Override
    public void swipeRight() {
        screenManager.moveToSpecificLevel(null, false, true);
    }

    @Override
    public void swipeLeft() {
        // A left swipe credits 1, the same as a correct scan, and advances without decoding
        // anything.
        scoreManager.updateScoreDetails(1);
        screenManager.moveToNextLevel(true);
    }

    @Override
    public void handleDecode(Result rawResult, Bitmap barcode) {
        drawResultPoints(barcode, rawResult);
        String result = ResultHandlerFactory.makeResultHandler(QRCodeCaptureActivity.this, rawResult).getDisplayContents().toString();
        // String.equals makes the match exact and case-sensitive.
        if (qrcodeinstructionData.getAnswer().equals(result)) {
            scoreManager.updateScoreDetails(1);
            moveToNextLevel();
        } else {
            scoreManager.incrementNoOfAttempts();
            helpPopUp.setEditKey("failureText");
            helpPopUp.showDialog(qrcodeinstructionData.getFailureText(), QRCodeCaptureActivity.this, true, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Clicking the failure popup calls the base class's resetState.
                    resetState();
                }
            }, gameConfiguration);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dismisses a dialog that is still showing, so its window does not outlive the destroyed
        // activity.
        if (alertDialog != null) {
            if (alertDialog.isShowing()) {
                alertDialog.dismiss();
            }
        }
    }

    private void getCameraAndFilePermission() {
        if (EasyPermissions.hasPermissions(this, permissions)) {
            scoreManager.onResume();
        } else {
            EasyPermissions.requestPermissions(this, getResources().getString(R.string.camera_permission), RC_CAMERA_AND_STORAGE, permissions);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // EasyPermissions turns the raw result into a call to onPermissionsGranted or
        // onPermissionsDenied.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
        // Resumes only when every requested permission is in perms. Example: camera granted but
        // storage refused gives size 1 against 2, so nothing resumes here.
        if (this.permissions.length == perms.size()) {
            scoreManager.onResume();
        }
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        // When a permission was permanently denied, the app settings dialog opens; otherwise the
        // current screen config is passed to moveToSpecificLevel.
        if (EasyPermissions.somePermissionPermanentlyDenied(this, perms)) {
            new AppSettingsDialog.Builder(this).build().show();
        } else {
            screenManager.moveToSpecificLevel(currentScreenConfig);
        }
    }

    @Override
    public boolean isRestore() {
        return false;
    }
}
