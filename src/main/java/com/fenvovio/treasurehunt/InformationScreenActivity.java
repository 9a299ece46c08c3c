/*
 * Builds one treasure-hunt information screen from the current screen and game configuration read
 * from SQLite, filling its header, text, footer, images and up to three bottom buttons. When the
 * screen has non-zero target coordinates, it runs a compass and location listener. onResume starts
 * that listener after the location permission check and onPause stops it. Location fixes are
 * measured against the target to show popups near or at the destination and to track GPS accuracy,
 * helped by a self-reposting 30 s timer. Beacon detection, buttons and swipes all advance the
 * hunt, usually by recording a score update of 0 and then moving to the next level. scoreManager
 * is created last in onCreate and is driven from onResume and onPause.
 */
package com.fenvovio.treasurehunt;

import android.content.Intent;
import android.graphics.Color;
import android.hardware.SensorManager;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.fenvovio.treasurehunt.beacon.BeaconsManager;
import com.fenvovio.treasurehunt.beacon.OnbeaconDetectListener;
import com.fenvovio.treasurehunt.constants.EditModeType;
import com.fenvovio.treasurehunt.constants.ImageScaleType;
import com.fenvovio.treasurehunt.constants.IntentKeys;
import com.fenvovio.treasurehunt.dataacess.TreasureHuntSqlLiteAccess;
import com.fenvovio.treasurehunt.dto.BeaconParamsDto;
import com.fenvovio.treasurehunt.dto.EditModeBuilder;
import com.fenvovio.treasurehunt.dto.EditModeDto;
import com.fenvovio.treasurehunt.dto.GameConfigDto;
import com.fenvovio.treasurehunt.dto.ScreenConfigDto;
import com.fenvovio.treasurehunt.manager.ScoreManager;
import com.fenvovio.treasurehunt.manager.ScreenManager;
import com.fenvovio.treasurehunt.ui.ScreenDelayHandler;
import com.fenvovio.treasurehunt.ui.TapListener;
import com.fenvovio.treasurehunt.utils.CompassUtils;
import com.fenvovio.treasurehunt.utils.EditGameUtils;
import com.fenvovio.treasurehunt.utils.FontUtils;
import com.fenvovio.treasurehunt.utils.ResourceDisplayUtils;
import com.fenvovio.treasurehunt.utils.StringUtils;
import com.fenvovio.treasurehunt.utils.UiUtils;

import java.util.List;

import pub.devrel.easypermissions.EasyPermissions;

/**
 * This one instance is registered as the compass listener, the beacon detect listener and the
 * EasyPermissions callback target, so each of those callbacks arrives in the methods below.
 */
public class InformationScreenActivity extends BaseActivity implements CompassManager.OnChangedListener, OnbeaconDetectListener, EasyPermissions.PermissionCallbacks{
    
    // location listener operations, also used as permission request codes
    private static final int START = 1;
    /**
     * Each operation code is passed as the permission request code, so onPermissionsGranted can
     * run the same operation once the user grants access.
     */
    private static final int STOP = 2;

    /**
     * Loaded in onCreate and read by almost every method; when its latitude and longitude are both
     * zero, the whole compass path is skipped.
     */
    private ScreenConfigDto dto;
    private GameConfigDto gameDto;
    /**
     * Assigned only when the compass is enabled; onLocationChanged measures each user fix against
     * it.
     */
    private Location targetLocation;
    
    private SensorManager sensorManager;
    /**
     * Created only on the compass path in onCreate; startListener and stopListener touch it only
     * behind the same isCompassDisabled check.
     */
    private CompassManager compassManager;
    private ImageView gpsIndicatorMain;
    private TextView centerButton;
    private TextView leftButton;
    private TextView rightButton;
    private CompassUtils.CompassPopupManager popupManager;
    
    private RelativeLayout infoParentContainer;


    private TreasureHuntSqlLiteAccess sqlLiteAccess = new TreasureHuntSqlLiteAccess(this);
    private BeaconsManager beaconsManager = new BeaconsManager();
    protected Handler timerTimeout = new Handler(Looper.getMainLooper());
    /**
     * The value -1 means no accurate fix has been seen yet, so the first inaccurate fix already
     * counts as more than 30 s without good accuracy.
     */
    private long lastTimeWithGoodGPSAccuracy = -1;
    /**
     * Starting this timestamp and the next one at creation time makes the first GPS alerts wait at
     * least 30 s.
     */
    private long lastTimeGPSAccuracyAlertViewShown = System.currentTimeMillis();
    private long lastTimeLocationFound = System.currentTimeMillis();

    /**
     * Constructed at the end of onCreate; the click handlers set up earlier use it only when they
     * fire.
     */
    private ScoreManager scoreManager;
    private ScreenManager screenManager = new ScreenManager(this);
    private String[] permissions = { android.Manifest.permission.ACCESS_FINE_LOCATION };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_information_screen);

        RelativeLayout textLayout = (RelativeLayout) findViewById(R.id.textRelativeLayout);
        RelativeLayout mailLayout = (RelativeLayout) findViewById(R.id.mail_layout);

        centerButton = (TextView) findViewById(R.id.centerButton);
        leftButton = (TextView) findViewById(R.id.example);
        rightButton = (TextView) findViewById(R.id.nextPage);

        gpsIndicatorMain = (ImageView) findViewById(R.id.gpsIndicatorMain);
        // Both configurations must be loaded first, because every layout decision below depends on
        // them.
        dto = sqlLiteAccess.getCurrentScreenConfig();

        gameDto = sqlLiteAccess.getGameConfiguration();
        popupManager = new CompassUtils.CompassPopupManager(this, gameDto);

        //set layout items background
        UiUtils.setLayoutBackgroundColor(this, R.id.clueIconContainer, R.id.genericIcon, R.id.genericHeading, R.id.confirmation_text, R.id.instructionImageText, R.id.compassIconBig, R.id.footerText, R.id.linearLayout1, R.id.mailIcon);

        UiUtils.setScrollBar(gameDto, this);

        // A screen background is applied only when the configuration names one; otherwise the
        // layout keeps its default.
        if (!StringUtils.isEmpty(dto.getScreenLayoutBackground())) {

            ResourceDisplayUtils.displayBackGround(textLayout, dto.getScreenLayoutBackground(),dto.getScreenLayoutBackgroundAttr(),this);
        }

        // Text goes through getTextWithScoreUpdated before styling; the header, footer and image
        // text are handled the same way.
        FontUtils.setInformationTextStyle(this, gameDto, UiUtils.getTextWithScoreUpdated(this, dto.getInstructionText()), R.id.confirmation_text);

        UiUtils.setUpHelpTextAction(this, dto, gameDto);
        infoParentContainer = (RelativeLayout) findViewById(R.id.parentContainer);
        // The beacon manager must be initialised before the swipe decision and the edit-mode list,
        // because both ask isbeaconEnabled.
        beaconsManager.onCreate(this, this, dto, gameDto, infoParentContainer);

        // The first enableSwipe argument is true only when the next screen was already visited or
        // the screen has neither compass nor beacon. Screens with a location or beacon goal must
        // otherwise be completed first.
        if (UiUtils.isNextScreenVisited(sqlLiteAccess, dto)) {
            enableSwipe(true, true);
        } else {
            if (isCompassDisabled(dto)) {
                //if neither compass nor beacon is there, only then we need to enable the swipe. if either compass or beacon is enabled then disable swipe.
                if (!beaconsManager.isbeaconEnabled()) {
                    enableSwipe(true, true);
                } else {
                    enableSwipe(false, true);
                }
            } else {
                enableSwipe(false, true);
            }
        }
        
        // The clue bag is enabled for every value of the flag except 1.
        if(dto.getDisableClueBag()!=1){
            UiUtils.enableClueBag(this);
        }

        // The edit-mode mapping is built once and used twice: by getGameSetup here and by
        // enterEditModeClickEvents near the end.
        List<EditModeDto> mapper = getEditModeEvents();

        UiUtils.getGameSetup(this, gameDto, dto, mapper);
        setUpCompass();

        if (!StringUtils.isEmpty(dto.getInstructionHeaderIcon())) {
            ImageView genericIcon = ((ImageView) findViewById(R.id.genericIcon));
            genericIcon.setVisibility(View.VISIBLE);
            ResourceDisplayUtils.displayImage(genericIcon, dto.getInstructionHeaderIcon(), this,true);
        }

        if (!StringUtils.isEmpty(dto.getInstructionFooterText())) {
            ((TextView) findViewById(R.id.footerText)).setVisibility(View.VISIBLE);
            FontUtils.setInformationTextStyle(this, gameDto, UiUtils.getTextWithScoreUpdated(this, dto.getInstructionFooterText()), R.id.footerText);
        }

        ImageView instructionCompassIcon = (ImageView) findViewById(R.id.compassIconBig);
        instructionCompassIcon.setTag(1);
        UiUtils.setInstructionImage(dto.getInstructionIcon(), instructionCompassIcon, this);

        // Step progress is shown only for screens with a level number; the game-level colour is
        // applied when set, and a newline is passed as the separator.
        if (!StringUtils.isEmpty(dto.getLevelNumber())) {
            TextView commonFooterText = (TextView) findViewById(R.id.commonFooterText);
            if (!StringUtils.isEmpty(gameDto.getLevelColor())) {
                commonFooterText.setTextColor(Color.parseColor(gameDto.getLevelColor()));
            }
            commonFooterText.setText(UiUtils.getStepProgress(this, dto, gameDto, "\n"));
        }

        String headerText = dto.getInstructionHeader();
        if (!StringUtils.isEmpty(headerText)) {
            // The score-substituted header is written back into dto because
            // setInstructionHeaderTextStyle reads the header from dto rather than taking the text.
            dto.setInstructionHeader(UiUtils.getTextWithScoreUpdated(this, headerText));
            findViewById(R.id.genericHeading).setVisibility(View.VISIBLE);
            FontUtils.setInstructionHeaderTextStyle(this, gameDto, dto, R.id.genericHeading);
        }

        if (!StringUtils.isEmpty(dto.getPreviewButtonText())) {
            // The preview button is made visible before avoidOverLapOfButtons runs, so the frame
            // weights count it; tapping it opens the route map with the preview image.
            leftButton.setVisibility(View.VISIBLE);
            avoidOverLapOfButtons();
            FontUtils.setButtonTextStyle(this, gameDto, dto.getPreviewButtonText(), R.id.example);
            leftButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(InformationScreenActivity.this, CompassRouteMapActivity.class);
                    intent.putExtra(IntentKeys.routemap.toString(),dto.getPreviewImage());
                    startActivity(intent);
                }
            });
        }                          

        String imageName=dto.getInstructionImage();

        if(!StringUtils.isEmpty(imageName)){
            LinearLayout clueIconContainer = (LinearLayout) findViewById(R.id.clueIconContainer);
            ImageView clueIcon = (ImageView) findViewById(R.id.clueIcon);
            clueIconContainer.setVisibility(View.VISIBLE);
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mailLayout.getLayoutParams();
            // The mail layout is placed above the clue image container so the two do not overlap.
            params.addRule(RelativeLayout.ABOVE, R.id.clueIconContainer);

                // An optional scale type follows a colon, for example "map.png:Left" gives
                // {"map.png", "Left"} and the Left case. Enum.valueOf throws
                // IllegalArgumentException for a name that is not an ImageScaleType constant.
                String[] splitArray = imageName.split(":");
                //the image path may carry a scale type after ':'
                if (splitArray.length > 1) {
                    ImageScaleType instructionType = ImageScaleType.valueOf(splitArray[1]);

                    LinearLayout gravityContainer = (LinearLayout) findViewById(R.id.clueIconContainer);
                    LinearLayout.LayoutParams gravityImage;

                    switch (instructionType) {
                        case Left:
                            // Only Left also sets the image's own layout gravity; Right and
                            // Centered set gravity on the container alone.
                            reduceTheSizeOfImage(clueIcon);
                            gravityContainer.setGravity(Gravity.LEFT);
                            gravityImage = (LinearLayout.LayoutParams) clueIcon.getLayoutParams();
                            gravityImage.gravity = Gravity.LEFT;
                            break;
                        case Right:
                            reduceTheSizeOfImage(clueIcon);
                            gravityContainer.setGravity(Gravity.RIGHT);
                            break;
                        case Centered:
                            reduceTheSizeOfImage(clueIcon);
                            gravityContainer.setGravity(Gravity.CENTER);
                            break;
                        case Stretched:
                            // Stretched fills the width and distorts the image with FIT_XY, and
                            // sets a negative bottom margin on the mail layout's parameters.
                            ViewGroup.LayoutParams lp = clueIcon.getLayoutParams();
                            lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
                            clueIcon.setScaleType(ImageView.ScaleType.FIT_XY);
                            clueIcon.setPadding(0, 0, 0, 0);
                            params.setMargins(0, 0, 0, -25);
                            break;
                        default:
                            reduceTheSizeOfImage(clueIcon);
                            break;
                    }
                } else {
                    // With no suffix, the image keeps its size and is drawn from the top-left with
                    // FIT_START.
                    clueIcon.setScaleType(ImageView.ScaleType.FIT_START);
                }
                // The full name, including any ":scale" suffix, is handed to displayImage.
                ResourceDisplayUtils.displayImage(clueIcon, imageName, this);
        }

        if(!StringUtils.isEmpty(dto.getMessageIcon())){
            ImageView messageIcon = (ImageView) findViewById(R.id.mailIcon);
            ResourceDisplayUtils.displayImage(messageIcon, dto.getMessageIcon(), this);
            messageIcon.setVisibility(View.VISIBLE);
            // With a message icon, the text layout takes its margins from four dimension resources
            // so the text clears the icon.
            RelativeLayout.LayoutParams param = (RelativeLayout.LayoutParams) textLayout.getLayoutParams();
            int left = (int) getResources().getDimension(R.dimen.mail_icon_left_pad);
            int right = (int) getResources().getDimension(R.dimen.mail_icon_right_pad);
            int top = (int) getResources().getDimension(R.dimen.mail_icon_top_pad);
            int bottom = (int) getResources().getDimension(R.dimen.mail_icon_bottom_pad);
            param.setMargins(left, top, right, bottom);
            textLayout.setLayoutParams(param);
        }


        // This runs after the preview button is set up, so the layout pass inside
        // activeRightButton or activeCenterButton sees the left button.
        setUpNextButton(dto, gameDto);

        String instructionImageText = UiUtils.getTextWithScoreUpdated(this, dto.getInstructionImageText());

        if (!StringUtils.isEmpty(instructionImageText)) {
            TextView imageText = (TextView) findViewById(R.id.instructionImageText);
            imageText.setVisibility(View.VISIBLE);

            // When image text is present, the instruction icon becomes that text's background and
            // the big compass icon is hidden.
            ResourceDisplayUtils.displayBackGround(imageText, dto.getInstructionIcon(),dto.getInstructionIconAttr(),this);
            FontUtils.setInformationTextStyle(this, gameDto, instructionImageText, R.id.instructionImageText);
            findViewById(R.id.compassIconBig).setVisibility(View.GONE);
        }

        // Sensor, compass manager, target location and wake lock are created only here. Every
        // later compass call is guarded by the same isCompassDisabled check.
        boolean compassFound = !isCompassDisabled(dto);
        if (compassFound) {

            sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
            compassManager = new CompassManager(this, sensorManager);
            targetLocation = getTargetLocation();
            createWakeLock();

            ((TextView)findViewById(R.id.devmode)).setVisibility(View.VISIBLE);
            if (!UiUtils.isInProductionMode(this))
            {
                findViewById(R.id.devmode).setOnTouchListener(new TapListener(5) {
                    @Override
                    public void executeAction(View view, MotionEvent mEvent) {
                        moveToNextLevel();
                    }
                });
            }

            // The first LocationTimer run comes after 30 s, and each run reposts itself.
            timerTimeout.postDelayed(new LocationTimer(), 30000);
        }


        centerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                scoreManager.updateScoreDetails(0);
                moveToNextLevel();
            }
        });
        //On load of the screen set the initial signal strength
        displayGpsSignalStrength(1001);
        
        UiUtils.showNavigateButtons(this, sqlLiteAccess, dto, gameDto);

        EditGameUtils.enterEditModeClickEvents(mapper, gameDto, dto, this);

        // Created last and given savedInstanceState; none of the listeners above call it before
        // they fire.
        scoreManager = new ScoreManager(this, gameDto, dto, savedInstanceState);
        
    }

    /**
     * Lists each editable view with the configuration field it edits and the edit type. Beacon
     * entries and the coordinates snackbar are added only when that feature is active, and the big
     * compass icon is made non-clickable so edit mode owns its taps.
     */
    private List<EditModeDto> getEditModeEvents() {
        ((ImageView) findViewById(R.id.compassIconBig)).setClickable(false);

        EditModeBuilder builder = new EditModeBuilder()
                .withViewId(R.id.clueIcon).withId("instructionImage").withEditModeType(EditModeType.image).add()
                .withViewId(R.id.genericIcon).withId("instructionHeaderIcon").withEditModeType(EditModeType.image).add()
                .withViewId(R.id.genericHeading).withId("instructionHeader").withEditModeType(EditModeType.text).add()
                .withViewId(R.id.confirmation_text).withId("instructionText").withEditModeType(EditModeType.text).add()
                .withViewId(R.id.instructionImageText).withId("instructionImageText").withEditModeType(EditModeType.text).add()
                .withViewId(R.id.compassIconBig).withId("instructionIcon").withEditModeType(EditModeType.image).add()
                .withViewId(R.id.footerText).withId("instructionFooterText").withEditModeType(EditModeType.text).add()
                .withViewId(R.id.mailIcon).withId("messageIcon").withEditModeType(EditModeType.image).add();

        if (beaconsManager.isbeaconEnabled()) {
            builder
                    .withSnackBar(R.id.beaconScanner, R.string.edit_beacon).withEditModeType(EditModeType.beacon).add()
                    .withViewId(R.id.distanceTextPrefix).withId("remainingDistanceText").withEditModeType(EditModeType.themetext).add()
                    .withViewId(R.id.helpTextPrefix).withId("helpText").withEditModeType(EditModeType.text).add()
            ;
        }
        if (!isCompassDisabled(dto)) {
            builder.withSnackBar(R.id.parentContainer, R.string.edit_coordinates).withEditModeType(EditModeType.coordinates).add();
        }
        return builder.build();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results are forwarded after super so the beacon manager can react to what it started,
        // for example a Bluetooth enable request.
        beaconsManager.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Waits for layout because the container width is unknown before then. On each global layout
     * pass the image gets half the container's width, e.g. 720 px gives 360 px, with no padding
     * and a 3 px top margin. The listener stays registered.
     */
    private void reduceTheSizeOfImage(final ImageView instructionImageView)
    {
        final RelativeLayout scrollForView = (RelativeLayout) findViewById(R.id.scrollContainer);
        ViewTreeObserver observer = scrollForView.getViewTreeObserver();
        observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            public void onGlobalLayout() {

                int width = scrollForView.getWidth();
                LinearLayout.LayoutParams viewParams = (LinearLayout.LayoutParams) instructionImageView.getLayoutParams();
                instructionImageView.getLayoutParams().width = width/2;
                instructionImageView.setPadding(0, 0, 0, 0);
                viewParams.setMargins(0, 3, 0, 0);

            }
        }) ;
    }

    /**
     * Spreads the visible buttons over their frames by weight: left and right take 0.5 each; left
     * and center take 0.33 each with a dummy frame balancing the row. A single button gets its own
     * frame, and with no visible button the center frame is shown. If all three are visible, the
     * first case wins and the center frame is hidden.
     */
    public void avoidOverLapOfButtons(){
        LinearLayout exampleFrame      = (LinearLayout) findViewById(R.id.exampleFrame);
        LinearLayout.LayoutParams exampleFrameParam = (LinearLayout.LayoutParams) exampleFrame.getLayoutParams();
        
        LinearLayout centerFrame       = (LinearLayout) findViewById(R.id.centerFrame);
        LinearLayout.LayoutParams centerFrameParam = (LinearLayout.LayoutParams) centerFrame.getLayoutParams();
        
        LinearLayout nextPageFrame     = (LinearLayout) findViewById(R.id.nextPageFrame);
        LinearLayout.LayoutParams nextPageFrameParam = (LinearLayout.LayoutParams) nextPageFrame.getLayoutParams();
        
        LinearLayout dummyFrame        = (LinearLayout) findViewById(R.id.dummyFrame1);
        LinearLayout.LayoutParams dummyFrameParam = (LinearLayout.LayoutParams) dummyFrame.getLayoutParams();

        boolean showExample   = false;
        boolean showCenter    = false;
        boolean showNextPage  = false;
        boolean showDummy     = false;
        
        if(isVisible(leftButton) && isVisible(rightButton)){
            exampleFrameParam.weight = 0.50f;
            nextPageFrameParam.weight = 0.50f;
            showExample   = true;
            showNextPage  = true;
        }else if(isVisible(leftButton) && isVisible(centerButton)){
            exampleFrameParam.weight = 0.33f;
            centerFrameParam.weight = 0.33f;
            dummyFrameParam.weight = 0.33f;
            showExample   = true;
            showCenter    = true;
            showNextPage  = false;
            showDummy  = true;
        }else{
            if(isVisible(leftButton)){
                showExample   = true;
                showNextPage  = false;
            }else if(isVisible(rightButton)){
                showNextPage  = true;
            }else{
                showCenter    = true;
            }
        }
        
        exampleFrame.setVisibility(showExample ? View.VISIBLE : View.GONE);
        centerFrame.setVisibility(showCenter ? View.VISIBLE : View.GONE);
        nextPageFrame.setVisibility(showNextPage ? View.VISIBLE : View.GONE);
        dummyFrame.setVisibility(showDummy ? View.VISIBLE : View.GONE);
        
        exampleFrame.setLayoutParams(exampleFrameParam);
        centerFrame.setLayoutParams(centerFrameParam);
        nextPageFrame.setLayoutParams(nextPageFrameParam);
        dummyFrame.setLayoutParams(dummyFrameParam);
    }

    private boolean isVisible(View view){
        return view.getVisibility()==View.VISIBLE;
    }

    /**
     * Shows the next button only if there is neither compass nor beacon; if next button align = 1 shows the center button, otherwise the right button
     * @param dto
     * @param gameDto
     */    
    private void setUpNextButton(ScreenConfigDto dto, GameConfigDto gameDto) {
        if (!isCompassDisabled(dto) || beaconsManager.isbeaconEnabled()) {
            rightButton.setVisibility(View.GONE);
        } else {
            String alignNextButton = dto.getAlignNextButton();

            String levelAlignNextButton = gameDto.getAlignNextButton();
            if(!StringUtils.isZero(alignNextButton)){
                if (alignNextButton.equals("1")) {
                    activeCenterButton(dto, gameDto);
                }else{
                    activeRightButton(dto, gameDto);
                }
            }else if(!StringUtils.isZero(levelAlignNextButton)){
                if (levelAlignNextButton.equals("1")) {
                    activeCenterButton(dto, gameDto);
                }else{
                    activeRightButton(dto, gameDto);
                }
            }else{
                activeRightButton(dto, gameDto);
            }
        }
        // Button backgrounds are applied in both branches, including when the next button stays
        // hidden.
        UiUtils.setUpButtonBackground(dto,gameDto,rightButton,centerButton,leftButton);
    }

    public void activeRightButton(ScreenConfigDto dto,GameConfigDto gameDto){
        rightButton.setVisibility(View.VISIBLE);
        avoidOverLapOfButtons();
        // The screen's next-button text is fetched with the game's text passed in, which the dto
        // call may fall back to.
        FontUtils.setButtonTextStyle(this, gameDto, dto.getNextButtonText(gameDto.getNextButtonText()), R.id.nextPage);
        rightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                scoreManager.updateScoreDetails(0);
                moveToNextLevel();
            }
        });
    }
    
    public void activeCenterButton(ScreenConfigDto dto,GameConfigDto gameDto){
        centerButton.setVisibility(View.VISIBLE);
        // The right button is hidden before the layout pass, so the frames are weighted for the
        // center button alone.
        rightButton.setVisibility(View.GONE);
        avoidOverLapOfButtons();
        FontUtils.setButtonTextStyle(this, gameDto, dto.getNextButtonText(gameDto.getNextButtonText()), R.id.centerButton);
        centerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                scoreManager.updateScoreDetails(0);
                moveToNextLevel();
            }
        });
    }

    /**
     * Tells whether the compass is disabled, i.e. no target coordinates are set
     *
     * @param dto - screen Meta Data
     * @return true if latitude and longitude are both zero
     */
    public boolean isCompassDisabled(ScreenConfigDto dto) {
        // Exact float comparison: only a target of exactly 0,0 counts as no compass, so a real
        // target at 0,0 would be treated as disabled.
        return dto.getLatitude() == 0f && dto.getLongitude() == 0f;
    }

    /**
     * get the Target Location
     *
     */
    private Location getTargetLocation() {

        float lat = this.dto.getLatitude();
        float lng = this.dto.getLongitude();

        // The empty provider is fine because this Location only holds coordinates for distanceTo.
        Location targetLocation = new Location("");
        targetLocation.setLatitude(lat);
        targetLocation.setLongitude(lng);

        Log.e("lat/long : ", lat + "/" + lng);

        return targetLocation;
    }

    @Override
    protected void onResume() {
        super.onResume();
        beaconsManager.onResume();
        // A missing permission is requested with START as the request code; the listener then
        // starts from onPermissionsGranted instead of here.
        if (!isCompassDisabled(dto)) {
            getCurrentLocationWithPermission(START);
        }

        scoreManager.onResume();
    }

    private void startListener() {


        if (!isCompassDisabled(dto)) {

            if (!UiUtils.isInProductionMode(this)) {
                // The target coordinates are toasted only outside production mode.
                Toast.makeText(this, "lat/long : " + dto.getLatitude() + "/" + dto.getLongitude(), Toast.LENGTH_LONG).show();
            }

            // The wake lock is taken before the compass starts and released in stopListener, so
            // each resume/pause pair is balanced.
            acquireWakeLock();
            compassManager.addOnChangedListener(this);

            compassManager.start();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        beaconsManager.onPause();
        if (!isCompassDisabled(dto)) {
            // Stopping needs no permission check; it only removes this listener and releases the
            // wake lock.
            stopListener();

        }

        scoreManager.onPause();
    }

    private void stopListener() {
        if (!isCompassDisabled(dto)) {
            compassManager.removeOnChangedListener(this);
            compassManager.stop();
            releaseWakeLock();
        }
    }

    @Override
    public void onAccuracyChanged(CompassManager compass) {

    }

    @Override
    public void onLocationChanged(CompassManager compass) {

        //update the location timer
        lastTimeLocationFound = System.currentTimeMillis();

        Location userLocation = compass.getLocation();
        // Location.distanceTo returns metres.
        float differenceInCordinates = userLocation.distanceTo(targetLocation);

        //Accuracy of USER's location
        float accuracy = userLocation.getAccuracy();
        displayGpsSignalStrength(accuracy);
        // Distance popups apply only without a beacon; beacon screens advance through
        // onBeaconDetectSuccess instead.
        if (!beaconsManager.isbeaconEnabled()) {
            // The 15 m margin sets the "close" band above the target range.
            setDestinationReachedMsg(differenceInCordinates, dto.getTargetRangeForLocation(), 15.0);

        }

        checkAccuracy(userLocation);

    }

    @Override
    public void onOrientationChanged(CompassManager compass) {


    }

    private void displayGpsSignalStrength(float length) {
        if (!isCompassDisabled(dto)) {
            CompassUtils.gpsSignalStrengthCheck(this, length, gpsIndicatorMain);
        }
    }
    
    private void showCloseToDestinationButton(){
        ((LinearLayout)findViewById(R.id.centerFrame)).setVisibility(View.VISIBLE);
        centerButton.setVisibility(View.VISIBLE);
        FontUtils.setButtonTextStyle(this, gameDto, getString(R.string.i_reached), R.id.centerButton);
        UiUtils.setUpButtonBackground(dto,gameDto,rightButton,centerButton,leftButton);
    }

    private void setDestinationReachedMsg(double differenceInCordinates, double distance, double margin) {
        double lowerRange = distance;
        double upperRange = lowerRange + margin;


        if (differenceInCordinates < lowerRange) {
            scoreManager.updateScoreDetails(0);
            popupManager.showPopup(2);
        } else if (differenceInCordinates < upperRange){
            if(centerButton.getVisibility()== View.GONE) {
                popupManager.showPopup(1);
                showCloseToDestinationButton();
                FontUtils.setButtonTextStyle(this, gameDto, getString(R.string.i_reached), R.id.ireached);
            }
        }

    }

    @Override
    public void onBeaconDetectSuccess(BeaconParamsDto beaconParams) {
        // Each detection within 4 units schedules its own advance 2000 ms later, so repeated
        // detections inside that window each post another run.
        if (beaconParams.getDistance() <= 4) {
            ScreenDelayHandler handler = new ScreenDelayHandler(this);
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    scoreManager.updateScoreDetails(0);
                    moveToNextLevel();
                }
            }, 2 * 1000);
        }
    }

    @Override
    public void swipeRight() {
        // Swiping right goes through the screen manager without touching the score.
        screenManager.moveToSpecificLevel(null, false, true);
    }

    @Override
    public void swipeLeft() {
        // Swiping left records a score update of 0 before moving forward, like the next buttons.
        scoreManager.updateScoreDetails(0);
        screenManager.moveToNextLevel(true);
    }

    /**
     * A fix under 101 m accuracy marks the time of good accuracy. If the last good fix is over 30
     * s old and the last alert over 30 s old, popup 0 shows and the alert time resets. The alert
     * gap is measured from the fix's own time, userLocation.getTime(). For example, good at 0 s
     * and poor fixes until 31 s alert at 31 s, if the previous alert is old enough.
     */
    public void checkAccuracy(Location userLocation) {
        long current_timestamp = System.currentTimeMillis();
        Log.e("accuracy", "Accuracy -> " + userLocation.getAccuracy());
        //Check for GPS accuracy < 101
        if (userLocation.getAccuracy() < 101f) {
            lastTimeWithGoodGPSAccuracy = current_timestamp;

        }


        //check last good accuracy time is older than 30s
        if (((current_timestamp - lastTimeWithGoodGPSAccuracy) > 30000))
        //check last popup was shown atleast 30s ago
        {
            if ((userLocation.getTime() - lastTimeGPSAccuracyAlertViewShown) > 30000) {
                popupManager.showPopup(0);
                lastTimeGPSAccuracyAlertViewShown = current_timestamp;
            }

        }
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
        // The request code is the operation that getCurrentLocationWithPermission asked for, so
        // the same start or stop runs after the grant.
        switch (requestCode) {
            case START:
                startListener();
                break;
            case STOP:
                stopListener();
                break;
        }
    }

    private void getCurrentLocationWithPermission(int operation) {
        if (EasyPermissions.hasPermissions(this, permissions)) {
            switch (operation) {
                case START:
                    startListener();
                    break;
                case STOP:
                    stopListener();
                    break;
            }
        } else {
            // The operation doubles as the request code that onPermissionsGranted switches on.
            EasyPermissions.requestPermissions(this, getResources().getString(R.string.location_permission_message), operation, permissions);
        }
    }


    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        // Denying location leaves this screen through the screen manager instead of running
        // without a compass.
        screenManager.moveToSpecificLevel(null, false, false);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // EasyPermissions turns the raw result into onPermissionsGranted or onPermissionsDenied on
        // this activity.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    /**
     * Drops every pending LocationTimer run and clears the handler; the null check lets a second
     * call do nothing.
     */
    public void stopTimer() {
        if (timerTimeout != null) {
            timerTimeout.removeCallbacksAndMessages(null);
            timerTimeout = null;
        }
    }


    /**
     * Runs every 30 s on the main looper. After more than 30 s without a location update, it shows
     * popup 0 and resets both timestamps. That makes this timer wait a full window again and
     * postpones checkAccuracy's next alert.
     */
    private final class LocationTimer implements Runnable {

        @Override
        public void run() {
            long current_timestamp = System.currentTimeMillis();
            if ((current_timestamp - lastTimeLocationFound) > 30000) {
                //No location fix
                popupManager.showPopup(0);
                lastTimeLocationFound = current_timestamp;
                lastTimeGPSAccuracyAlertViewShown = current_timestamp;
            }

            timerTimeout.postDelayed(this, 30000);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The timer is stopped before unbinding so no queued run fires against a finished
        // activity.
        stopTimer();
        beaconsManager.unBindService();
    }
}
