/*
 * Runs an augmented-reality catch round in which a target image is placed among obstructing images
 * around the viewer and drawn by a BeyondAR GL view over a camera, fixed-image or user-album
 * background, with an AugmentedView overlay on top that receives the target's position callbacks
 * and shows a help arrow. onCreate stacks the views and starts either a lives counter or a
 * countdown, initMarkers builds the world, and playNewGame starts each further round until the
 * lives or the time run out. showGameFinished then records the score and moves on. Camera
 * permission gates the resume path, and onPause removes the camera surface so that resume can
 * stack every view again in the same order. currentLife, timeRemaining and gameFinished are
 * carried across recreation through the saved-instance bundle.
 */
package com.fenvovio.treasurehunt.catchme.v2;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.beyondar.android.sensor.BeyondarSensorManager;
import com.beyondar.android.util.math.geom.Point3;
import com.beyondar.android.view.BeyondarGLSurfaceView;
import com.beyondar.android.world.BeyondarObjectList;
import com.beyondar.android.world.World;
import com.fenvovio.treasurehunt.BaseActivity;
import com.fenvovio.treasurehunt.R;
import com.fenvovio.treasurehunt.adapter.DefaultTimeoutCallBackImpl;
import com.fenvovio.treasurehunt.constants.IntentKeys;
import com.fenvovio.treasurehunt.constants.ScreenBackgroundModes;
import com.fenvovio.treasurehunt.dataacess.TreasureHuntSqlLiteAccess;
import com.fenvovio.treasurehunt.dto.GameConfigDto;
import com.fenvovio.treasurehunt.dto.ScreenConfigDto;
import com.fenvovio.treasurehunt.manager.ScoreManager;
import com.fenvovio.treasurehunt.manager.ScreenManager;
import com.fenvovio.treasurehunt.ui.DisplayHelpPopUp;
import com.fenvovio.treasurehunt.ui.ScreenDelayHandler;
import com.fenvovio.treasurehunt.utils.ResourceDisplayUtils;
import com.fenvovio.treasurehunt.utils.StringUtils;
import com.fenvovio.treasurehunt.utils.UiUtils;
import com.nispok.snackbar.Snackbar;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import pub.devrel.easypermissions.EasyPermissions;

public class AugumentedRealityActivity extends BaseActivity implements Runnable,pub.devrel.easypermissions.EasyPermissions.PermissionCallbacks {
	private static final int RC_CAMERA = 0;
	/**
	 * Parsed from the screen config in displayGameConstraints; it stays 0 when the screen uses a
	 * countdown instead of lives.
	 */
	private int noOFLives = 0;
	/**
	 * Starts at 1 and grows by one per new round; the counter shows currentLife - 1, so the first
	 * round reads "0/N" and the game ends once it passes noOFLives.
	 */
	private int currentLife = 1;
	/**
	 * Index into locations for the target's position; initMarkers picks it at random, and
	 * playNewGame then advances it cyclically.
	 */
	private int currentVector=0;
	private int targetObjectsCurrentIndex=0;
	
	/**
	 * Target names expanded by their counts, used in order and wrapping around, one per round.
	 */
	private String[] targetObjects;
	private Bitmap targetPointer;
	private AugmentedObject targetObject;
	private CountDownTimer timer;
	private AlertDialog alertDialog;
	private TextView textView;
	private static final String FORMAT = "%02d:%02d";
	private static final String TIMEOUT_INIT = "00:00";
	private static final int HELP_ARROW_TIMEOUT = 4000;
	private static final int MINUTES_TO_MILLISEC_FACTOR = 60000;
	private static final int OBJECTS_DISTANCE_THRESHOLD = 50;
	public static final int PERMISSION_ONRESUME=123;
	public static final int PERMISSION_CAMERA_SURFACE=124;
	private TreasureHuntSqlLiteAccess sqlLiteAccess = new TreasureHuntSqlLiteAccess(this);
	/* posts the help arrow after a delay */
	private Handler handler = new Handler();
	/* locations for the markers to be created */
	private Point3[] locations = { new Point3(20, 0, 0), new Point3(-20, 0, 0),
			new Point3(19, 1, 0), new Point3(-19, 1, 0), new Point3(16, 4, 0),
			new Point3(-16, 4, 0), new Point3(10, 10, 0), new Point3(-10, 10, 0),
			new Point3(20, 0, 0), new Point3(-20, 0, 0), new Point3(20, 0, 0) };

	private DisplayHelpPopUp helpPopUp = new DisplayHelpPopUp();
	private boolean gameResumed = false;
	/**
	 * -1 means no saved countdown, so displayGameConstraints starts from the full configured
	 * timeout.
	 */
	private long timeRemaining=-1;

	private World mWorld;
	private BeyondarGLSurfaceView mBeyondarGLSurfaceView;
	private AugmentedView augScreen;
	private SensorManager sensorMgr;
	private CameraSurface camScreen;
	private View bgview;
	private GameConfigDto gameDto;
	private ScreenConfigDto dto;
	private ScoreManager scoreManager;
	private String imageName;
	private String [] permissions={Manifest.permission.CAMERA};
	
	private ScreenManager screenManager= new ScreenManager(this);
	
	
	/**
	 * Saved with the instance state so that a recreated activity skips marker creation and goes
	 * straight to the finished state.
	 */
	private boolean gameFinished;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before any content is added, so this precedes
		// super.onCreate and every addContentView below.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		dto = sqlLiteAccess.getCurrentScreenConfig();
		gameDto = sqlLiteAccess.getGameConfiguration();
		if(UiUtils.isNextScreenVisited(sqlLiteAccess, dto)){
			enableSwipe(true,true);
		}else{
			enableSwipe(false, true);
		}
		gameResumed = savedInstanceState != null;
		if (gameResumed) {
			gameFinished = savedInstanceState.getBoolean("gameFinished");
		}
		targetPointer=ResourceDisplayUtils.getScaledBitMap(dto.getTargetPointerImage(), this,false);
		try {
			// Outside production mode a dialog offers to skip straight to the next level.
			if(! UiUtils.isInProductionMode(this))
			confirmMoveToNextScreen();
			// maintainCamera must run first, because it is what assigns textView, which
			// displayGameConstraints writes to.
			maintainCamera();
			if (savedInstanceState == null) {
				displayGameConstraints(textView, dto, null,-1);
			} else {
				// The bundle key "timeElapsed" holds the remaining milliseconds of the countdown,
				// which restart the timer from that point.
				timeRemaining = savedInstanceState.getLong("timeElapsed");
				displayGameConstraints(textView, dto,
						savedInstanceState.getInt("currentLife"),timeRemaining);
			}
			// The overlay is added last so that it sits above the GL view and the background.
			maintainAugmentR();
		}catch (Exception exception) {
			handleError(exception);
		}
		UiUtils.showNavigateButtons(this, sqlLiteAccess,dto,gameDto);
		// onPause and afterPermissionFromResume both call scoreManager, so it must exist before
		// the first resume.
		scoreManager=new ScoreManager(this, gameDto, dto, savedInstanceState);
		
		// The level timeout applies only in lives mode; getLevelTimeout is parsed as a long, so a
		// non-numeric value throws here.
		if(!StringUtils.isEmpty(dto.getNoOfLives())){
			enableLevelTimeOut(Long.parseLong(gameDto.getLevelTimeout()), dto.getDisableLevelTimeout(), Snackbar.SnackbarPosition.BOTTOM,new DefaultTimeoutCallBackImpl(scoreManager));
		}
		UiUtils.setLayoutBackgroundColor(textView);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return super.onTouchEvent(event);
	}

	private void confirmMoveToNextScreen() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.qr_code_move_to_next_screen_title);
		builder.setMessage(R.string.qr_code_move_to_next_screen_msg)
				.setCancelable(false)
				.setPositiveButton(R.string.ok,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								moveToNextLevel();
							}
						})
				.setNegativeButton(R.string.cancel_action,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
							}
						});
		// Kept in a field so that onDestroy can dismiss it if it is still showing when the
		// activity goes away.
		alertDialog = builder.create();
		alertDialog.show();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if(timer!=null){
			timer.cancel();
		}
		if(alertDialog!=null && alertDialog.isShowing()){
			alertDialog.dismiss();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		try {
			// Drops any pending help-arrow post, since afterPermissionFromResume posts a fresh
			// one.
			handler.removeCallbacksAndMessages(null);
			releaseWakeLock();
			if (camScreen != null) {
				camScreen.release();
				// The released surface is taken out, and nulling it makes maintainCamera create a
				// fresh one on the next resume.
				((ViewGroup) camScreen.getParent()).removeView(camScreen);
				camScreen = null;
			}
			// Cancelling keeps the last ticked value in timeRemaining, and resume rebuilds the
			// timer from it.
			if(timer!=null){
				timer.cancel();
			}
			mBeyondarGLSurfaceView.onPause();
			BeyondarSensorManager.pause(sensorMgr);
		} catch (Exception e) {
			handleError(e);
		}
		// handleError rethrows, so if the teardown above fails this line is not reached.
		scoreManager.onPause();
	}

	@Override
	protected void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		savedInstanceState.putInt("currentLife", currentLife);
		// Stores the remaining milliseconds under the key "timeElapsed".
		savedInstanceState.putLong("timeElapsed",timeRemaining);
		savedInstanceState.putBoolean("gameFinished", gameFinished);
	}
	


	/**
	 * Does nothing once the game is finished. The width and height arguments are not read.
	 */
	public void initMarkers(int witdh, int height) {
		if (!gameFinished)
		{
			// Math.random()*10 truncates to 0..9, so the first round never uses the last location;
			// later rounds can reach it through playNewGame.
			currentVector= (int) (Math.random()*10) ;
			// The two lists are paired by index and the counts list sets the length, e.g. objects
			// "a,b" with counts "2,1" expand to [a, a, b].
			String []objectsArr=dto.getTargetObjects().split(",");
			String []objectsCountArr=dto.getNoOfTargetObjects().split(",");
			
			List<String> objectList=new ArrayList<String>();
			for (int i=0;i<objectsCountArr.length;i++)
			{
				int count=Integer.parseInt(objectsCountArr[i]);
				String objName=objectsArr[i];
				for (int j=0;j<count;j++)
				{
					objectList.add(objName);
				}
			}
			
			
			targetObjects=objectList.toArray(new String []{});
			createMarkers();
			Log.e("create markers", "called");
			// Sensor updates go to augScreen and start only after the world exists.
			BeyondarSensorManager.resume(sensorMgr,augScreen);
		}
	}
	

	public void createMarkers() {
		ArrayList<Point3> prevPoints=new ArrayList<Point3>();
		// A fresh World each round discards the previous round's objects.
		mWorld = new World(this);
		Point3 targetVector = locations[currentVector];
		// The target's spot is seeded into prevPoints so that no obstructing object is placed
		// within the distance threshold of it.
		prevPoints.add(targetVector);

		/* create the Object Positions */
		String obstructingObjects=dto.getObstructingObjects();
		if(!StringUtils.isEmpty(obstructingObjects)){
			String []objectsCountArr=dto.getNoOfObstructingObjects().split(",");
			String []objectsArr=obstructingObjects.split(",");
			for (int i=0;i<objectsCountArr.length;i++)
			{
				int count=Integer.parseInt(objectsCountArr[i]);
				for (int j=0;j<count;j++)
				{
					// Each placed point is appended to prevPoints, so later objects keep clear of
					// earlier ones as well.
					Point3 tempPoint = generateRandomVector(targetVector, prevPoints);
					AugmentedObject augmntObj = new AugmentedObject(i, false, tempPoint.x,tempPoint.y, tempPoint.z);
					// The image URI is the disk cache directory plus the lowercased object name,
					// so cached file names are expected in lowercase.
					augmntObj.setImageUri(ResourceDisplayUtils.getDiskCacheDir(this)+objectsArr[i].toLowerCase(Locale.getDefault()));
					augmntObj.setName(objectsArr[i]);
					mWorld.addBeyondarObject(augmntObj);
					prevPoints.add(tempPoint);
				}
			}
		}
		
		
		
		// One target per round, taken from the expanded list at the current index.
		String targetObj=targetObjects[targetObjectsCurrentIndex];
		targetObject = new AugmentedObject(99, true, targetVector.x,targetVector.y, targetVector.z);
		targetObject.setImageUri(ResourceDisplayUtils.getDiskCacheDir(this)+targetObj.toLowerCase(Locale.getDefault()));
		targetObject.setName(targetObj);
		// For example, a pointer 130 px high gives (130 - 30) * 0.6 = 60 as the target's maximum
		// height.
		int maxHeight=targetPointer.getHeight()-30;
		targetObject.setMaxHeight((int)(maxHeight*0.6));
		targetObject.setObjectPositionCallBack(augScreen);
		mWorld.addBeyondarObject(targetObject);

		// Hands the new world to the GL view, replacing whatever it drew before.
		mBeyondarGLSurfaceView.setWorld(mWorld);

	}

	/* generates vector which do not collapse with previously generated vectors */
	public Point3 generateRandomVector(Point3 targetVector,ArrayList<Point3> prevPoints) {
		Point3 tempPoint = new Point3();
		// An even draw moves the candidate toward negative x, positive y and lower z from the
		// target; an odd draw does the opposite. Each x or y offset is 0 to range-1, and the z
		// offset is 0 to 4.
		int directionIndicator=(int) (Math.random()*80);
		int randomZIndex=  (int) (Math.random()*5);
		// Once more than ten points exist (the target plus ten objects), the spread widens to 1500
		// so that free spots remain easy to find.
		int range=150;
		if(prevPoints.size()>10)
			range=1500;
		if(directionIndicator%2==0){
			tempPoint.x=targetVector.x-(int) (Math.random()*range);
			tempPoint.y=targetVector.y+(int) (Math.random()*range);
			tempPoint.z=targetVector.z-randomZIndex;
		}else{
			tempPoint.x=targetVector.x+(int) (Math.random()*range);
			tempPoint.y=targetVector.y-(int) (Math.random()*range);
			tempPoint.z=targetVector.z+randomZIndex;
		}
		boolean generate_Again = false;
		// Only the XY-plane distance decides rejection. For example, with the target at (20,0,0),
		// a candidate at (0,30,-2) lies sqrt(400+900) ≈ 36 away, which is at most 50, so the
		// candidate is redrawn.
		for (Point3 point3 : prevPoints) {
			
			double rangeXY = Math.sqrt(Math.pow(point3.x - tempPoint.x, 2)
					+ Math.pow(point3.y - tempPoint.y, 2));
			double rangeYZ = Math.sqrt(Math.pow(point3.y - tempPoint.y, 2)
					+ Math.pow(point3.z - tempPoint.z, 2));
			double rangeXZ = Math.sqrt(Math.pow(point3.x - tempPoint.x, 2)
					+ Math.pow(point3.z - tempPoint.z, 2));
			if ((rangeXY <= OBJECTS_DISTANCE_THRESHOLD)) {
				generate_Again = true;
				break;
			}

		}
		// Retries with fresh random values until a candidate clears every previous point; each
		// retry adds a recursive call.
		if (generate_Again) {
			return generateRandomVector(targetVector, prevPoints);
		}

		return tempPoint;

	}

	@Override
	protected void onResume() {
		super.onResume();
		// If permission is missing, the request is started and onPermissionsGranted later runs the
		// same continuation with this request code.
		if(getCameraPermission(PERMISSION_ONRESUME)){
			afterPermissionFromResume();
		}
	}
	
	/**
	 * After camera permission
	 */
	private void afterPermissionFromResume(){
		try {
			sensorMgr = (SensorManager) getSystemService(SENSOR_SERVICE);
			acquireWakeLock();
			// Shows the help arrow through run() after four seconds unless playNewGame or onPause
			// removes the post first.
			handler.postDelayed(this, HELP_ARROW_TIMEOUT);
			if (gameFinished) {
				showGameFinished();
			} else if (mWorld != null) {
				    // A non-null world means markers were already built, so this is a resume after
				    // a pause. Every view is detached and then re-added in onCreate's order to
				    // restore the layering, and the camera surface is recreated because onPause
				    // nulled it.
				    if(camScreen!=null)
						((ViewGroup) camScreen.getParent()).removeView(camScreen);
					((ViewGroup) mBeyondarGLSurfaceView.getParent()).removeView(mBeyondarGLSurfaceView);
					((ViewGroup) augScreen.getParent()).removeView(augScreen);
					((ViewGroup) bgview.getParent()).removeView(bgview);
					maintainCamera();
					// Restarts the countdown from the remaining time, or reapplies the life
					// counter with the current life.
					displayGameConstraints(textView, dto, currentLife,timeRemaining);
					maintainAugmentR();
					BeyondarSensorManager.resume(sensorMgr, augScreen);
			}
			// Runs on each resume, including the finished case, to pair with the onPause call.
			mBeyondarGLSurfaceView.onResume();
		} catch (Exception e) {
			handleError(e);
		}
		scoreManager.onResume();
	}

	/**
	 * bgview, the GL view and the overlay are created once and reused; only their attachment is
	 * repeated.
	 */
	private void maintainCamera() {
		if(bgview==null)
			bgview = getLayoutInflater().inflate(
					R.layout.augumented_reality_screen_background, null);
		// valueOf throws on a mode name it does not know, and in onCreate that reaches
		// handleError.
		switch (ScreenBackgroundModes.valueOf(dto.getBgmode())) {
		case camera:
			// In camera mode the GL view goes in first, then the camera surface, then the
			// background layout holding the counter.
			addBeyondARView();
			if(camScreen==null)
			camScreen = new CameraSurface(this);
			addContentView(camScreen, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT));
			textView = (TextView) bgview.findViewById(R.id.noOfLives);
			addContentView(bgview, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT));
			break;
		case fixed:
			addBeyondARView();
			addContentView(bgview, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT));
			// The GL surface is put above the background layout so that the static image does not
			// hide the objects.
			mBeyondarGLSurfaceView.setZOrderOnTop(true);
	
			ImageView backgroundImage = (ImageView) findViewById(R.id.screenBackgroundImage);
			if (!StringUtils.isEmpty(dto.getParentContainerBackground())) {
				backgroundImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
				ResourceDisplayUtils.displayImage(backgroundImage, dto.getParentContainerBackground(),this,false);
			}
			textView = (TextView) findViewById(R.id.noOfLives);
			
			break;
		case useralbum:
			addBeyondARView();
			addContentView(bgview, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT));
			mBeyondarGLSurfaceView.setZOrderOnTop(true);
	
			ImageView userUplodedImage = (ImageView) findViewById(R.id.screenBackgroundImage);
			// The image shown comes from the launching intent's extra, not from the screen config.
			imageName = getIntent().getStringExtra(IntentKeys.imageName.toString());
			if (!StringUtils.isEmpty(imageName)) {
				userUplodedImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
				ResourceDisplayUtils.displayImage(userUplodedImage, imageName, this,false);
			}
			textView = (TextView) findViewById(R.id.noOfLives);
			
			break;
		default:
			break;
		}
	}
	
	/**
	 * Lives mode is chosen when the config has a number of lives; otherwise a countdown of
	 * getTimeOut minutes runs.
	 */
	private void displayGameConstraints(final TextView textView,ScreenConfigDto dto,Integer savedNoOflives,long savedTime) {
		if(!StringUtils.isEmpty(dto.getNoOfLives())){
			noOFLives=Integer.parseInt(dto.getNoOfLives());
			if(savedNoOflives!=null){
				// A saved life above the configured count is capped at that count.
				if(savedNoOflives>noOFLives){
					currentLife=noOFLives;
				}else{
					currentLife=savedNoOflives;
				}
			}
			// For example, 3 lives with currentLife 2 shows "1/3", the rounds already used.
			textView.setText((currentLife - 1) + "/" + noOFLives);
		}else{
			// For example, a timeout of "2" gives 2 * 60000 = 120000 ms, unless a saved remaining
			// time replaces it.
			long milisToCount = Integer.parseInt(dto.getTimeOut()) * MINUTES_TO_MILLISEC_FACTOR;
			if(savedTime!=-1){
				milisToCount = savedTime;
			}
			timer = new CountDownTimer(milisToCount, 1000) {
				public void onTick(long millisUntilFinished) {
					// onSaveInstanceState stores the remaining milliseconds and the timer
					// restarts from them after recreation.
					timeRemaining = millisUntilFinished;
					// Formats minutes and leftover seconds, e.g. 95000 ms shows "01:35".
					textView.setText(String.format(FORMAT,
							TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished),
							TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished) - 
							TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished)))); 
				}
				public void onFinish() {
					// When time runs out the round ends and every placed object is hidden.
					showGameFinished();
					freezeScreen();
				}
			}.start();
			
		}
		if (!StringUtils.isEmpty(dto.getLevelColor())) {
			// Color.parseColor throws on a string it cannot parse.
			textView.setTextColor(Color.parseColor(dto.getLevelColor()));
		}
		// Keeps the counter above the views that are added later.
		textView.bringToFront();
	}

	private void maintainAugmentR() {
		if(augScreen==null)
			augScreen = new AugmentedView(this,dto,targetPointer);
		// Added last in each pass, so the overlay stays above the other views.
		addContentView(augScreen, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
	}

	/* Adds the BeyondAR View */
	private void addBeyondARView() {
		if(mBeyondarGLSurfaceView==null)
			mBeyondarGLSurfaceView = new BeyondarGLSurfaceView(this);
		mBeyondarGLSurfaceView.setVisibility(View.VISIBLE);
		addContentView(mBeyondarGLSurfaceView, new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
	}

	/**
	 * Invalidates the overlay, ignoring any failure there, then rethrows the error unchecked.
	 */
	public void handleError(Exception e) {
		try {
			augScreen.invalidate();
		} catch (Exception ignoredException) {
		}
		throw new RuntimeException(e);
	}

	public AugmentedView getAugScreen() {
		return augScreen;
	}

	public void setAugScreen(AugmentedView augScreen) {
		this.augScreen = augScreen;
	}

	/**
	 * Starts the next round: it counts an attempt, resets the overlay, rotates the target position
	 * and object, and rebuilds the markers while lives remain.
	 */
	public void playNewGame() {
		scoreManager.incrementNoOfAttempts();
		augScreen.resetGame();
		// Cycles through all eleven locations, wrapping from 10 back to 0.
		if(++currentVector>=locations.length){
			currentVector=0;
		}
		handler.removeCallbacksAndMessages(null);
		currentLife++;
		if(++targetObjectsCurrentIndex==targetObjects.length){
			targetObjectsCurrentIndex=0;
		}
		if(!StringUtils.isEmpty(dto.getNoOfLives())){
			// With 3 lives, the third call raises currentLife to 4, so the game finishes instead
			// of building a fourth round.
			if(currentLife<=noOFLives){
				createMarkers();
				augScreen.showHelpArrow(false);
				handler.postDelayed(this, HELP_ARROW_TIMEOUT);
				textView.setText((currentLife - 1) + "/" + noOFLives);
				
			}else{
				showGameFinished();
			}
		}else{
			// In countdown mode rounds continue until the timer's onFinish ends the game.
			createMarkers();
			augScreen.showHelpArrow(false);
			handler.postDelayed(this, HELP_ARROW_TIMEOUT);
		}
	}

	/**
	 * Posted through the handler, so it runs on the main thread after the delay.
	 */
	public void run() {
		augScreen.showHelpArrow(true);
	}

	private void showGameFinished() {
		// Set first, so a recreation or a resume after this point goes straight back to the
		// finished state.
		gameFinished=true;
		augScreen.showHelpArrow(false);
		scoreManager.updateScoreDetails(0);
		String sucessCongratestext=dto.getSuccessText();
		if(!StringUtils.isEmpty(sucessCongratestext)){
			helpPopUp.setEditKey("successText");
			// With success text, the player confirms in the pop-up before moving on; without it,
			// the move happens after two seconds.
			helpPopUp.showDialog(sucessCongratestext,this,false,new View.OnClickListener() {
				public void onClick(View view) {
					moveToNextLevel();
				}
			},gameDto);
		}else{
			new ScreenDelayHandler(this).postDelayed(new Runnable() {
				public void run() {
					moveToNextLevel();
				}
			}, 2000);
		}
		handler.removeCallbacksAndMessages(null);
		if(!StringUtils.isEmpty(dto.getNoOfLives())){
			// Shows the counter as full, e.g. "3/3", or a countdown of 00:00.
			textView.setText(noOFLives + "/" + noOFLives);
		}else{
			textView.setText(TIMEOUT_INIT);
		}
	}

	@Override
	public void swipeRight() {
		screenManager.moveToSpecificLevel(null, false,true);
	}

	@Override
	public void swipeLeft() {
		screenManager.moveToNextLevel(true);
	}
	public void freezeScreen(){
		// Every object sits in list 0 of the world, so this hides the target and the obstructing
		// objects alike.
		BeyondarObjectList objectList = mWorld.getBeyondarObjectList(0);
		for (int i = 0; i < objectList.size(); i++) {
			objectList.get(i).setVisible(false);
		}
	}
	
	/**
	 * Returns true only when the camera permission is already held; otherwise it asks the user
	 * with the rationale string and returns false.
	 */
	public boolean getCameraPermission(int requestCode){
		 if (EasyPermissions.hasPermissions(this, permissions)) {
			 return true;
		 }else{
			 EasyPermissions.requestPermissions(this, getResources().getString(R.string.camera_permission),
					 requestCode, permissions);
			 return false;
		 }
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Forwarding to EasyPermissions is what triggers onPermissionsGranted or
		// onPermissionsDenied.
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Forward results to EasyPermissions
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
	}

	/**
	 * The request code selects the continuation: the resume path for PERMISSION_ONRESUME, or
	 * rebuilding the background views for PERMISSION_CAMERA_SURFACE.
	 */
	@Override
	public void onPermissionsGranted(int requestCode, List<String> perms) {
	        // Some permissions have been granted
		if(requestCode==PERMISSION_ONRESUME)
	        afterPermissionFromResume();
		else if(requestCode==PERMISSION_CAMERA_SURFACE){
			maintainCamera();
		}
	}

	/**
	 * On any denial, the screen manager moves away to another level based on the current screen
	 * config.
	 */
	@Override
	public void onPermissionsDenied(int requestCode, List<String> perms) {
		screenManager.moveToSpecificLevel(dto);
	}
}
