/*
 * Reads the current screen configuration from the local database and, depending on its background
 * mode, either opens the system camera to save a photo into a cache file or checks camera
 * permission before opening AugumentedRealityActivity. In useralbum mode the file name and Uri are
 * made once in onCreate, every retry of captureAndSaveImage reuses them, and onActivityResult
 * passes the image name to the AR screen after a RESULT_OK capture. In other modes
 * getCameraPermission either proceeds at once or asks through EasyPermissions. Its callbacks open
 * the AR screen when permission is granted, and on denial they show a settings dialog or move to a
 * level through ScreenManager.
 */
package com.fenvovio.treasurehunt;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import com.fenvovio.treasurehunt.catchme.v2.AugumentedRealityActivity;
import com.fenvovio.treasurehunt.constants.IntentKeys;
import com.fenvovio.treasurehunt.constants.ScreenBackgroundModes;
import com.fenvovio.treasurehunt.dataacess.TreasureHuntSqlLiteAccess;
import com.fenvovio.treasurehunt.dto.ScreenConfigDto;
import com.fenvovio.treasurehunt.manager.ScreenManager;
import com.fenvovio.treasurehunt.utils.ResourceDisplayUtils;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import pub.devrel.easypermissions.EasyPermissions;

/**
 *This Activity is used to open camera and capture image.
 */  
public class CatchMeActivity  extends BaseActivity implements EasyPermissions.PermissionCallbacks {
	
	/**
	 * Request code for the capture intent; onActivityResult treats only RESULT_OK together with
	 * this code as a finished photo.
	 */
	private static final int PHOTO_CAPTURE_CODE = 1;
	/**
	 * Used for the EasyPermissions request and, through onPermissionsDenied's requestCode, for the
	 * settings screen, so returning from settings lands in the RC_CAMERA branch of
	 * onActivityResult.
	 */
	private static final int RC_CAMERA = 0; 
	private String imageName ;
	private String dir;
	private String filePath;
	private File newFile;
	private Uri uri;
	private TreasureHuntSqlLiteAccess sqlLiteAccess = new TreasureHuntSqlLiteAccess(this);
	private ScreenManager screenManager = new ScreenManager(this);
	private ScreenConfigDto dto;
	private String[] permissions = {Manifest.permission.CAMERA};
	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_catch_me);
		// Kept in a field because the denial paths later hand it to moveToSpecificLevel.
		dto = sqlLiteAccess.getCurrentScreenConfig();
		// bgmode must be the exact name of a ScreenBackgroundModes constant, or valueOf throws
		// IllegalArgumentException.
		switch (ScreenBackgroundModes.valueOf(dto.getBgmode())) {
		case useralbum:
			dir = ResourceDisplayUtils.getDiskCacheDir(this);
			// The name only has day precision (dd_MM_yyyy.png), so all captures on the same day
			// share one file; createNewFile then returns false instead of failing.
			imageName = new SimpleDateFormat("dd_MM_yyyy").format(new Date()) + ".png";
			// No separator is inserted, so dir must already end with one for the file to sit
			// inside it.
			filePath = dir + imageName;
			newFile = new File(filePath);
			
			try {
				newFile.createNewFile();
				uri = Uri.fromFile(newFile);
			} catch (IOException exe) {
				// An I/O failure becomes unchecked, which ends onCreate with an exception.
				throw new RuntimeException(exe);
			}
			
			// Passing the Uri as EXTRA_OUTPUT makes the camera write the full image to this file.
			captureAndSaveImage(uri);
			break;

		default:
			getCameraPermission();
			break;
		}
	}
	
	private void afterCameraPermissionEnabled(){
		startActivity(new Intent(this,AugumentedRealityActivity.class));
		// Finishes with the transition so this screen drops out of the back stack behind the AR
		// screen.
		ActivityCompat.finishAfterTransition(this);
	}
	
	
	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK && requestCode == PHOTO_CAPTURE_CODE) {
			Intent augmentedIntent = new Intent(this,AugumentedRealityActivity.class);
			augmentedIntent.putExtra(IntentKeys.imageName.toString(),
					imageName);
			startActivity(augmentedIntent);
		} else if (requestCode == RC_CAMERA) {
			getCameraPermission();
		} else {
			// Any other result, such as a cancelled capture, shows a hint and reopens the camera
			// with the same Uri.
			Toast.makeText(this, R.string.capture_photo, Toast.LENGTH_LONG).show();
			captureAndSaveImage(uri);
		}
	}

	/**
	 * To open camera and capture image and save it
	 * @param uri
	 */
	private void captureAndSaveImage(Uri uri) {
		Intent intentCameraLaunch = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		intentCameraLaunch.putExtra(MediaStore.EXTRA_OUTPUT, uri);
		startActivityForResult(intentCameraLaunch, PHOTO_CAPTURE_CODE);
	}

	@Override
	public void swipeLeft() {
	}

	@Override
	public void swipeRight() {
	}
	
	private void getCameraPermission() {
        if (EasyPermissions.hasPermissions(CatchMeActivity.this, permissions)) {
			afterCameraPermissionEnabled();
        } else {
            EasyPermissions.requestPermissions(CatchMeActivity.this, getResources().getString(R.string.camera_permission),
                    RC_CAMERA, permissions);
        }
    }
	
	@Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // EasyPermissions dispatches the result to onPermissionsGranted or onPermissionsDenied
        // below.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }
	

    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {

    	afterCameraPermissionEnabled();
    }

    @Override
    public void onPermissionsDenied(final int requestCode, List<String> perms) {
    	// A permanent denial cannot be asked again, so a non-cancellable dialog forces a choice
    	// between settings and moving on.
    	if (EasyPermissions.somePermissionPermanentlyDenied(this, perms)) {
    		AlertDialog.Builder builder = new AlertDialog.Builder(this);
    		builder.setTitle(R.string.permission_title);
    		builder.setMessage(R.string.permission_message).setCancelable(false)
    		.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
    			@Override
    			public void onClick(DialogInterface dialog, int id) {
    				// Opens this app's details page in system settings.
    				startActivityForResult(new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + BuildConfig.APPLICATION_ID)), requestCode);
    			}
    		}).setNegativeButton(R.string.cancel_action,
    				new DialogInterface.OnClickListener() {
    			public void onClick(DialogInterface dialog, int id) {
    				screenManager.moveToSpecificLevel(dto);
    			}
    		});
    		AlertDialog alert = builder.create();
    		alert.show();
    	} else {
    		// A denial that is not permanent skips the dialog and moves to a level at once.
    		screenManager.moveToSpecificLevel(dto);
    	}
    }
}
