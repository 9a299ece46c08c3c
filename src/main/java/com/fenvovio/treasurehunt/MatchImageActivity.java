/*
 * Runs a find-the-hotspots level. The player taps a question image, and each tap is checked
 * against a colour-coded area image, or against configured rectangles, to place a marker over a
 * found hotspot. onCreate loads screen and game settings, scales hotspot positions and rectangles
 * to the laid-out view once, and wires touch, timeout and navigation. Found hotspots are recorded
 * in cordinateSet. When their count reaches the configured total, the score is recorded and, once
 * any clue audio ends, the level advances after a two-second delay. Wide question images are
 * reopened in the landscape subclass.
 */
package com.fenvovio.treasurehunt;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fenvovio.treasurehunt.adapter.DefaultTimeoutCallBackImpl;
import com.fenvovio.treasurehunt.constants.EditModeType;
import com.fenvovio.treasurehunt.dataacess.TreasureHuntSqlLiteAccess;
import com.fenvovio.treasurehunt.dto.EditModeBuilder;
import com.fenvovio.treasurehunt.dto.EditModeDto;
import com.fenvovio.treasurehunt.dto.GameConfigDto;
import com.fenvovio.treasurehunt.dto.HotSpotLocation;
import com.fenvovio.treasurehunt.dto.ScreenConfigDto;
import com.fenvovio.treasurehunt.manager.ScoreManager;
import com.fenvovio.treasurehunt.manager.ScreenManager;
import com.fenvovio.treasurehunt.ui.ScreenDelayHandler;
import com.fenvovio.treasurehunt.ui.TapListener;
import com.fenvovio.treasurehunt.utils.ColorTool;
import com.fenvovio.treasurehunt.utils.EditGameUtils;
import com.fenvovio.treasurehunt.utils.FontUtils;
import com.fenvovio.treasurehunt.utils.ResourceDisplayUtils;
import com.fenvovio.treasurehunt.utils.StringUtils;
import com.fenvovio.treasurehunt.utils.UiUtils;
import com.nispok.snackbar.Snackbar;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Create View :
 * 1) Load Question & Answer
 * 2) Enable Swipe based on configuration
 * 3) Portrait or landscape Screen
 * 4) Load Image into ImageView.
 * 5) Enable Level Timeout.
 * 6) Navigate Between Screen
 */

public class MatchImageActivity  extends BaseActivity implements View.OnTouchListener, MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener {

    /**
     * Tolerance handed to ColorTool.closeMatch when comparing sampled pixels with the target
     * colour.
     */
    private static final int COLOR_TOLERANCE = 100;
    /**
     * Joins and splits the scaled "XxY" strings held in hotSpotPosition.
     */
    private static final String HOTSPOT_POS_SEPERATOR = "x";
    private TreasureHuntSqlLiteAccess sqlLiteAccess = new TreasureHuntSqlLiteAccess(this);
    /**
     * Pixel distance, on each axis, within which a new hotspot's top-left corner counts as one
     * already found.
     */
    private static final int TOLERANCE_WIDTH = 10;
    /**
     * Offset used when matching clue positions to a rectangle; four times it is the extra size of
     * a custom clue layout.
     */
    private static final int PADDING_DIMENSION_ALLOWANCE = 5;
    /**
     * Holds "left,top" keys of found hotspots; its size is what isLevelOver compares with the
     * configured total.
     */
    private Set<String> cordinateSet = new HashSet<String>();
    private ImageView diffImgView;
    private ImageView imgAreas;
    private ScreenConfigDto dto;
    /**
     * Copy of the area view's drawing cache, created lazily on the first touch or dev-mode scan.
     */
    private Bitmap hotspots;
    /**
     * Set once the delayed level change runs, so later posts from other paths do nothing.
     */
    private boolean stageFinished=false;
    /**
     * Clue positions scaled to the area view, in configured order; a position's index selects its
     * clue audio, text and image.
     */
    private List<String> hotSpotPosition = new ArrayList<String>();
    private ScreenManager  screenManager = new ScreenManager(this);
    private ScoreManager scoreManager;
    private GameConfigDto gameDto;
    /**
     * Non-null only while clue audio is loaded; onTouch uses this to leave advancing to
     * onCompletion.
     */
    private MediaPlayer helpPopUpAudio;
    private String areaimg;

    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        // Reset here because a recreated activity gets a new instance.
        stageFinished=false;
		setContentView(R.layout.activity_match_image);
		diffImgView = (ImageView) findViewById(R.id.imgView);
		dto = sqlLiteAccess.getCurrentScreenConfig();
        gameDto = sqlLiteAccess.getGameConfiguration();
        // Swiping forward is allowed only if the next screen was already visited.
        if (UiUtils.isNextScreenVisited(sqlLiteAccess, dto))
            enableSwipe(true, true);
		else
            enableSwipe(false, true);

        Bitmap questionImage = ResourceDisplayUtils.displayImage(diffImgView, dto.getQuestion(), this);
        // The class-name check limits the redirect to the base class, so the landscape subclass,
        // running this same onCreate, does not reopen itself.
        if(questionImage.getWidth()>questionImage.getHeight()&&getClass().getName().equals(MatchImageActivity.class.getName()))
        {
            this.finish();
            startActivity(new Intent(this, MatchImageLandScapeActivity.class));
            return;
        }

        if (diffImgView != null)
            diffImgView.setOnTouchListener(this);

        imgAreas = (ImageView) findViewById(R.id.imgAreas);
        areaimg = dto.getAnswer();
        // The unscaled bitmap's width and height are the base for scaling clue positions in the
        // layout listener.
        final Bitmap imageBitMap = ResourceDisplayUtils.getBitMap(areaimg, this);
        ResourceDisplayUtils.displayImageScaleDown(imgAreas, areaimg, this);
        // The drawing cache lets initHotSpot copy the area image as drawn and sample pixels at
        // view coordinates.
        imgAreas.setDrawingCacheEnabled(true);
        imgAreas.buildDrawingCache();
        ViewTreeObserver vto = imgAreas.getViewTreeObserver();
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            private boolean resizeComplete;

            public void onGlobalLayout() {
                // The flag and the listener removal keep this to one run; a second run would
                // append duplicate entries to hotSpotPosition.
                if (!resizeComplete) {
                    resizeComplete = true;
                    int calculatedWidth = imgAreas.getWidth();
                    int calculatedHeight = imgAreas.getHeight();
                    ViewTreeObserver obs = imgAreas.getViewTreeObserver();
                    obs.removeGlobalOnLayoutListener(this);
                    // A level may set rectangles without positions; the rectangles are still scaled.
                    String[] hotspotPosition = dto.getHotspotPosition() == null ? new String[0] : dto.getHotspotPosition().split(",");
                    for (String position : hotspotPosition) {
                        int x = dto.getGetHotSpotPositionX(position);
                        int y = dto.getGetHotSpotPositionY(position);
                        // Multiplying before dividing keeps integer precision; e.g. x 200, view
                        // width 540, bitmap width 1080 gives calcX 100.
                        int calcX = (x * calculatedWidth) / imageBitMap.getWidth();
                        int calcY = (y * calculatedHeight) / imageBitMap.getHeight();
                        hotSpotPosition.add(calcX + HOTSPOT_POS_SEPERATOR + calcY);
                    }
                    if (dto.getHotspotLocation() != null) {
                        BitmapFactory.Options bitmapBounds = ResourceDisplayUtils.getBitmapBounds(dto.getQuestion(), MatchImageActivity.this);
                        // Rectangles scale against the question image's bounds, not the area
                        // bitmap; e.g. left 300, bounds width 1200, view width 600 gives scale 0.5
                        // and calcleft 150.
                        final double widthScale = ((double) calculatedWidth) / ((double) (bitmapBounds.outWidth));
                        final double heightScale = ((double) calculatedHeight) / ((double) (bitmapBounds.outHeight));
                        final List<HotSpotLocation> hotspotLocation = dto.getHotspotLocation();
                        for (HotSpotLocation hotSpotLocation : hotspotLocation) {
                            hotSpotLocation.setCalcheight((int) (hotSpotLocation.getHeight() * heightScale));
                            hotSpotLocation.setCalcwidth((int) (hotSpotLocation.getWidth() * widthScale));
                            hotSpotLocation.setCalctop((int) (hotSpotLocation.getTop() * heightScale));
                            hotSpotLocation.setCalcleft((int) (hotSpotLocation.getLeft() * widthScale));
                        }
                    }


                }

            }
        });

        // Outside production mode, taps on the devMode view run devMode, which finds every green
        // hotspot itself.
        if (!UiUtils.isInProductionMode(this)) {
            final View devMode = findViewById(R.id.devMode);
            devMode.setOnTouchListener(new TapListener(5) {
                @Override
                public void executeAction(final View v, final MotionEvent event) {
                    devMode(event);
                }
            });
        }

        findViewById(R.id.parentContainer).setBackgroundColor(
                Color.parseColor(gameDto.getGameBackground()));
        String instructionText = dto.getInstructionText();
        if (!StringUtils.isEmpty(instructionText)) {
            findViewById(R.id.imageMatchInstruction).setVisibility(View.VISIBLE);
            FontUtils.setInformationTextStyle(this, gameDto, instructionText, R.id.imageText);
        }

        UiUtils.setScrollBar(gameDto, this);
        UiUtils.showNavigateButtons(this, sqlLiteAccess, dto, gameDto);
        // ScoreManager receives savedInstanceState and must exist before the timeout callback and
        // the onPause/onResume calls use it; a non-numeric level timeout makes Long.parseLong
        // throw.
        scoreManager  = new ScoreManager(this, gameDto, dto,savedInstanceState);
        enableLevelTimeOut(Long.parseLong(gameDto.getLevelTimeout()), dto.getDisableLevelTimeout(), Snackbar.SnackbarPosition.BOTTOM,new DefaultTimeoutCallBackImpl(scoreManager));
        EditGameUtils.enterEditModeClickEvents(getEditModeEvents(), gameDto, dto, this);
	}
    public boolean dispatchTouchEvent(MotionEvent event)
    {
        // The views' dispatch result is ignored, and the activity's own onTouchEvent result is
        // returned, so the activity's touch handling sees every event after the views do.
        super.dispatchTouchEvent(event);
        return super.onTouchEvent(event);

    }
    private List<EditModeDto> getEditModeEvents() {
        EditModeBuilder builder = new EditModeBuilder();
        return builder.withViewId(R.id.imageText).withId("instructionText").withEditModeType(EditModeType.text).add().build();
    }

    /**
     * Overlays a marker image on each configured rectangle, scaled by the given factors, inside
     * the image layout.
     */
    private void addDebugMarkers(double widthScale, double heightScale) {
        final RelativeLayout parentContainer = (RelativeLayout) findViewById(R.id.imageLayout);
        final List<HotSpotLocation> hotspotLocation = dto.getHotspotLocation();
        for (HotSpotLocation hotSpotLocation : hotspotLocation) {
            ImageView imageView = new ImageView(getApplicationContext());
            if (hotSpotLocation.getType().equals("green"))
                imageView.setBackgroundColor(Color.parseColor("#330000ff"));
            else
                imageView.setBackgroundColor(Color.parseColor("#330000ff"));
            imageView.setScaleType(ImageView.ScaleType.FIT_XY);
            ResourceDisplayUtils.displayImage(imageView, gameDto.getThemeImages().getImageMatchMarker(), this, false);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams((int) (hotSpotLocation.getWidth() * widthScale), (int) (hotSpotLocation.getHeight() * heightScale));
            params.topMargin = (int) (hotSpotLocation.getTop() * heightScale);
            params.leftMargin = (int) (hotSpotLocation.getLeft() * widthScale);
            parentContainer.addView(imageView, params);

        }
    }


    /**
     * Scans the area bitmap on a grid whose steps come from dimension resources. Because the int
     * index absorbs a float step, a step of 7.5 visits 0, 7, 14, 21 and so on.
     */
    public void devMode(final MotionEvent event) {

		if (hotspots == null)
			initHotSpot();

		final float diffY = getResources().getDimension(R.dimen.demoY);
		final float diffX = getResources().getDimension(R.dimen.demoX);
		for (int x = 0; x < hotspots.getWidth(); x += diffX)
			for (int y = 0; y < hotspots.getHeight(); y += diffY) {
				// Several samples can land in one green area, but addMarker's near-duplicate check
				// keeps them to one marker.
				if (ColorTool.closeMatch(Color.GREEN, hotspots.getPixel(x, y),
						COLOR_TOLERANCE)) {
					addMarker(Color.GREEN, x, y);
					goToNextImage();
				}
			}

	}

	/**
	 * The touch point is used directly as a pixel position in the area bitmap. Returning true
	 * keeps this view receiving the gesture until ACTION_UP.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		int eventaction = event.getAction();
		int X = (int) event.getX();
		int Y = (int) event.getY();

		if (hotspots == null)
			initHotSpot();

		switch (eventaction) {
		case MotionEvent.ACTION_UP:
			final boolean closeMatch = ColorTool.closeMatch(Color.GREEN,
					getHotspotColor(X, Y), COLOR_TOLERANCE);
			// A miss counts as an attempt only while the level is unfinished, so taps after the
			// last find cost nothing.
			if (closeMatch)
				addMarker(event, Color.GREEN);
			else if(!isLevelOver())
                scoreManager.incrementNoOfAttempts();

			// When the tap started clue audio, the advance waits for onCompletion instead.
			if (helpPopUpAudio == null)
                goToNextImage();
			break;
		}

		return true;
	}

	/**
	 * Reachable from onTouch, devMode and onCompletion; stageFinished makes only the first delayed
	 * run change level.
	 */
	private void goToNextImage() {
		if (isLevelOver()) {
            final ScreenDelayHandler screenDelayHandler = new ScreenDelayHandler(this);
            screenDelayHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if(!stageFinished)
                    {
                        stageFinished=true;
                        diffImgView.setEnabled(false);
                        moveToNextLevel();
                    }
                }
            }, 2000L);
        }
	}

    @Override
    public void swipeRight()
    {
        screenManager.moveToSpecificLevel(null, false,true);
    }


    @Override
    public void swipeLeft() {
        screenManager.moveToNextLevel(true);
    }

    private boolean isLevelOver() {
		// The total is parsed from its string on every call; the level is over only on exact
		// equality with the found count.
		final int maxSpots = Integer.parseInt(dto.getNoOfHotspots());
        return cordinateSet.size() == maxSpots;
	}

	// Walks outwards from the touched point to find the bounds of the matching colour area.
	private int[] findRectangleData(int x, int y, int targetColor) {

		// The walks run left along row y, up column left, right along row top, then down column
		// left. Off-bitmap reads return white, so a walk stops at the edge unless white is within
		// tolerance of the target.
		int left = x, top = y, right = 0, bottom = 0;
		for (int currentX = x; ColorTool.closeMatch(targetColor, getHotspotColor(currentX, y),
				COLOR_TOLERANCE); currentX--)
			left = currentX;

		for (int currentY = y; ColorTool.closeMatch(targetColor, getHotspotColor(left, currentY),
				COLOR_TOLERANCE); currentY--)
			top = currentY;

		for (int currentX = left; ColorTool.closeMatch(targetColor, getHotspotColor(currentX, top),
				COLOR_TOLERANCE); currentX++)
			right = currentX;

		for (int currentY = top; ColorTool.closeMatch(targetColor, getHotspotColor(left, currentY),
				COLOR_TOLERANCE); currentY++)
			bottom = currentY;

		Log.e("rect", "x : " + x + " y: " + y + " top" + left + " " + top);

		// Gives left, top, width and height; e.g. left 40 and right 90 give width 50.
		return new int[] { left, top, right - left, bottom - top };
	}

	private void addMarker(MotionEvent event, final int targetColor) {
		addMarker(targetColor, (int) event.getX(), (int) event.getY());
	}

	/**
	 * Resolves the touched hotspot's bounds, adds its marker view once and scores the level when
	 * the last one is found.
	 */
	private void addMarker(final int targetColor, int x, int y) {
		RelativeLayout parentContainer = (RelativeLayout) findViewById(R.id.parentContainer);

		int[] data = null;
		List<HotSpotLocation> hotspotLocation = dto.getHotspotLocation();
		// With configured rectangles, the first scaled one containing the point wins. If none
		// contains it, data stays null and the tap adds nothing and counts no attempt.
		if (hotspotLocation != null) {
			for (HotSpotLocation hotSpotLocation : hotspotLocation) {
				final Rect rect = new Rect(hotSpotLocation.getCalcleft(),
						hotSpotLocation.getCalctop(),
						hotSpotLocation.getCalcright(),
						hotSpotLocation.getCalcbottom());
				if (rect.contains(x, y)) {
					data = new int[] { hotSpotLocation.getCalcleft(),
							hotSpotLocation.getCalctop(),
							hotSpotLocation.getCalcwidth(),
							hotSpotLocation.getCalcheight() };
					break;
				}
			}
		} else
			data = findRectangleData(x, y, targetColor);

		if (data != null) {
			final String currentCordinate = data[0] + "," + data[1];
			// Keys a hotspot by its top-left corner and rejects any that repeat a found one within
			// tolerance.
			if (!containsCordinate(currentCordinate)) {
				View hotspotView;
                // Clues are looked up only when clue positions are configured; otherwise the
                // default marker is shown without clue audio.
                if(!StringUtils.isEmpty(dto.getHotspotPosition()))
                {
                    // The rectangle's right and bottom are left plus width and top plus height.
                    final int hotSpotIndex = getHotSpotIndex(new Rect(data[0], data[1], data[2] + data[0], data[3] + data[1]));
                    final String clueAudioUrl = StringUtils.getStringAtIndex(dto.getClueAudioResource(), hotSpotIndex);
                    final String clueText = StringUtils.getStringAtIndex(dto.getClueTextSet(), hotSpotIndex);
                    final String clueImage = StringUtils.getStringAtIndex(dto.getClueImageResource(), hotSpotIndex);
                    if(StringUtils.isEmpty(clueText) && StringUtils.isEmpty(clueImage))
                        hotspotView = displayDefaultHotspot(data, currentCordinate, clueAudioUrl);
                    else
                        hotspotView = displayCustomHotSpot(parentContainer, data, clueAudioUrl, clueText, clueImage);
                }
                else
                    hotspotView = displayDefaultHotspot(data, currentCordinate,null);



                // The marker covers the hotspot's bounds through its margins in the parent
                // container.
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                        data[2], data[3]);
                params.leftMargin = data[0];
                params.topMargin = data[1];
                parentContainer.addView(hotspotView, params);
                // Recorded after the view is added, so the score is updated on the find that
                // brings the count to the total.
                cordinateSet.add(currentCordinate);
                if (isLevelOver()) {
                    scoreManager.updateScoreDetails(Integer.parseInt(dto
                            .getNoOfHotspots()));
                }
            }
		}
	}

    /**
     * Inflates the clue layout with its image and/or text, starts the clue audio at once, and lets
     * clicks on either replay it.
     */
    public View displayCustomHotSpot(final RelativeLayout parentContainer, final int[] data, final String clueAudioUrl, final String clueText, final String clueImage) {
        final View hotspotView = getLayoutInflater().inflate(R.layout.image_match_layout, parentContainer,false);
        final LinearLayout imageLayout = (LinearLayout)hotspotView.findViewById(R.id.imageLayout);
        imageLayout.setVisibility(View.VISIBLE);
        // Each side grows by 20 px; e.g. a hotspot 80 wide gets a 100-wide layout.
        imageLayout.setLayoutParams(new LinearLayout.LayoutParams(data[2] + PADDING_DIMENSION_ALLOWANCE*4, data[3] + PADDING_DIMENSION_ALLOWANCE*4));
        initAudio(clueAudioUrl);

        if(!StringUtils.isEmpty(clueImage))
            ResourceDisplayUtils.displayImage((ImageView)hotspotView.findViewById(R.id.imageview),clueImage, this);
        if(!StringUtils.isEmpty(clueText))
            UiUtils.setHtmlText(clueText,(TextView)hotspotView.findViewById(R.id.textdescription),gameDto);

        hotSpotImageView(clueAudioUrl, (ImageView) hotspotView.findViewById(R.id.imageview));

        ((TextView)hotspotView.findViewById(R.id.textdescription)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                initAudio(clueAudioUrl);
            }
        });
        return hotspotView;
    }

    private void hotSpotImageView(final String clueAudioUrl, ImageView imageView) {
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                initAudio(clueAudioUrl);
            }
        });
    }

    /**
     * Returns the index of the first clue position inside the rectangle, or inside it when shifted
     * 5 px right and down. If none matches, it returns the list size; e.g. positions 10x20 and
     * 100x200 against rectangle (90,190,150,250) give 1.
     */
    private int getHotSpotIndex(Rect rect) {
        int i=0;
        for (String position : hotSpotPosition)
        {
            final String[] coordinates = position.split(HOTSPOT_POS_SEPERATOR);
            boolean contains = rect.contains(Integer.parseInt(coordinates[0]), Integer.parseInt(coordinates[1]));
            if(!contains)
                contains =rect.contains(Integer.parseInt(coordinates[0])+PADDING_DIMENSION_ALLOWANCE, Integer.parseInt(coordinates[1])+PADDING_DIMENSION_ALLOWANCE);
            if(contains)
                break;
            i++;
        }
        return i;
    }

    /**
     * Builds the theme's marker image sized to the hotspot, plays the clue or fallback audio, and
     * replays it on click.
     */
    public View displayDefaultHotspot(final int[] data, final String currentCordinate, final String clueAudioUrl) {
        final ImageView imageView = new ImageView(this);
        imageView.setLayoutParams(new RelativeLayout.LayoutParams(data[2], data[3]));
        imageView.setScaleType(ImageView.ScaleType.FIT_XY);
        ResourceDisplayUtils.displayImage(imageView, gameDto.getThemeImages().getImageMatchMarker(), this);
        initAudio(clueAudioUrl);
        hotSpotImageView(clueAudioUrl, imageView);
        return imageView;
    }

    private boolean containsCordinate(String cord) {
		boolean containsCordinate = cordinateSet.contains(cord);
		if (!containsCordinate) {
			final int candidateX = Integer.parseInt(cord.split(",")[0]);
			final int candidateY = Integer.parseInt(cord.split(",")[1]);
			// e.g. found "100,50" and candidate "108,45" differ by 8 and 5, both within 10, so the
			// candidate counts as found.
			for (String existingCord : cordinateSet) {
				final int cordX = Integer.parseInt(existingCord.split(",")[0]);
				final int cordY = Integer.parseInt(existingCord.split(",")[1]);
				if (Math.abs(cordX - candidateX) <= TOLERANCE_WIDTH
						&& Math.abs(cordY - candidateY) <= TOLERANCE_WIDTH)
					containsCordinate = true;
			}
		}
		return containsCordinate;

	}

	/**
	 * A failed pixel read, such as one outside the bitmap, yields white instead of throwing.
	 */
	private int getHotspotColor(int x, int y) {

		int hotspotColor = Color.WHITE;
		try {
			hotspotColor = hotspots.getPixel(x, y);
		} catch (Exception exception) {

		}
		return hotspotColor;
	}

	/**
	 * Copied on first use, after layout, so samples match the area view as drawn.
	 */
	public void initHotSpot() {
		ImageView img = (ImageView) findViewById(R.id.imgAreas);
		hotspots = Bitmap.createBitmap(img.getDrawingCache());
	}

	/**
	 * Playback begins only once the player reports it is prepared.
	 */
	@Override
	public void onPrepared(MediaPlayer mp) {
		playAudio();
	}

	/**
	 * Also used by onResume to restart a paused player.
	 */
	private void playAudio() {
		if (helpPopUpAudio != null)
			helpPopUpAudio.start();
	}

	/**
	 * Pauses clue audio and the score manager together; onResume restarts both.
	 */
	public void onPause() {
		super.onPause();
		pauseAudio();
        scoreManager.onPause();

    }

    @Override
    public void onResume() {
        super.onResume();
        playAudio();
        scoreManager.onResume();
    }

    /**
     * Frees the player and the wake lock when the activity is destroyed.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        releaseAudioRes();
    }

    /**
     * Replaces any current player, falling back to the theme's correct-answer sound when the clue
     * has none. With no playable audio, onCompletion runs at once so the level can still advance.
     */
    public void initAudio(String clueAudioUrl) {

		// Releasing first keeps one player and one wake lock at a time.
		releaseAudioRes();
		createWakeLock();

        if(StringUtils.isEmpty(clueAudioUrl))
            clueAudioUrl = gameDto.getThemeAudio().getCorrectAnswer();
        if (!StringUtils.isEmpty(clueAudioUrl)) {
            helpPopUpAudio = ResourceDisplayUtils.setAudio(this, clueAudioUrl);

            if (helpPopUpAudio != null) {
                helpPopUpAudio.setLooping(false);
                helpPopUpAudio.setOnPreparedListener(this);
                helpPopUpAudio.setOnCompletionListener(this);
            }
            else
                onCompletion(null);

        }
        else
            onCompletion(null);

    }

    public void pauseAudio() {
		if (helpPopUpAudio != null)
			helpPopUpAudio.pause();
	}

	/**
	 * Nulling the field lets onTouch and playAudio see that no audio is loaded.
	 */
	public void releaseAudioRes() {
		releaseWakeLock();

		if (helpPopUpAudio != null)
			helpPopUpAudio.release();
		helpPopUpAudio = null;
	}

    /**
     * Drops the finished player, then advances if every hotspot is found; this is the advance
     * deferred by onTouch.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        releaseAudioRes();
        if (isLevelOver())
            goToNextImage();
    }
}
