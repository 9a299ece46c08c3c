/*
 * Holds the full configuration of one treasure-hunt game as a serializable bean: identity and
 * status, descriptive text, styling strings, theme and clue collections, map coordinates and
 * feature switches. Most members are plain getter and setter pairs, while a few derived predicates
 * turn integer or string flags into booleans by comparing them with fixed values such as 1, 0, "1"
 * or "2". The game status drives isLive, and isLive in turn decides whether getUniqueId builds its
 * key from the group id or from the draft id. Defaults are set at declaration or in the
 * constructor, so a new instance is sequential, has a three-minute level timeout and has preset
 * information and ad text styles.
 */
package com.fenvovio.treasurehunt.dto;

import com.fenvovio.treasurehunt.constants.GameAuthenticationTypes;
import com.fenvovio.treasurehunt.constants.GameStatusKey;
import com.fenvovio.treasurehunt.utils.StringUtils;

import java.io.Serializable;
import java.util.List;

public class GameConfigDto implements Serializable {

    /**
     * Kept explicit so serialized instances stay readable across recompiles; without it the JVM
     * would compute a value from the class shape, and any field change would then break reading of
     * earlier serialized forms.
     */
    private static final long serialVersionUID = 1L;

    private String depart;
    private String accessPoint;
    private String condition;
    private int altitude;
    private String season;
    private String accommodation;
    private String location;
    private int locationImageId;
    /**
     * Compared ignoring case with the string form of GameStatusKey.live; isLive treats null as
     * live, while isUserNameAndPassword treats null as not live.
     */
    private String gameStatus;
    /**
     * Used as the first part of the key built by getUniqueId when the game is live; for any other
     * status, id takes its place.
     */
    private int groupGameId;
    private KeyboardConfig keyBoardConfig;
    private int distanceTextPosition;
    private int isValid;
    /**
     * isAdminModeForced reads adminMode as forced only for the exact string "2";
     * navigationSummaryType is only stored and returned.
     */
    private String adminMode, navigationSummaryType;
    /**
     * Text id used by getUniqueId as the key prefix whenever the game is not live.
     */
    private String id;
    private String numberOfLevels;
    private String gameName, markerDisplayType;
    private String appVersion;
    private String gameType;
    private String duration;
    private String transportation;
    private String environment;
    private String difficulty;
    private String gameBackground;
    private String adBackground;
    private String textStyle;
    private String email;
    private String brandIcon;
    private ThemeImageDto themeImages;
    private ThemeAudioDto themeAudio;
    /**
     * The list getters in this class return the stored reference itself, so a caller that edits a
     * returned clue bag, clue, sub-clue or band list changes this object's contents too.
     */
    private List<ClueBagDto> clueBag;
    private List<ScreenConfigDto> clues;
    private String informationFont;
    private ScrollBarConfigDto scrollBarConfig;
    private String formattedGameName;
    private String gameVersion;
    private int gameId;
    /**
     * Three independent strings declared together; enablePhotoCapture is kept as text, and nothing
     * in this class interprets its value.
     */
    private String compassDistanceTextColor, gameBrandingMessage, enablePhotoCapture;
    private String compassHeaderText;
    private String clueBagHeaderText;
    private String clueBagTextStyle;
    /**
     * Capitalized field backing getLastAccessedDate and setLastAccessedDate; the setter can assign
     * it without this. because its parameter name differs in case.
     */
    private String LastAccessedDate;
    private String popupTextStyle;
    /**
     * Integer flag; only the value 1 makes isScoringEnabled return true.
     */
    private int enableScoring;
    /**
     * String flag; isEnableLevelStatistics returns true only for the exact text "1".
     */
    private String enableLevelStatistics;
    private String gameShortDescription;
    private String textboxTextColor;
    private String textboxTextFont;
    private String textboxTextSize;
    private String buttonTextStyle;
    private String buttonBackgroundColor;
    /**
     * Default applied when the object is built and kept until a setter runs; calling the setter
     * with null replaces it with null rather than restoring the default.
     */
    private String informationTextStyle = "$text";
    private String adTextStyle = "$text";
    private String nextButtonText;
    private String alignNextButton;
    private String levelColor;
    /**
     * Minutes stored as text; the default "3" becomes 180000 through getLevelTimeoutInMillis.
     */
    private String levelTimeout = "3";
    private String distance;
    private String enableRouteMap;
    private String accountId;
    /**
     * Integer flags for hiding the description and distance; only the value 1 makes the matching
     * is...Hidden predicate true.
     */
    private int hideGameDescription;
    private int hideGameDistance;
    private float latitude;
    private float longitude;
    /**
     * Never handed out as null, because getWaypointLabel swaps null for an empty string on first
     * read.
     */
    private String waypointLabel;
    private String locationImageModifiedTime;
    private String disableDemoMode;
    private String beaconRadarColor, endButtonText;
    private String beaconRadarDistanceIndicatorColor;
    private String pageNavigation;
    /**
     * Stored and returned as text; no predicate here turns it into a boolean.
     */
    private String isCompassEnabled;
    /**
     * 1 marks a sequential game and 0 a chosen one; the constructor sets 1, and any other value
     * makes both isSequentialGame and isChosenGame false.
     */
    private int fixedTrail;
    private List<BandDto> bands;
    private String remainingDistanceText, authenticationType;
    private List<ScreenConfigDto> subClues;
    private String accountName;
    /**
     * Reads the capitalized TimeDuration field declared below, which is separate from the duration
     * field behind getDuration.
     */
    public String getTimeDuration() {
        return TimeDuration;
    }

    public void setTimeDuration(String timeDuration) {
        TimeDuration = timeDuration;
    }

    private String TimeDuration;

    /**
     * Only the sequencing default is set here; the other defaults come from field initializers,
     * and every remaining field starts as null, 0 or 0.0 until its setter runs.
     */
    public GameConfigDto() {
        fixedTrail = 1;
    }

    public String getDepart() {
        return depart;
    }

    public void setDepart(String depart) {
        this.depart = depart;
    }

    public String getAccessPoint() {
        return accessPoint;
    }

    public void setAccessPoint(String accessPoint) {
        this.accessPoint = accessPoint;
    }

    public String getCondition() {
        return condition;
    }

    public void setCondition(String condition) {
        this.condition = condition;
    }

    public int getAltitude() {
        return altitude;
    }

    public void setAltitude(int altitude) {
        this.altitude = altitude;
    }

    public String getSeason() {
        return season;
    }

    public void setSeason(String season) {
        this.season = season;
    }

    public String getAccommodation() {
        return accommodation;
    }

    public void setAccommodation(String accommodation) {
        this.accommodation = accommodation;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public int getLocationImageId() {
        return locationImageId;
    }

    public void setLocationImageId(int locationImageId) {
        this.locationImageId = locationImageId;
    }

    public String getGameStatus() {
        return gameStatus;
    }

    public void setGameStatus(String gameStatus) {
        this.gameStatus = gameStatus;
    }

    public int getGroupGameId() {
        return groupGameId;
    }

    public void setGroupGameId(int groupGameId) {
        this.groupGameId = groupGameId;
    }

    public KeyboardConfig getKeyBoardConfig() {
        return keyBoardConfig;
    }

    public void setKeyBoardConfig(KeyboardConfig keyBoardConfig) {
        this.keyBoardConfig = keyBoardConfig;
    }

    public int getDistanceTextPosition() {
        return distanceTextPosition;
    }

    public void setDistanceTextPosition(int distanceTextPosition) {
        this.distanceTextPosition = distanceTextPosition;
    }

    public int getIsValid() {
        return isValid;
    }

    public void setIsValid(int isValid) {
        this.isValid = isValid;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getNumberOfLevels() {
        return numberOfLevels;
    }

    public void setNumberOfLevels(String numberOfLevels) {
        this.numberOfLevels = numberOfLevels;
    }

    public String getGameName() {
        return gameName;
    }

    public void setGameName(String gameName) {
        this.gameName = gameName;
    }

    public String getAppVersion() {
        return appVersion;
    }

    public void setAppVersion(String appVersion) {
        this.appVersion = appVersion;
    }

    public String getGameType() {
        return gameType;
    }

    public void setGameType(String gameType) {
        this.gameType = gameType;
    }

    public String getDuration() {
        return duration;
    }

    public void setDuration(String duration) {
        this.duration = duration;
    }

    public String getTransportation() {
        return transportation;
    }

    public void setTransportation(String transportation) {
        this.transportation = transportation;
    }

    public String getEnvironment() {
        return environment;
    }

    public void setEnvironment(String environment) {
        this.environment = environment;
    }

    public String getDifficulty() {
        return difficulty;
    }

    public void setDifficulty(String difficulty) {
        this.difficulty = difficulty;
    }

    public String getGameBackground() {
        return gameBackground;
    }

    public void setGameBackground(String gameBackground) {
        this.gameBackground = gameBackground;
    }

    public String getAdBackground() {
        return adBackground;
    }

    public void setAdBackground(String adBackground) {
        this.adBackground = adBackground;
    }

    public String getTextStyle() {
        return textStyle;
    }

    public void setTextStyle(String textStyle) {
        this.textStyle = textStyle;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getBrandIcon() {
        return brandIcon;
    }

    public void setBrandIcon(String brandIcon) {
        this.brandIcon = brandIcon;
    }

    public ThemeImageDto getThemeImages() {
        return themeImages;
    }

    public void setThemeImages(ThemeImageDto themeImages) {
        this.themeImages = themeImages;
    }

    public ThemeAudioDto getThemeAudio() {
        return themeAudio;
    }

    public void setThemeAudio(ThemeAudioDto themeAudio) {
        this.themeAudio = themeAudio;
    }

    public List<ClueBagDto> getClueBag() {
        return clueBag;
    }

    public void setClueBag(List<ClueBagDto> clueBag) {
        this.clueBag = clueBag;
    }

    public List<ScreenConfigDto> getClues() {
        return clues;
    }

    public void setClues(List<ScreenConfigDto> clues) {
        this.clues = clues;
    }

    public String getInformationFont() {
        return informationFont;
    }

    public void setInformationFont(String informationFont) {
        this.informationFont = informationFont;
    }

    public ScrollBarConfigDto getScrollBarConfig() {
        return scrollBarConfig;
    }

    public void setScrollBarConfig(ScrollBarConfigDto scrollBarConfig) {
        this.scrollBarConfig = scrollBarConfig;
    }

    public String getFormattedGameName() {
        return formattedGameName;
    }

    public void setFormattedGameName(String formattedGameName) {
        this.formattedGameName = formattedGameName;
    }

    public String getGameVersion() {
        return gameVersion;
    }

    public String getLevelColor() {
        return levelColor;
    }

    public void setLevelColor(String levelColor) {
        this.levelColor = levelColor;
    }

    public void setGameVersion(String gameVersion) {
        this.gameVersion = gameVersion;
    }

    public int getGameId() {
        return gameId;
    }

    public void setGameId(int gameId) {
        this.gameId = gameId;
    }

    public String getCompassDistanceTextColor() {
        return compassDistanceTextColor;
    }

    public void setCompassDistanceTextColor(String compassDistanceTextColor) {
        this.compassDistanceTextColor = compassDistanceTextColor;
    }

    public String getCompassHeaderText() {
        return compassHeaderText;
    }

    public void setCompassHeaderText(String compassHeaderText) {
        this.compassHeaderText = compassHeaderText;
    }

    public String getClueBagHeaderText() {
        return clueBagHeaderText;
    }

    public void setClueBagHeaderText(String clueBagHeaderText) {
        this.clueBagHeaderText = clueBagHeaderText;
    }

    public String getPopupTextStyle() {
        return popupTextStyle;
    }

    public void setPopupTextStyle(String popupTextStyle) {
        this.popupTextStyle = popupTextStyle;
    }

    public String getGameShortDescription() {
        return gameShortDescription;
    }

    public void setGameShortDescription(String gameShortDescription) {
        this.gameShortDescription = gameShortDescription;
    }

    public String getTextboxTextColor() {
        return textboxTextColor;
    }

    public void setTextboxTextColor(String textboxTextColor) {
        this.textboxTextColor = textboxTextColor;
    }

    public String getTextboxTextFont() {
        return textboxTextFont;
    }

    public void setTextboxTextFont(String textboxTextFont) {
        this.textboxTextFont = textboxTextFont;
    }

    public String getTextboxTextSize() {
        return textboxTextSize;
    }

    public void setTextboxTextSize(String textboxTextSize) {
        this.textboxTextSize = textboxTextSize;
    }

    public String getButtonBackgroundColor() {
        return buttonBackgroundColor;
    }

    public void setButtonBackgroundColor(String buttonBackgroundColor) {
        this.buttonBackgroundColor = buttonBackgroundColor;
    }

    public String getClueBagTextStyle() {
        return clueBagTextStyle;
    }

    public void setClueBagTextStyle(String clueBagTextStyle) {
        this.clueBagTextStyle = clueBagTextStyle;
    }

    public String getLastAccessedDate() {
        return LastAccessedDate;
    }

    public void setLastAccessedDate(String lastAccessedDate) {
        LastAccessedDate = lastAccessedDate;
    }

    public String getButtonTextStyle() {
        return buttonTextStyle;
    }

    public void setButtonTextStyle(String buttonTextStyle) {
        this.buttonTextStyle = buttonTextStyle;
    }

    public String getInformationTextStyle() {
        return informationTextStyle;
    }

    public void setInformationTextStyle(String informationTextStyle) {
        this.informationTextStyle = informationTextStyle;
    }

    public String getAdTextStyle() {
        return adTextStyle;
    }

    public void setAdTextStyle(String adTextStyle) {
        this.adTextStyle = adTextStyle;
    }

    public String getNextButtonText() {
        return nextButtonText;
    }

    public void setNextButtonText(String nextButtonText) {
        this.nextButtonText = nextButtonText;
    }

    public String getAlignNextButton() {
        return alignNextButton;
    }

    public void setAlignNextButton(String alignNextButton) {
        this.alignNextButton = alignNextButton;
    }

    public String getLevelTimeout() {
        return levelTimeout;
    }

    /**
     * Parses the stored text on every call and multiplies by 60000 ms per minute, so "3" gives
     * 180000 and "10" gives 600000; a null, blank or non-integer value such as "1.5" makes
     * Long.parseLong throw NumberFormatException.
     */
    public long getLevelTimeoutInMillis() {
        // level timeout is given in minutes
        return Long.parseLong(levelTimeout) * 60000L;
    }

    public void setLevelTimeout(String levelTimeout) {
        this.levelTimeout = levelTimeout;
    }

    public String getDistance() {
        return distance;
    }

    public void setDistance(String distance) {
        this.distance = distance;
    }

    public String getEnableRouteMap() {
        return enableRouteMap;
    }

    public void setEnableRouteMap(String enableRouteMap) {
        this.enableRouteMap = enableRouteMap;
    }

    public String getAccountId() {
        return accountId;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    public float getLatitude() {
        return latitude;
    }

    public void setLatitude(float latitude) {
        this.latitude = latitude;
    }

    public float getLongitude() {
        return longitude;
    }

    public void setLongitude(float longitude) {
        this.longitude = longitude;
    }

    public String getWaypointLabel() {
        // Writes the empty string back into the field, so callers never receive null and later
        // reads return the stored empty value; a later setWaypointLabel(null) brings back null
        // until the next read.
        if (waypointLabel == null) {
            waypointLabel = "";
        }
        return waypointLabel;
    }

    public void setWaypointLabel(String waypointLabel) {
        this.waypointLabel = waypointLabel;
    }

    public String getLocationImageModifiedTime() {
        return locationImageModifiedTime;
    }

    public void setLocationImageModifiedTime(String locationImageModifiedTime) {
        this.locationImageModifiedTime = locationImageModifiedTime;
    }

    /**
     * Joins three parts with underscores: for a live game, groupGameId, the string form of
     * GameStatusKey.live and namespace; otherwise id, the string form of GameStatusKey.draft and
     * namespace. With groupGameId 42 and namespace "ns", a live game yields "42_" plus the live
     * form plus "_ns". Because isLive counts a null status as live, a game with no status uses
     * groupGameId, which is 0 if it was never set, and string concatenation writes a null id or
     * namespace as "null".
     */
    public String getUniqueId(String namespace) {
        return isLive() ? (groupGameId + "_" + GameStatusKey.live.toString() + "_" + namespace)
                : (id + "_" + GameStatusKey.draft.toString() + "_" + namespace);
    }

    /**
     * A null status counts as live; otherwise the match with the live key's string form ignores
     * case, and any other status, draft included, is not live.
     */
    public boolean isLive() {
        return gameStatus == null || gameStatus.equalsIgnoreCase(GameStatusKey.live.toString());
    }

    public String getAdminMode() {
        return adminMode;
    }

    /**
     * Calling equals on the constant makes a null adminMode return false instead of throwing.
     */
    public boolean isAdminModeForced() {
        return "2".equals(adminMode);
    }

    public void setAdminMode(String adminMode) {
        this.adminMode = adminMode;
    }

    public String getDisableDemoMode() {
        return disableDemoMode;
    }

    public void setDisableDemoMode(String disableDemoMode) {
        this.disableDemoMode = disableDemoMode;
    }

    public String getBeaconRadarColor() {
        return beaconRadarColor;
    }

    public void setBeaconRadarColor(String beaconRadarColor) {
        this.beaconRadarColor = beaconRadarColor;
    }

    public String getBeaconRadarDistanceIndicatorColor() {
        return beaconRadarDistanceIndicatorColor;
    }

    public void setBeaconRadarDistanceIndicatorColor(String beaconRadarDistanceIndicatorColor) {
        this.beaconRadarDistanceIndicatorColor = beaconRadarDistanceIndicatorColor;
    }

    public int getFixedTrail() {
        return fixedTrail;
    }

    /**
     * True only for fixedTrail 1, which is also the constructor default.
     */
    public boolean isSequentialGame() {
        return fixedTrail == 1;
    }

    /**
     * True only for fixedTrail 0; values other than 0 and 1 satisfy neither this check nor
     * isSequentialGame.
     */
    public boolean isChosenGame() {
        return fixedTrail == 0;
    }

    public void setFixedTrail(int fixedTrail) {
        this.fixedTrail = fixedTrail;
    }

    public String getEndButtonText() {
        return endButtonText;
    }

    public void setEndButtonText(String endButtonText) {
        this.endButtonText = endButtonText;
    }

    public String getMarkerDisplayType() {
        return markerDisplayType;
    }

    public void setMarkerDisplayType(String markerDisplayType) {
        this.markerDisplayType = markerDisplayType;
    }

    public String getPageNavigation() {
        return pageNavigation;
    }

    public void setPageNavigation(String pageNavigation) {
        this.pageNavigation = pageNavigation;
    }

    public String getIsCompassEnabled() {
        return isCompassEnabled;
    }

    public void setIsCompassEnabled(String isCompassEnabled) {
        this.isCompassEnabled = isCompassEnabled;
    }

    public List<BandDto> getBands() {
        return bands;
    }

    public void setBands(List<BandDto> bands) {
        this.bands = bands;
    }

    public int getEnableScoring() {
        return enableScoring;
    }

    public void setEnableScoring(int enableScoring) {
        this.enableScoring = enableScoring;
    }

    public String getRemainingDistanceText() {
        return remainingDistanceText;
    }

    public void setRemainingDistanceText(String remainingDistanceText) {
        this.remainingDistanceText = remainingDistanceText;
    }

    /**
     * Only 1 enables scoring; 0, 2 or a negative value all count as disabled.
     */
    public boolean isScoringEnabled() {
        return enableScoring == 1;
    }

    public String getNavigationSummaryType() {
        return navigationSummaryType;
    }

    public void setNavigationSummaryType(String navigationSummaryType) {
        this.navigationSummaryType = navigationSummaryType;
    }

    public String getGameBrandingMessage() {
        return gameBrandingMessage;
    }

    public void setGameBrandingMessage(String gameBrandingMessage) {
        this.gameBrandingMessage = gameBrandingMessage;
    }

    public String getEnablePhotoCapture() {
        return enablePhotoCapture;
    }

    public void setEnablePhotoCapture(String enablePhotoCapture) {
        this.enablePhotoCapture = enablePhotoCapture;
    }

    public int getHideGameDescription() {
        return hideGameDescription;
    }

    public void setHideGameDescription(int hideGameDescription) {
        this.hideGameDescription = hideGameDescription;
    }

    /**
     * Only 1 hides the description; the default 0 shows it.
     */
    public boolean isGameDescriptionHidden() {
        return hideGameDescription == 1;
    }

    public int getHideGameDistance() {
        return hideGameDistance;
    }

    public void setHideGameDistance(int hideGameDistance) {
        this.hideGameDistance = hideGameDistance;
    }

    /**
     * Only 1 hides the distance; the default 0 shows it.
     */
    public boolean isGameDistanceHidden() {
        return hideGameDistance == 1;
    }

    public String getEnableLevelStatistics() {
        return enableLevelStatistics;
    }

    public void setEnableLevelStatistics(String enableLevelStatistics) {
        this.enableLevelStatistics = enableLevelStatistics;
    }

    /**
     * Exact string match, so null, " 1", "01" or "true" all return false.
     */
    public boolean isEnableLevelStatistics() {
        return "1".equals(this.enableLevelStatistics);
    }

    public String getAuthenticationType() {
        return authenticationType;
    }

    public void setAuthenticationType(String authenticationType) {
        this.authenticationType = authenticationType;
    }

    /**
     * True only when three checks pass: StringUtils.isEmpty reports the authentication type as not
     * empty, the type matches the string form of GameAuthenticationTypes.USERNAME_PASSOWRD
     * ignoring case, and the status matches the live key's string form ignoring case. The
     * emptiness check runs first and short-circuits the rest. Because the status comparison is
     * called on the constant, a null status gives false here, even though isLive counts null as
     * live.
     */
    public boolean isUserNameAndPassword() {
        return !StringUtils.isEmpty(getAuthenticationType()) && (getAuthenticationType().equalsIgnoreCase(GameAuthenticationTypes.USERNAME_PASSOWRD.toString())
                && GameStatusKey.live.toString().equalsIgnoreCase(getGameStatus()));
    }

    public List<ScreenConfigDto> getSubClues() {
        return subClues;
    }

    public void setSubClues(List<ScreenConfigDto> subClues) {
        this.subClues = subClues;
    }

    public String getAccountName() {
        return accountName;
    }

    public void setAccountName(String accountName) {
        this.accountName = accountName;
    }
}
