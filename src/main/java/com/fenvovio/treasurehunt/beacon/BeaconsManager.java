/*
 * Drives the beacon scanner screen of a level: onCreate wires views and buttons once, onResume
 * picks an Estimote ranging or nearable scanner from the level's beacon type and starts it, and
 * onPause stops it and releases the wake lock, so onResume must run before onPause or
 * unBindService. Every distance reading comes back through onBeaconDetectSuccess, which resizes
 * both indicator circles, refreshes the distance labels, then forwards the reading to the listener
 * passed to onCreate. All lifecycle work is skipped when the level config has no beacon id, and
 * bluetooth work is skipped on devices without bluetooth.
 */
package com.fenvovio.treasurehunt.beacon;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fenvovio.treasurehunt.BaseActivity;
import com.fenvovio.treasurehunt.CompassRouteMapActivity;
import com.fenvovio.treasurehunt.R;
import com.fenvovio.treasurehunt.constants.BeaconTypeKeys;
import com.fenvovio.treasurehunt.constants.IntentKeys;
import com.fenvovio.treasurehunt.constants.LevelTypes;
import com.fenvovio.treasurehunt.dto.BeaconParamsDto;
import com.fenvovio.treasurehunt.dto.GameConfigDto;
import com.fenvovio.treasurehunt.dto.ScreenConfigDto;
import com.fenvovio.treasurehunt.ui.TapListener;
import com.fenvovio.treasurehunt.utils.CompassUtils;
import com.fenvovio.treasurehunt.utils.FontUtils;
import com.fenvovio.treasurehunt.utils.ResourceDisplayUtils;
import com.fenvovio.treasurehunt.utils.StringUtils;
import com.fenvovio.treasurehunt.utils.UiUtils;

public class BeaconsManager implements OnbeaconDetectListener {

    /**
     * Request code for the system enable-bluetooth dialog; onActivityResult re-checks bluetooth
     * only when the returning request carries this code.
     */
    public static final int REQUEST_ENABLE_BT = 1234;
    private Activity activity;
    private ScreenConfigDto dto;
    private BeaconIndicatorCircle beaconCircle;
    private BeaconIndicatorCircle beaconCircleIndicator;

    private TextView debugTextView;

    private TextView distanceScannerTextPrefix;
    private TextView iReachedButtonScanner;
    private IBeacon beacon;
    private GameConfigDto gameConfig;
    private RelativeLayout beaconScannerParentLayout;
    private OnbeaconDetectListener listener;
    private TextView beaconCenterDistance;

    public boolean isbeaconEnabled() {
        return isbeaconEnabled;
    }

    /**
     * Set once in onCreate from whether the level's beacon id is non-empty; each public lifecycle
     * method checks it, because the scanner views are looked up only when it is true.
     */
    private boolean isbeaconEnabled;
    /**
     * Latest reported distance; it stays at the float default 0 until the first reading, so the
     * label set up in onCreate first shows a distance of 0.
     */
    private float beaconDistance;


    /**
     * Set when the player opens the scanner by tapping the circle button; showScannerLayout with
     * respectManualOpen true then leaves the layout swap alone.
     */
    private boolean isManuallyOpened = false;

    public BeaconsManager() {
    }

    /**
     * Must run before the other lifecycle methods, since it stores the activity, config and
     * listener they use; the parent container is the view hidden whenever the scanner layout is
     * shown.
     */
    public void onCreate(final BaseActivity activity, OnbeaconDetectListener listener,
                         final ScreenConfigDto dto, final GameConfigDto gameConfiguration, final View parentContainer) {

        this.activity = activity;
        this.dto = dto;
        this.listener = listener;
        gameConfig = gameConfiguration;
        isbeaconEnabled = !StringUtils.isEmpty(dto.getBeaconId());
        if (isbeaconEnabled) {
            // Scanner views are looked up only for beacon levels, so they stay null otherwise.
            beaconScannerParentLayout = (RelativeLayout) activity.findViewById(R.id.beaconScanner);
            beaconCircle = (BeaconIndicatorCircle) beaconScannerParentLayout.findViewById(R.id.beaconCircle);
            beaconCircle.init(activity, gameConfiguration, this.dto);
            beaconCircleIndicator = (BeaconIndicatorCircle) activity.findViewById(R.id.beaconCircle);
            beaconCircleIndicator.init(activity, gameConfiguration, this.dto);
            debugTextView = (TextView) beaconScannerParentLayout.findViewById(R.id.debug_view1);
            beaconCenterDistance = (TextView) beaconScannerParentLayout
                    .findViewById(R.id.beaconCenterDistance);

            // The wake lock created here is acquired in onResume and released in onPause.
            activity.createWakeLock();
            // Overwrites any range from the level config with 5 for every beacon screen.
            this.dto.setBeaconRange(5);
            //check if game is beacon navigation level
            if(dto.getLevelType().equals(LevelTypes.BEACON.toString())){
                // show beacon screen by default

                showScannerLayout(gameConfiguration,parentContainer,false);
                // if help text is provided show it instead of clue button
                String helpText = this.dto.getHelpText();
                if(!StringUtils.isEmpty(helpText)){
                    TextView helpView = (TextView) activity.findViewById(R.id.helpTextPrefix);
                    FontUtils.setInformationTextStyle(gameConfiguration, helpText, helpView);
                    ImageView clueButton = (ImageView) activity.findViewById(R.id.commonFooterImageHelp);
                    // Disabling clue toggle button using drawable if help text is provided
                    View clueButtonDisabled = activity.findViewById(R.id.commonFooterImageHelpDisabled);
                    clueButtonDisabled.setVisibility(View.VISIBLE);
                    clueButton.setVisibility(View.GONE);
                }
                // Runs after the help-text branch, so when both help text and a route map are set,
                // the clue button becomes visible again and opens the route map instead of staying
                // disabled.
                String staticRouteMap = this.dto.getRouteMap();
                if(!StringUtils.isEmpty(staticRouteMap)){
                    ImageView clueButton = (ImageView) activity.findViewById(R.id.commonFooterImageHelp);
                    View clueButtonDisabled = activity.findViewById(R.id.commonFooterImageHelpDisabled);
                    clueButtonDisabled.setVisibility(View.GONE);
                    clueButton.setVisibility(View.VISIBLE);
                    clueButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The route map string travels as an extra keyed by
                            // IntentKeys.routemap.
                            Intent intent = new Intent(activity, CompassRouteMapActivity.class);
                            intent.putExtra(IntentKeys.routemap.toString(),staticRouteMap);
                            activity.startActivity(intent);

                        }
                    });

                }
            }
            else {
                // keep hidden by default, open on click of circle button
                final ImageView gpsIndicator = (ImageView) activity.findViewById(R.id.gpsIndicatorMain);
                // For non-beacon levels the GPS indicator is replaced by the circle button, whose
                // needle spins until the player opens the scanner.
                gpsIndicator.setVisibility(View.GONE);
                final RelativeLayout layoutCircle = (RelativeLayout) activity.findViewById(R.id.circleLayout);
                layoutCircle.setVisibility(View.VISIBLE);
                layoutCircle.bringToFront();
                final ImageView scanLine = (ImageView) activity.findViewById(R.id.scanLine);
                rotateScannerNeedle(scanLine);
                // Tapping stops the small needle, swaps to the scanner (whose own needle starts in
                // showScannerLayout) and records the manual open.
                layoutCircle.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        stopRotateScannerNeedle(scanLine);
                        showScannerLayout(gameConfiguration, parentContainer, false);
                        isManuallyOpened = true;
                    }
                });

                ImageView closeButton = (ImageView) beaconScannerParentLayout.findViewById(R.id.closeButton);

                ResourceDisplayUtils.displayImage(closeButton,gameConfiguration.getThemeImages().getCloseIcon(), beaconScannerParentLayout.getContext());
                // Closing reverses the swap: the parent container returns, the scanner's needle
                // stops and the circle button's needle starts spinning again.
                closeButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        parentContainer.setVisibility(View.VISIBLE);
                        beaconScannerParentLayout.setVisibility(View.GONE);
                        stopRotateScannerNeedle((ImageView)beaconScannerParentLayout.findViewById(R.id.scanLine));
                        rotateScannerNeedle(scanLine);
                    }
                });
            }

            // Runs for both level kinds, after the scanner layout has been found.
            setupDistanceAndIReachedButton(activity);

            // Without bluetooth support no enable prompt is shown, and onResume and onPause skip
            // scanning too.
            if (CompassUtils.isBuetoothSupported(activity)) {
                checkForBluetooth(activity, this.dto);
            }
            TextView devModeBtn=(TextView)beaconScannerParentLayout.findViewById(R.id.devmode);
            devModeBtn.setVisibility(View.VISIBLE);

            // Outside production mode, the dev-mode view's TapListener calls moveToNextLevel so a
            // tester can skip the beacon search.
            if(!UiUtils.isInProductionMode(activity)){
                beaconScannerParentLayout.findViewById(R.id.devmode).setOnTouchListener(new TapListener(5) {
                    @Override
                    public void executeAction(View view, MotionEvent event) {
                        activity.moveToNextLevel();
                    }
                });
            }
        }
    }

    /**
     * Called after the enable-bluetooth dialog closes; re-checking means a refusal brings the
     * dialog up again.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (isbeaconEnabled && CompassUtils.isBuetoothSupported(activity)) {
            if (requestCode == REQUEST_ENABLE_BT) {
                checkForBluetooth(activity, dto);
            }
        }
    }

    /**
     * Builds a fresh scanner on every resume from the level's beacon type name: Nearable uses
     * nearable discovery, Proximity uses ranging. valueOf throws IllegalArgumentException for a
     * name with no matching constant, and any other constant reaches the RuntimeException.
     */
    public void onResume() {
        if (isbeaconEnabled && CompassUtils.isBuetoothSupported(activity)) {
            BeaconTypeKeys beaconType = BeaconTypeKeys.valueOf(dto.getBeaconType());

            switch (beaconType) {
                case Nearable:
                    beacon = new EstimoteNearableImpl();
                    break;
                case Proximity:
                    beacon = new EstimoteBeaconImpl();
                    break;
                default:
                    throw new RuntimeException("Unknown Beacon Type");
            }
            // This manager is the scanner's listener, so readings reach onBeaconDetectSuccess here
            // before the outer listener.
            beacon.onResume(activity, this, dto);
            ((BaseActivity) activity).acquireWakeLock();
        }
    }

    /**
     * Stops the scanner created in onResume and releases the wake lock acquired there.
     */
    public void onPause() {
        if (isbeaconEnabled && CompassUtils.isBuetoothSupported(activity)) {
            unBindService();
            ((BaseActivity) activity).releaseWakeLock();
        }
    }

    /**
     * Relies on onResume having created the scanner; before that, beacon is still null.
     */
    public void unBindService() {
        if (isbeaconEnabled && CompassUtils.isBuetoothSupported(activity)) {
            beacon.onPause();
        }
    }

    /**
     * Starts the system enable request only when bluetooth is off; the answer returns through
     * onActivityResult with REQUEST_ENABLE_BT.
     */
    private void checkForBluetooth(Activity activity, ScreenConfigDto dto) {
        boolean enabled = CompassUtils.isBluetoothEnabled(activity);
        if (!enabled) {
            Intent enableBtIntent = new Intent(
                    BluetoothAdapter.ACTION_REQUEST_ENABLE);
            activity.startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
        }
    }

    /**
     * Both circles take the distance as their radius, so a reading of 8 sets radius 8 on each;
     * then the labels update and the reading is passed on to the listener given to onCreate.
     */
    @Override
    public void onBeaconDetectSuccess(BeaconParamsDto beaconParams) {
        beaconDistance = beaconParams.getDistance();
        beaconCircle.setRadius(beaconDistance);
        beaconCircleIndicator.setRadius(beaconDistance);
		// Debug details are written only while the debug view is shown.
		if (debugTextView.getVisibility() == View.VISIBLE) {
            debugTextView.setTextColor(Color.BLACK);
			debugTextView.setText("Distance : " + beaconParams.getDistance()
					+ "\n" + "Power : " + beaconParams.getPower() + "\n"
					+ "Proximity : " + beaconParams.getProximity() + "\n"
					+ "UUID : " + beaconParams.getProximityUUID()
					+ "\n");
		}

        CompassUtils.displayDistance(activity, beaconDistance,
                distanceScannerTextPrefix, gameConfig,
                gameConfig.getRemainingDistanceText());

        // The centre label uses its own fixed format instead of the configured remaining-distance
        // text.
        CompassUtils.displayDistance(activity, beaconDistance, beaconCenterDistance, gameConfig, "~ []");

        // The configured radar colour must be a string Color.parseColor accepts, or it throws
        // IllegalArgumentException.
        if (beaconCenterDistance != null && !StringUtils.isEmpty(gameConfig.getBeaconRadarDistanceIndicatorColor())) {
            beaconCenterDistance.setTextColor(Color.parseColor(gameConfig.getBeaconRadarDistanceIndicatorColor()));
        }

        listener.onBeaconDetectSuccess(beaconParams);
    }

    /**
     * Sets up the scanner's distance label and the I-reached button, which advances the level on
     * tap whatever the current distance.
     */
    private void setupDistanceAndIReachedButton(final BaseActivity activity) {
        distanceScannerTextPrefix = (TextView) beaconScannerParentLayout
                .findViewById(R.id.distanceTextPrefix);
        iReachedButtonScanner = (TextView) beaconScannerParentLayout
                .findViewById(R.id.ireached);

        CompassUtils.displayDistance(activity, beaconDistance,
                distanceScannerTextPrefix, gameConfig,
                gameConfig.getRemainingDistanceText());

        String color = gameConfig.getCompassDistanceTextColor();
        if (!StringUtils.isEmpty(color)) {
            iReachedButtonScanner.setTextColor(Color.parseColor(color));
        }

        iReachedButtonScanner.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                activity.moveToNextLevel();

            }
        });

        UiUtils.setUpButtonBackground(dto, gameConfig,
                iReachedButtonScanner);
        UiUtils.setHtmlText(
                activity.getResources().getString(R.string.i_reached),
                iReachedButtonScanner, gameConfig);

    }
    /**
     * Starts the rotate_around_center view animation that stopRotateScannerNeedle clears.
     */
    private void rotateScannerNeedle(final ImageView img){
        Animation animation = AnimationUtils.loadAnimation(img.getContext(), R.anim.rotate_around_center);
        img.startAnimation(animation);
    }

    private void stopRotateScannerNeedle(final ImageView img){
        img.clearAnimation();
        cancelAnimation(img);
    }

    /**
     * ViewPropertyAnimator cancel runs only on Ice Cream Sandwich and later; clearAnimation in
     * stopRotateScannerNeedle handles the view Animation on every version.
     */
    public void cancelAnimation(View image) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            image.animate().cancel();
        }
    }

    /**
     * Sizes the scanner circle to a square of the screen width and restarts its needle every time;
     * with respectManualOpen true the layout swap happens only if the player has not yet opened
     * the scanner by tapping, otherwise it always happens.
     */
    public void showScannerLayout(GameConfigDto gameConfig, View parentContainer, boolean respectManualOpen) {
        // stretch to width
        beaconCircle.getLayoutParams().width = UiUtils.getDisplayMetric(activity).widthPixels;
        beaconCircle.getLayoutParams().height = UiUtils.getDisplayMetric(activity).widthPixels;
        final ImageView scanLine = (ImageView) beaconScannerParentLayout.findViewById(R.id.scanLine);
        rotateScannerNeedle(scanLine);
        if (respectManualOpen) {
            if (!isManuallyOpened) {
                showScannerLayout(gameConfig, parentContainer);
            }
        } else {
            showScannerLayout(gameConfig, parentContainer);

        }
    }


    /**
     * Swaps the level's own container for the scanner layout; the close button swaps them back.
     */
    public void showScannerLayout(GameConfigDto gameConfig, View parentContainer){

            parentContainer.setVisibility(View.GONE);
            beaconScannerParentLayout.setVisibility(View.VISIBLE);

    }

}
