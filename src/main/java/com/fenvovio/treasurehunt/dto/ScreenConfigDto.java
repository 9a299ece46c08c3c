/*
 * Holds the settings for one game screen as a flat set of mutable fields: display text, resource
 * names, colours, GPS and beacon values, scoring and navigation ids, and hotspot data, nearly all
 * read and written through plain accessors with no validation. A few members have logic. Two
 * methods turn an "x"-separated position string into integer coordinates rounded up.
 * getWaypointLabel swaps a null label for an empty string, and a getNextButtonText overload stores
 * a fallback when the field is empty. Some fields start with values other than the Java defaults,
 * and clone hands out copies through super.clone.
 */
package com.fenvovio.treasurehunt.dto;

import com.fenvovio.treasurehunt.utils.StringUtils;

import java.io.Serializable;
import java.util.List;

/**
 * Implements Cloneable, so when super.clone ends in Object.clone it copies the object instead of
 * throwing CloneNotSupportedException. Being Serializable also means Java serialization can only
 * write an instance if every object it references is serializable at runtime, including list
 * elements, ImageAttributesDto and HotSpotLocation.
 */
public class ScreenConfigDto extends BaseDto implements Serializable, Cloneable {
	/**
	 * Fixed at 1L, so adding or removing fields does not change the stream identity. On
	 * deserialization this class's constructor and field initializers do not run. Fields missing
	 * from the stream therefore get Java defaults (null, 0), not the "", -1 or 10 set below.
	 */
	private static final long serialVersionUID = 1L;
	/**
	 * Numeric id kept apart from the String levelId; nothing in this class links or checks the
	 * two.
	 */
	private long internalId;
	private String levelId;
	private String levelType;
	private String instructionText;
	private String instructionIcon;
	private String clueImageResource;
	private String clueAudioResource;
	private String clueVideoResource;
	private String clueText;
	private String question;
	private String answer;
	private String instructionHeader;
	private String gridBackgroundColour;
	/**
	 * Stored as float, which keeps about seven significant digits: near a longitude of 100 the
	 * step between values is about 0.0000076. Both coordinates read 0 until set, which cannot be
	 * told apart from a real 0.
	 */
	private float longitude;
	private float latitude;
	private String waypointLabel;
	private String levelNumber;
	private String routeMap;
	private String helpText;
	private String clueTitle;
	private String nextButtonText;
	private String confirmationHeader;
	private String confirmationImage;
	private String screenLayoutBackground;
	/**
	 * Plain int that is 0 until set; the class gives no meaning to particular values and accepts
	 * any int.
	 */
	private int showControl;
	private String instructionHeaderIcon;
	/**
	 * Starts as an empty string, not null, as do the next three fields, so their getters return ""
	 * until a setter stores something else. A setter can still store null.
	 */
	private String instructionImage = "";
	private String previewButtonText = "";
	private String previewImage = "";
	private String messageIcon = "";
	private String alignNextButton;
	private String cancelButtonText;
	private String commentText;
	private String distanceText;
	private String caloriesText;
	/**
	 * Reads -1 until setNoOfColumns runs; the setter takes any int, including 0 and negatives,
	 * with no range check.
	 */
	private int noOfColumns = -1;
	/**
	 * A String timeout, separate from the long screenLevelTimeout below; this class neither
	 * converts between them nor keeps them in step.
	 */
	private String timeOut;
	private int disableClueBag;
	private String successText;
	private String backgroundAudio;
	private String failureText;
	private String instructionFooterText;
	private String nextButtonImage;
	private String nextButtonHoverImage;
	private String headerContainerImage;
	private String parentContainerBackground;
	private String answerHeader;
	private String instructionImageText;
	/**
	 * Null until set, as is clueTextSet, so their getters can return null rather than an empty
	 * list.
	 */
	private List<String> questionTextSet = null;
	private List<String> clueTextSet = null;
	private String bgmode;
	private String bgimage;
	private String targetObjects;
	private String noOfTargetObjects;
	private String obstructingObjects;
	private String noOfObstructingObjects;
	private String targetPointerImage;
	private String pageName;
	private String levelName;
	private String helpPointerIcon;
	private String helpPointerMovement;
	/**
	 * Several counts here (hotspots, lives, target and obstructing objects) are held as Strings;
	 * any parsing into numbers and handling of bad text falls to callers.
	 */
	private String noOfHotspots;
	private String noOfLives;
	private String unansweredTextColor;
	private String unansweredImage;
	private String levelColor;
	/**
	 * Starts at 10 rather than 0; the setter accepts any float, negatives and NaN included.
	 */
	private float targetRangeForLocation = 10;
	private ImageAttributesDto screenLayoutBackgroundAttr;
	private ImageAttributesDto instructionIconAttr;
	private ImageAttributesDto nextButtonImageAttr;
	private ImageAttributesDto headerContainerImageAttr;
	private String beaconId;
	private int beaconRange;
	private int beaconMajorVersion;
	private int beaconMinorVersion;
	private String beaconType;
	private String disableLevelTimeout;
	private String showCancelButton;
	private String levelImage;
	private String answerType;
	private int isScreenVisited;
	private String currentAnswerColor;
	private String enableBackButtonNavigation;
	/**
	 * A long duration held apart from the String timeOut; it reads 0 until set.
	 */
	private long screenLevelTimeout;
	private String score;
	private String instructionImageScaleType;
	private String timeBasedScoringBandId;
	private String tapBasedScoringBandId;
	private String resetButtonText;
	private String firstNameText;
	private String lastNameText;
	private String emailText;
	private String mobileNumberText;
	private String firstNameMandatory;
	private String lastNameMandatory;
	private String mobileNumberMandatory;
	private String webUrl;
	/**
	 * Set to 0 explicitly, which matches the default an int field would get anyway.
	 */
	private int customLevel = 0;
	private String provider;
	private String hotspotPosition;
	private String touchNavigation;
	/**
	 * Both neighbour ids are long and read 0 until set, so a 0 here may also mean the id was never
	 * assigned.
	 */
	private long nextLevelId;
	private long prevLevelId;
	private String hotspotLevel;
	private String levelGroupId;
	private int indentLevel;
	/**
	 * The list is held by reference: the setter stores the caller's list and the getter returns
	 * that same list, so changes made through either are visible in this DTO.
	 */
	private List<HotSpotLocation> hotspotLocation;

	public List<HotSpotLocation> getHotspotLocation() {
		return hotspotLocation;
	}

	public void setHotspotLocation(List<HotSpotLocation> hotspotLocation) {
		this.hotspotLocation = hotspotLocation;
	}

	/**
	 * Reads only its argument, never the hotspotPosition field. It splits on
	 * HOTSPOT_POS_SEPERATOR, parses the first part with Float.parseFloat and rounds up with
	 * Math.ceil before casting. For "12.3x45.6" the parts are "12.3" and "45.6", so X is 13. A
	 * negative value rounds toward zero: -2.5 gives -2. Text that is not a number throws
	 * NumberFormatException, and a null argument throws NullPointerException.
	 */
	public int getGetHotSpotPositionX(String position) {
		return (int) Math.ceil(Float
				.parseFloat(position.split(HOTSPOT_POS_SEPERATOR)[0]));
	}

	/**
	 * Same parsing as the X method but uses the second part, so "12.3x45.6" gives 46. String.split
	 * drops trailing empty strings, so "5x" or "5" yields one part and index 1 throws
	 * ArrayIndexOutOfBoundsException. Any parts after the second, as in "1x2x3", are ignored.
	 * Float.parseFloat trims surrounding whitespace, so "1 x 2" still gives 2.
	 */
	public int getGetHotSpotPositionY(String position) {
		return (int) Math.ceil(Float
				.parseFloat(position.split(HOTSPOT_POS_SEPERATOR)[1]));
	}

	public String getHotspotPosition() {
		return hotspotPosition;
	}

	public void setHotspotPosition(String hotspotPosition) {
		this.hotspotPosition = hotspotPosition;
	}

	/**
	 * String.split treats this as a regular expression. "x" has no special meaning there, so it
	 * matches literally, and only lowercase: "12X4" does not split. A separator such as "." or "|"
	 * would need escaping.
	 */
	private static final String HOTSPOT_POS_SEPERATOR = "x";

	public String getHelpPointerMovement() {
		return helpPointerMovement;
	}

	public void setHelpPointerMovement(String helpPointerMovement) {
		this.helpPointerMovement = helpPointerMovement;
	}

	public String getTimeOut() {
		return timeOut;
	}

	public void setTimeOut(String timeOut) {
		this.timeOut = timeOut;
	}

	public long getInternalId() {
		return internalId;
	}

	public void setInternalId(long internalId) {
		this.internalId = internalId;
	}

	public String getLevelId() {
		return levelId;
	}

	public void setLevelId(String levelId) {
		this.levelId = levelId;
	}

	public String getLevelType() {
		return levelType;
	}

	public void setLevelType(String levelType) {
		this.levelType = levelType;
	}

	public String getInstructionText() {
		return instructionText;
	}

	public void setInstructionText(String instructionText) {
		this.instructionText = instructionText;
	}

	public String getInstructionIcon() {
		return instructionIcon;
	}

	public void setInstructionIcon(String instructionIcon) {
		this.instructionIcon = instructionIcon;
	}

	public String getClueImageResource() {
		return clueImageResource;
	}

	public void setClueImageResource(String clueImageResource) {
		this.clueImageResource = clueImageResource;
	}

	public String getClueAudioResource() {
		return clueAudioResource;
	}

	public void setClueAudioResource(String clueAudioResource) {
		this.clueAudioResource = clueAudioResource;
	}

	public String getClueVideoResource() {
		return clueVideoResource;
	}

	public void setClueVideoResource(String clueVideoResource) {
		this.clueVideoResource = clueVideoResource;
	}

	public String getClueText() {
		return clueText;
	}

	public void setClueText(String clueText) {
		this.clueText = clueText;
	}

	public String getQuestion() {
		return question;
	}

	public void setQuestion(String question) {
		this.question = question;
	}

	public String getAnswer() {
		return answer;
	}

	public void setAnswer(String answer) {
		this.answer = answer;
	}

	public String getInstructionHeader() {
		return instructionHeader;
	}

	public void setInstructionHeader(String instructionHeader) {
		this.instructionHeader = instructionHeader;
	}

	public String getGridBackgroundColour() {
		return gridBackgroundColour;
	}

	public void setGridBackgroundColour(String gridBackgroundColour) {
		this.gridBackgroundColour = gridBackgroundColour;
	}

	public float getLongitude() {
		return longitude;
	}

	public void setLongitude(float longitude) {
		this.longitude = longitude;
	}

	public float getLatitude() {
		return latitude;
	}

	public void setLatitude(float latitude) {
		this.latitude = latitude;
	}

	/**
	 * Never returns null: a null field is replaced by "" and written back, so a getter call
	 * changes the object's state. Later reads and a clone taken afterwards see "" as well.
	 */
	public String getWaypointLabel() {
		if (waypointLabel == null) {
			waypointLabel = "";
		}
		return waypointLabel;
	}

	/**
	 * May store null; the getter above hides it by converting it to "" on the next read.
	 */
	public void setWaypointLabel(String waypointLabel) {
		this.waypointLabel = waypointLabel;
	}

	public String getLevelNumber() {
		return levelNumber;
	}

	public void setLevelNumber(String levelNumber) {
		this.levelNumber = levelNumber;
	}

	public String getRouteMap() {
		return routeMap;
	}

	public void setRouteMap(String routeMap) {
		this.routeMap = routeMap;
	}

	public String getHelpText() {
		return helpText;
	}

	public void setHelpText(String helpText) {
		this.helpText = helpText;
	}

	public String getClueTitle() {
		return clueTitle;
	}

	public void setClueTitle(String clueTitle) {
		this.clueTitle = clueTitle;
	}

	/**
	 * Returns the field as stored, which may be null or empty, unlike the overload below that
	 * fills in a default.
	 */
	public String getNextButtonText() {
		return nextButtonText;
	}

	/**
	 * Returns the stored text, or, when StringUtils.isEmpty reports the field empty, first stores
	 * the argument in the field and returns it. The fallback is written back, so the first
	 * non-empty value wins. With an empty field, calling with "Next" stores "Next"; a later call
	 * with "Go" still returns "Next", and so does the plain getter. Passing an empty argument
	 * leaves the field empty.
	 */
	public String getNextButtonText(String text) {
		if (StringUtils.isEmpty(this.nextButtonText)) {
			this.nextButtonText = text;
		}
		return this.nextButtonText;

	}

	public void setNextButtonText(String nextButtonText) {
		this.nextButtonText = nextButtonText;
	}

	public String getNoOfHotspots() {
		return noOfHotspots;
	}

	public void setNoOfHotspots(String noOfHotspots) {
		this.noOfHotspots = noOfHotspots;
	}

	public String getConfirmationHeader() {
		return confirmationHeader;
	}

	public void setConfirmationHeader(String confirmationHeader) {
		this.confirmationHeader = confirmationHeader;
	}

	public String getConfirmationImage() {
		return confirmationImage;
	}

	public void setConfirmationImage(String confirmationImage) {
		this.confirmationImage = confirmationImage;
	}

	public String getScreenLayoutBackground() {
		return screenLayoutBackground;
	}

	public void setScreenLayoutBackground(String screenLayoutBackground) {
		this.screenLayoutBackground = screenLayoutBackground;
	}

	public int getShowControl() {
		return showControl;
	}

	public void setShowControl(int showControl) {
		this.showControl = showControl;
	}

	public String getInstructionHeaderIcon() {
		return instructionHeaderIcon;
	}

	public void setInstructionHeaderIcon(String instructionHeaderIcon) {
		this.instructionHeaderIcon = instructionHeaderIcon;
	}

	public String getInstructionImage() {
		return instructionImage;
	}

	public void setInstructionImage(String instructionImage) {
		this.instructionImage = instructionImage;
	}

	public String getPreviewButtonText() {
		return previewButtonText;
	}

	public void setPreviewButtonText(String previewButtonText) {
		this.previewButtonText = previewButtonText;
	}

	public String getPreviewImage() {
		return previewImage;
	}

	public void setPreviewImage(String previewImage) {
		this.previewImage = previewImage;
	}

	/**
	 * Backed by a field declared further down the class; it starts null, not "" like previewImage.
	 */
	public String getPreviewImageBackground() {
		return previewImageBackground;
	}

	public void setPreviewImageBackground(String previewImageBackground) {
		this.previewImageBackground = previewImageBackground;
	}

	public String getMessageIcon() {
		return messageIcon;
	}

	public void setMessageIcon(String messageIcon) {
		this.messageIcon = messageIcon;
	}

	public String getAlignNextButton() {
		return alignNextButton;
	}

	public void setAlignNextButton(String alignNextButton) {
		this.alignNextButton = alignNextButton;
	}

	public String getCancelButtonText() {
		return cancelButtonText;
	}

	public void setCancelButtonText(String cancelButtonText) {
		this.cancelButtonText = cancelButtonText;
	}

	public String getCommentText() {
		return commentText;
	}

	public void setCommentText(String commentText) {
		this.commentText = commentText;
	}

	public String getDistanceText() {
		return distanceText;
	}

	public void setDistanceText(String distanceText) {
		this.distanceText = distanceText;
	}

	public String getCaloriesText() {
		return caloriesText;
	}

	public void setCaloriesText(String caloriesText) {
		this.caloriesText = caloriesText;
	}

	/**
	 * Returns -1 when no column count has been set.
	 */
	public int getNoOfColumns() {
		return noOfColumns;
	}

	public void setNoOfColumns(int noOfColumns) {
		this.noOfColumns = noOfColumns;
	}

	public int getDisableClueBag() {
		return disableClueBag;
	}

	public void setDisableClueBag(int disableClueBag) {
		this.disableClueBag = disableClueBag;
	}

	public String getSuccessText() {
		return successText;
	}

	public void setSuccessText(String successText) {
		this.successText = successText;
	}

	public String getBackgroundAudio() {
		return backgroundAudio;
	}

	public void setBackgroundAudio(String backgroundAudio) {
		this.backgroundAudio = backgroundAudio;
	}

	public String getFailureText() {
		return failureText;
	}

	public void setFailureText(String failureText) {
		this.failureText = failureText;
	}

	public String getInstructionFooterText() {
		return instructionFooterText;
	}

	public void setInstructionFooterText(String instructionFooterText) {
		this.instructionFooterText = instructionFooterText;
	}

	public String getNextButtonImage() {
		return nextButtonImage;
	}

	public void setNextButtonImage(String nextButtonImage) {
		this.nextButtonImage = nextButtonImage;
	}

	public String getNextButtonHoverImage() {
		return nextButtonHoverImage;
	}

	public void setNextButtonHoverImage(String nextButtonHoverImage) {
		this.nextButtonHoverImage = nextButtonHoverImage;
	}

	public String getHeaderContainerImage() {
		return headerContainerImage;
	}

	public void setHeaderContainerImage(String headerContainerImage) {
		this.headerContainerImage = headerContainerImage;
	}

	public String getParentContainerBackground() {
		return parentContainerBackground;
	}

	public void setParentContainerBackground(String parentContainerBackground) {
		this.parentContainerBackground = parentContainerBackground;
	}

	public String getAnswerHeader() {
		return answerHeader;
	}

	public void setAnswerHeader(String answerHeader) {
		this.answerHeader = answerHeader;
	}

	public String getInstructionImageText() {
		return instructionImageText;
	}

	public void setInstructionImageText(String instructionImageText) {
		this.instructionImageText = instructionImageText;
	}

	/**
	 * Returns the stored list itself, not a copy, or null if none was set.
	 */
	public List<String> getQuestionTextSet() {
		return questionTextSet;
	}

	public void setQuestionTextSet(List<String> questionTextSet) {
		this.questionTextSet = questionTextSet;
	}

	public List<String> getClueTextSet() {
		return clueTextSet;
	}

	public void setClueTextSet(List<String> clueTextSet) {
		this.clueTextSet = clueTextSet;
	}

	public String getBgmode() {
		return bgmode;
	}

	public void setBgmode(String bgmode) {
		this.bgmode = bgmode;
	}

	public String getBgimage() {
		return bgimage;
	}

	public void setBgimage(String bgimage) {
		this.bgimage = bgimage;
	}

	public String getTargetObjects() {
		return targetObjects;
	}

	public void setTargetObjects(String targetObjects) {
		this.targetObjects = targetObjects;
	}

	public String getNoOfTargetObjects() {
		return noOfTargetObjects;
	}

	public void setNoOfTargetObjects(String noOfTargetObjects) {
		this.noOfTargetObjects = noOfTargetObjects;
	}

	public String getObstructingObjects() {
		return obstructingObjects;
	}

	public void setObstructingObjects(String obstructingObjects) {
		this.obstructingObjects = obstructingObjects;
	}

	public String getNoOfObstructingObjects() {
		return noOfObstructingObjects;
	}

	public void setNoOfObstructingObjects(String noOfObstructingObjects) {
		this.noOfObstructingObjects = noOfObstructingObjects;
	}

	public String getTargetPointerImage() {
		return targetPointerImage;
	}

	public void setTargetPointerImage(String targetPointerImage) {
		this.targetPointerImage = targetPointerImage;
	}

	public String getPageName() {
		return pageName;
	}

	public void setPageName(String pageName) {
		this.pageName = pageName;
	}

	public String getLevelName() {
		return levelName;
	}

	public void setLevelName(String levelName) {
		this.levelName = levelName;
	}

	public String getHelpPointerIcon() {
		return helpPointerIcon;
	}

	public void setHelpPointerIcon(String helpPointerIcon) {
		this.helpPointerIcon = helpPointerIcon;
	}

	/**
	 * Returns the raw String; turning it into a number is left to the caller.
	 */
	public String getNoOfLives() {
		return noOfLives;
	}

	public String getInstructionImageScaleType() {
		return instructionImageScaleType;
	}

	public void setInstructionImageScaleType(String instructionImageScaleType) {
		this.instructionImageScaleType = instructionImageScaleType;
	}

	public void setNoOfLives(String noOfLives) {
		this.noOfLives = noOfLives;
	}

	public String getUnansweredTextColor() {
		return unansweredTextColor;
	}

	public void setUnansweredTextColor(String unansweredTextColor) {
		this.unansweredTextColor = unansweredTextColor;
	}

	public String getUnansweredImage() {
		return unansweredImage;
	}

	public void setUnansweredImage(String unansweredImage) {
		this.unansweredImage = unansweredImage;
	}

	public String getLevelColor() {
		return levelColor;
	}

	public void setLevelColor(String levelColor) {
		this.levelColor = levelColor;
	}

	/**
	 * Returns 10 when no range has been set on this instance.
	 */
	public float getTargetRangeForLocation() {
		return targetRangeForLocation;
	}

	public void setTargetRangeForLocation(float targetRangeForLocation) {
		this.targetRangeForLocation = targetRangeForLocation;
	}

	/**
	 * An ordinary instance field even though it sits among the methods; Java allows use before the
	 * declaration line, and it defaults to null.
	 */
	private String previewImageBackground;

	public ImageAttributesDto getScreenLayoutBackgroundAttr() {
		return screenLayoutBackgroundAttr;
	}

	public void setScreenLayoutBackgroundAttr(
			ImageAttributesDto screenLayoutBackgroundAttr) {
		this.screenLayoutBackgroundAttr = screenLayoutBackgroundAttr;
	}

	public ImageAttributesDto getInstructionIconAttr() {
		return instructionIconAttr;
	}

	public void setInstructionIconAttr(ImageAttributesDto instructionIconAttr) {
		this.instructionIconAttr = instructionIconAttr;
	}

	public ImageAttributesDto getNextButtonImageAttr() {
		return nextButtonImageAttr;
	}

	public void setNextButtonImageAttr(ImageAttributesDto nextButtonImageAttr) {
		this.nextButtonImageAttr = nextButtonImageAttr;
	}

	public ImageAttributesDto getHeaderContainerImageAttr() {
		return headerContainerImageAttr;
	}

	public void setHeaderContainerImageAttr(
			ImageAttributesDto headerContainerImageAttr) {
		this.headerContainerImageAttr = headerContainerImageAttr;
	}

	public String getBeaconId() {
		return beaconId;
	}

	public void setBeaconId(String beaconId) {
		this.beaconId = beaconId;
	}

	/**
	 * The beacon range, major and minor values are plain ints that read 0 until set, and no range
	 * is checked.
	 */
	public void setBeaconRange(int beaconRange) {
		this.beaconRange = beaconRange;
	}

	public int getBeaconRange() {
		return beaconRange;
	}

	public String getBeaconType() {
		return beaconType;
	}

	public void setBeaconType(String beaconType) {
		this.beaconType = beaconType;
	}

	public int getBeaconMajorVersion() {
		return beaconMajorVersion;
	}

	public void setBeaconMajorVersion(int beaconMajorVersion) {
		this.beaconMajorVersion = beaconMajorVersion;
	}

	public int getBeaconMinorVersion() {
		return beaconMinorVersion;
	}

	public void setBeaconMinorVersion(int beaconMinorVersion) {
		this.beaconMinorVersion = beaconMinorVersion;
	}

	public String getDisableLevelTimeout() {
		return disableLevelTimeout;
	}

	public void setDisableLevelTimeout(String disableLevelTimeout) {
		this.disableLevelTimeout = disableLevelTimeout;
	}

	public String getShowCancelButton() {
		return showCancelButton;
	}

	public void setShowCancelButton(String showCancelButton) {
		this.showCancelButton = showCancelButton;
	}

	/**
	 * An int held under an is-prefixed name; it reads 0 until set and takes any int.
	 */
	public int getIsScreenVisited() {
		return isScreenVisited;
	}

	public void setIsScreenVisited(int isScreenVisited) {
		this.isScreenVisited = isScreenVisited;
	}

	public String getLevelImage() {
		return levelImage;
	}

	public void setLevelImage(String levelImage) {
		this.levelImage = levelImage;
	}

	public String getAnswerType() {
		return answerType;
	}

	public void setAnswerType(String answerType) {
		this.answerType = answerType;
	}

	public String getCurrentAnswerColor() {
		return currentAnswerColor;
	}

	public void setCurrentAnswerColor(String currentAnswerColor) {
		this.currentAnswerColor = currentAnswerColor;
	}

	public String getTimeBasedScoringBandId() {
		return timeBasedScoringBandId;
	}

	public void setTimeBasedScoringBandId(String timeBasedScoringBandId) {
		this.timeBasedScoringBandId = timeBasedScoringBandId;
	}

	public String getTapBasedScoringBandId() {
		return tapBasedScoringBandId;
	}

	public void setTapBasedScoringBandId(String tapBasedScoringBandId) {
		this.tapBasedScoringBandId = tapBasedScoringBandId;
	}

	public String getEnableBackButtonNavigation() {
		return enableBackButtonNavigation;
	}

	/**
	 * Reads 0 until set; setScreenLevelTimeout accepts any long, including negatives.
	 */
	public long getScreenLevelTimeout() {
		return screenLevelTimeout;
	}

	public void setScreenLevelTimeout(long screenLevelTimeout) {
		this.screenLevelTimeout = screenLevelTimeout;
	}

	public void setEnableBackButtonNavigation(String enableBackButtonNavigation) {
		this.enableBackButtonNavigation = enableBackButtonNavigation;
	}

	public String getScore() {
		return score;
	}

	public void setScore(String score) {
		this.score = score;
	}

	public String getResetButtonText() {
		return resetButtonText;
	}

	public void setResetButtonText(String resetButtonText) {
		this.resetButtonText = resetButtonText;
	}

	public String getFirstNameText() {
		return firstNameText;
	}

	public void setFirstNameText(String firstNameText) {
		this.firstNameText = firstNameText;
	}

	public String getLastNameText() {
		return lastNameText;
	}

	public void setLastNameText(String lastNameText) {
		this.lastNameText = lastNameText;
	}

	public String getEmailText() {
		return emailText;
	}

	public void setEmailText(String emailText) {
		this.emailText = emailText;
	}

	public String getMobileNumberText() {
		return mobileNumberText;
	}

	public void setMobileNumberText(String mobileNumberText) {
		this.mobileNumberText = mobileNumberText;
	}

	public String getFirstNameMandatory() {
		return firstNameMandatory;
	}

	public void setFirstNameMandatory(String firstNameMandatory) {
		this.firstNameMandatory = firstNameMandatory;
	}

	public String getLastNameMandatory() {
		return lastNameMandatory;
	}

	public void setLastNameMandatory(String lastNameMandatory) {
		this.lastNameMandatory = lastNameMandatory;
	}

	public String getMobileNumberMandatory() {
		return mobileNumberMandatory;
	}

	public void setMobileNumberMandatory(String mobileNumberMandatory) {
		this.mobileNumberMandatory = mobileNumberMandatory;
	}

	public String getWebUrl() {
		return webUrl;
	}

	public void setWebUrl(String webUrl) {
		this.webUrl = webUrl;
	}

	public int getCustomLevel() {
		return customLevel;
	}

	public void setCustomLevel(int customLevel) {
		this.customLevel = customLevel;
	}

	public String getProvider() {
		return provider;
	}

	public void setProvider(String provider) {
		this.provider = provider;
	}

	public String getTouchNavigation() {
		return touchNavigation;
	}

	public void setTouchNavigation(String touchNavigation) {
		this.touchNavigation = touchNavigation;
	}

	public long getNextLevelId() {
		return nextLevelId;
	}

	public void setNextLevelId(long nextLevelId) {
		this.nextLevelId = nextLevelId;
	}

	public long getPrevLevelId() {
		return prevLevelId;
	}

	public void setPrevLevelId(long prevLevelId) {
		this.prevLevelId = prevLevelId;
	}

	public String getLevelGroupId() {
		return levelGroupId;
	}

	public void setLevelGroupId(String levelGroupId) {
		this.levelGroupId = levelGroupId;
	}

	public int getIndentLevel() {
		return indentLevel;
	}

	public void setIndentLevel(int indentLevel) {
		this.indentLevel = indentLevel;
	}

	public String getHotspotLevel() {
		return hotspotLevel;
	}

	public void setHotspotLevel(String hotspotLevel) {
		this.hotspotLevel = hotspotLevel;
	}

	/**
	 * Returns Object, so callers must cast to ScreenConfigDto. The copy comes from super.clone. If
	 * that ends in Object.clone it is field by field: Strings and primitives are copied, but the
	 * lists and ImageAttributesDto objects are shared with the original. Changing an element
	 * through one then shows in the other, while replacing a field through a setter does not.
	 */
	@Override
	public Object clone() {
		try {
			return super.clone();
		} catch (CloneNotSupportedException e) {
			// The checked exception is wrapped as unchecked, so callers need no try block.
			throw new RuntimeException(e); // won't happen
		}
	}
}
