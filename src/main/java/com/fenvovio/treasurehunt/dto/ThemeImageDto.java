/*
 * Gathers a theme's String values for widgets, icons, backgrounds and compass parts, plus five
 * ImageAttributesDto objects attached to some of them. Each field is read and written through a
 * matching getter and setter with no checks and no defaults, so all start as null and a caller
 * must fill each one it later reads. Several fields come in pairs for two states of one control,
 * and each ImageAttributesDto field shares its stem with a String field. The object is
 * Serializable, so what it references is written along with it.
 */
package com.fenvovio.treasurehunt.dto;

import java.io.Serializable;

public class ThemeImageDto implements Serializable {

	/**
	 * Kept at 1; if it changes, streams written under the old value no longer read back and throw
	 * InvalidClassException.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * First of an On/Off pair with radioButtonOffImage; the class does not link the two, so
	 * setting one leaves the other null until its own setter runs.
	 */
	private String radioButtonOnImage;

	private String radioButtonOffImage;

	/**
	 * Same On/Off pairing as the radio button fields, with no check that both halves are present.
	 */
	private String checkboxOnImage;

	private String checkboxOffImage;

	/**
	 * bagOfCluesIcon, compassIcon, helpIcon and tableContentsIcon each have a separate ...Disabled
	 * field, while mapIcon and the other icons have none; code picking a variant must check that
	 * the one it wants was set.
	 */
	private String bagOfCluesIcon;

	private String bagOfCluesIconDisabled;

	private String closeIcon;

	/**
	 * A lone String with no Disabled or attributes partner.
	 */
	private String clueBagEmpty;

	private String compassIcon;

	private String mapIcon;

	private String compassIconDisabled;

	/**
	 * footerBackground and headerBackground have ad-prefixed partners further down, as
	 * parentContainerBackground has adParentContainerBackground and
	 * compassParentContainerBackground; each is an independent field with its own accessors.
	 */
	private String footerBackground;

	private String headerBackground;

	private String helpIcon;

	private String helpIconDisabled;

	private String infoIcon;

	private String imageMatchMarker;

	private String pauseIcon;

	/**
	 * ratingIcon and ratingHighlightIcon are separate fields; neither setter touches the other, so
	 * one can be null while the other is set.
	 */
	private String ratingIcon;

	private String ratingHighlightIcon;

	private String tableContentsIcon;

	private String tableContentsIconDisabled;

	/**
	 * playIcon sits apart from pauseIcon above; the class keeps no rule that both are set.
	 */
	private String playIcon;

	private String refreshIcon;

	/**
	 * Spelled with a lower-case l, so its accessors are getHorizontalline and setHorizontalline
	 * and the bean property is horizontalline; anything binding by name must use that spelling.
	 */
	private String horizontalline;

	private String adFooterBackground;

	private String adHeaderBackground;

	private String popUpBackground;

	private String titleBackground;

	private String textBoxBorder;

	/**
	 * The five compass fields from here to compassHeaderImage are independent Strings with no rule
	 * that they are set together.
	 */
	private String compassNeedle;

	private String compassBackground;

	private String compassNavigationMeter;

	private String compassCoordinateMeter;

	private String compassHeaderImage;

	private String parentContainerBackground;

	private String adParentContainerBackground;

	private String compassParentContainerBackground;

	private String clueBagHeaderImage;

	/**
	 * nextButtonImage and nextButtonHoverImage are a pair for one button, and only nextButtonImage
	 * also has an ImageAttributesDto partner.
	 */
	private String nextButtonImage;

	private String nextButtonHoverImage;

	/**
	 * navNextButton and navPrevButton, unlike nextButtonImage, have neither a hover variant nor an
	 * attributes object.
	 */
	private String navNextButton;

	private String navPrevButton;

	/**
	 * textBoxBorder, popUpBackground, compassHeaderImage, clueBagHeaderImage and nextButtonImage
	 * each have one of these five ImageAttributesDto fields; the String and its object are set
	 * separately, so either may be null while the other holds a value.
	 */
	private ImageAttributesDto nextButtonImageAttr;

	private ImageAttributesDto textBoxBorderAttr;

	private ImageAttributesDto popUpBackgroundAttr;

	private ImageAttributesDto compassHeaderImageAttr;

	/**
	 * Like the other four attributes fields, this holds the caller's object by reference, so later
	 * changes to it show through the getter; serializing the DTO writes it too, which throws
	 * NotSerializableException unless ImageAttributesDto is Serializable.
	 */
	private ImageAttributesDto clueBagHeaderImageAttr;

	private String photoCaptureIcon;

	/**
	 * @return the clueBagHeaderImageAttr
	 */
	public ImageAttributesDto getClueBagHeaderImageAttr() {
		// Returns the stored reference itself, not a copy, so a caller that edits the result
		// changes this DTO's state.
		return clueBagHeaderImageAttr;
	}

	/**
	 * @param clueBagHeaderImageAttr
	 *            the clueBagHeaderImageAttr to set
	 */
	public void setClueBagHeaderImageAttr(
			ImageAttributesDto clueBagHeaderImageAttr) {
		// Accepts null, which clears the attributes while clueBagHeaderImage keeps its value.
		this.clueBagHeaderImageAttr = clueBagHeaderImageAttr;
	}

	public String getRadioButtonOnImage() {
		// Null until setRadioButtonOnImage runs, since no constructor or initializer sets a
		// default.
		return radioButtonOnImage;
	}

	public void setRadioButtonOnImage(String radioButtonOnImage) {
		this.radioButtonOnImage = radioButtonOnImage;
	}

	public String getRadioButtonOffImage() {
		return radioButtonOffImage;
	}

	public void setRadioButtonOffImage(String radioButtonOffImage) {
		this.radioButtonOffImage = radioButtonOffImage;
	}

	public String getCheckboxOnImage() {
		return checkboxOnImage;
	}

	public void setCheckboxOnImage(String checkboxOnImage) {
		this.checkboxOnImage = checkboxOnImage;
	}

	public String getCheckboxOffImage() {
		return checkboxOffImage;
	}

	public void setCheckboxOffImage(String checkboxOffImage) {
		this.checkboxOffImage = checkboxOffImage;
	}

	public String getBagOfCluesIcon() {
		return bagOfCluesIcon;
	}

	public void setBagOfCluesIcon(String bagOfCluesIcon) {
		// Setting the normal icon does not touch bagOfCluesIconDisabled; the two are written
		// independently.
		this.bagOfCluesIcon = bagOfCluesIcon;
	}

	public String getBagOfCluesIconDisabled() {
		return bagOfCluesIconDisabled;
	}

	public void setBagOfCluesIconDisabled(String bagOfCluesIconDisabled) {
		this.bagOfCluesIconDisabled = bagOfCluesIconDisabled;
	}

	public String getCloseIcon() {
		return closeIcon;
	}

	public void setCloseIcon(String closeIcon) {
		this.closeIcon = closeIcon;
	}

	public String getClueBagEmpty() {
		return clueBagEmpty;
	}

	public void setClueBagEmpty(String clueBagEmpty) {
		this.clueBagEmpty = clueBagEmpty;
	}

	public String getCompassIcon() {
		return compassIcon;
	}

	public void setCompassIcon(String compassIcon) {
		this.compassIcon = compassIcon;
	}

	/**
	 * @return the mapIcon
	 */
	public String getMapIcon() {
		// Returns null when unset, and no Disabled variant exists for this icon.
		return mapIcon;
	}

	/**
	 * @param mapIcon
	 *            the mapIcon to set
	 */
	public void setMapIcon(String mapIcon) {
		this.mapIcon = mapIcon;
	}

	public String getCompassIconDisabled() {
		return compassIconDisabled;
	}

	public void setCompassIconDisabled(String compassIconDisabled) {
		// Stored independently of compassIcon; setting one leaves the other as it was.
		this.compassIconDisabled = compassIconDisabled;
	}

	public String getFooterBackground() {
		return footerBackground;
	}

	public void setFooterBackground(String footerBackground) {
		this.footerBackground = footerBackground;
	}

	public String getHeaderBackground() {
		return headerBackground;
	}

	public void setHeaderBackground(String headerBackground) {
		this.headerBackground = headerBackground;
	}

	public String getHelpIcon() {
		return helpIcon;
	}

	public void setHelpIcon(String helpIcon) {
		this.helpIcon = helpIcon;
	}

	public String getHelpIconDisabled() {
		return helpIconDisabled;
	}

	public void setHelpIconDisabled(String helpIconDisabled) {
		this.helpIconDisabled = helpIconDisabled;
	}

	public String getInfoIcon() {
		return infoIcon;
	}

	public void setInfoIcon(String infoIcon) {
		this.infoIcon = infoIcon;
	}

	public String getImageMatchMarker() {
		return imageMatchMarker;
	}

	public void setImageMatchMarker(String imageMatchMarker) {
		this.imageMatchMarker = imageMatchMarker;
	}

	public String getPauseIcon() {
		return pauseIcon;
	}

	public void setPauseIcon(String pauseIcon) {
		this.pauseIcon = pauseIcon;
	}

	public String getRatingIcon() {
		return ratingIcon;
	}

	public void setRatingIcon(String ratingIcon) {
		this.ratingIcon = ratingIcon;
	}

	public String getRatingHighlightIcon() {
		return ratingHighlightIcon;
	}

	public void setRatingHighlightIcon(String ratingHighlightIcon) {
		this.ratingHighlightIcon = ratingHighlightIcon;
	}

	public String getTableContentsIcon() {
		return tableContentsIcon;
	}

	public void setTableContentsIcon(String tableContentsIcon) {
		this.tableContentsIcon = tableContentsIcon;
	}

	public String getTableContentsIconDisabled() {
		return tableContentsIconDisabled;
	}

	public void setTableContentsIconDisabled(String tableContentsIconDisabled) {
		this.tableContentsIconDisabled = tableContentsIconDisabled;
	}

	public String getPlayIcon() {
		return playIcon;
	}

	public void setPlayIcon(String playIcon) {
		this.playIcon = playIcon;
	}

	public String getRefreshIcon() {
		return refreshIcon;
	}

	public void setRefreshIcon(String refreshIcon) {
		this.refreshIcon = refreshIcon;
	}

	public String getHorizontalline() {
		return horizontalline;
	}

	public void setHorizontalline(String horizontalline) {
		this.horizontalline = horizontalline;
	}

	/**
	 * @return the adFooterBackground
	 */
	public String getAdFooterBackground() {
		return adFooterBackground;
	}

	/**
	 * @param adFooterBackground
	 *            the adFooterBackground to set
	 */
	public void setAdFooterBackground(String adFooterBackground) {
		// adFooterBackground is stored apart from footerBackground; updating one leaves the other
		// as it was.
		this.adFooterBackground = adFooterBackground;
	}

	/**
	 * @return the adHeaderBackground
	 */
	public String getAdHeaderBackground() {
		return adHeaderBackground;
	}

	/**
	 * @param adHeaderBackground
	 *            the adHeaderBackground to set
	 */
	public void setAdHeaderBackground(String adHeaderBackground) {
		this.adHeaderBackground = adHeaderBackground;
	}

	/**
	 * @return the popUpBackground
	 */
	public String getPopUpBackground() {
		// Returns only the String; popUpBackgroundAttr must be read through its own getter.
		return popUpBackground;
	}

	/**
	 * @param popUpBackground
	 *            the popUpBackground to set
	 */
	public void setPopUpBackground(String popUpBackground) {
		this.popUpBackground = popUpBackground;
	}

	/**
	 * @return the titleBackground
	 */
	public String getTitleBackground() {
		return titleBackground;
	}

	/**
	 * @param titleBackground
	 *            the titleBackground to set
	 */
	public void setTitleBackground(String titleBackground) {
		this.titleBackground = titleBackground;
	}

	/**
	 * @return the textBoxBorder
	 */
	public String getTextBoxBorder() {
		// Paired with getTextBoxBorderAttr by name only; the two getters share no state.
		return textBoxBorder;
	}

	/**
	 * @param textBoxBorder
	 *            the textBoxBorder to set
	 */
	public void setTextBoxBorder(String textBoxBorder) {
		this.textBoxBorder = textBoxBorder;
	}

	/**
	 * @return the compassNeedle
	 */
	public String getCompassNeedle() {
		return compassNeedle;
	}

	/**
	 * @param compassNeedle
	 *            the compassNeedle to set
	 */
	public void setCompassNeedle(String compassNeedle) {
		this.compassNeedle = compassNeedle;
	}

	/**
	 * @return the compassBackground
	 */
	public String getCompassBackground() {
		return compassBackground;
	}

	/**
	 * @param compassBackground
	 *            the compassBackground to set
	 */
	public void setCompassBackground(String compassBackground) {
		this.compassBackground = compassBackground;
	}

	/**
	 * @return the compassNavigationMeter
	 */
	public String getCompassNavigationMeter() {
		// Each compass getter returns just its own field, null if never set, with no fallback to
		// another compass value.
		return compassNavigationMeter;
	}

	/**
	 * @param compassNavigationMeter
	 *            the compassNavigationMeter to set
	 */
	public void setCompassNavigationMeter(String compassNavigationMeter) {
		this.compassNavigationMeter = compassNavigationMeter;
	}

	/**
	 * @return the compassCoordinateMeter
	 */
	public String getCompassCoordinateMeter() {
		return compassCoordinateMeter;
	}

	/**
	 * @param compassCoordinateMeter
	 *            the compassCoordinateMeter to set
	 */
	public void setCompassCoordinateMeter(String compassCoordinateMeter) {
		this.compassCoordinateMeter = compassCoordinateMeter;
	}

	/**
	 * @return the compassHeaderImage
	 */
	public String getCompassHeaderImage() {
		return compassHeaderImage;
	}

	/**
	 * @param compassHeaderImage
	 *            the compassHeaderImage to set
	 */
	public void setCompassHeaderImage(String compassHeaderImage) {
		this.compassHeaderImage = compassHeaderImage;
	}

	/**
	 * @return the parentContainerBackground
	 */
	public String getParentContainerBackground() {
		return parentContainerBackground;
	}

	/**
	 * @param parentContainerBackground
	 *            the parentContainerBackground to set
	 */
	public void setParentContainerBackground(String parentContainerBackground) {
		this.parentContainerBackground = parentContainerBackground;
	}

	/**
	 * @return the adParentContainerBackground
	 */
	public String getAdParentContainerBackground() {
		return adParentContainerBackground;
	}

	/**
	 * @param adParentContainerBackground
	 *            the adParentContainerBackground to set
	 */
	public void setAdParentContainerBackground(
			String adParentContainerBackground) {
		// Assigned as given, null included, with no link to parentContainerBackground.
		this.adParentContainerBackground = adParentContainerBackground;
	}

	/**
	 * @return the compassParentContainerBackground
	 */
	public String getCompassParentContainerBackground() {
		return compassParentContainerBackground;
	}

	/**
	 * @param compassParentContainerBackground
	 *            the compassParentContainerBackground to set
	 */
	public void setCompassParentContainerBackground(
			String compassParentContainerBackground) {
		// Assigned as given, independent of compassBackground and parentContainerBackground.
		this.compassParentContainerBackground = compassParentContainerBackground;
	}

	/**
	 * @return the clueBagHeaderImage
	 */
	public String getClueBagHeaderImage() {
		return clueBagHeaderImage;
	}

	/**
	 * @param clueBagHeaderImage
	 *            the clueBagHeaderImage to set
	 */
	public void setClueBagHeaderImage(String clueBagHeaderImage) {
		this.clueBagHeaderImage = clueBagHeaderImage;
	}

	/**
	 * @return the nextButtonImage
	 */
	public String getNextButtonImage() {
		return nextButtonImage;
	}

	/**
	 * @param nextButtonImage
	 *            the nextButtonImage to set
	 */
	public void setNextButtonImage(String nextButtonImage) {
		this.nextButtonImage = nextButtonImage;
	}

	/**
	 * @return the nextButtonHoverImage
	 */
	public String getNextButtonHoverImage() {
		return nextButtonHoverImage;
	}

	/**
	 * @param nextButtonHoverImage
	 *            the nextButtonHoverImage to set
	 */
	public void setNextButtonHoverImage(String nextButtonHoverImage) {
		// Setting the hover value leaves nextButtonImage and nextButtonImageAttr unchanged.
		this.nextButtonHoverImage = nextButtonHoverImage;
	}

	/**
	 * @return the nextButtonImageAttr
	 */
	public ImageAttributesDto getNextButtonImageAttr() {
		return nextButtonImageAttr;
	}

	/**
	 * @param nextButtonImageAttr
	 *            the nextButtonImageAttr to set
	 */
	public void setNextButtonImageAttr(ImageAttributesDto nextButtonImageAttr) {
		// Stores the caller's object by reference, so later edits to it show through
		// getNextButtonImageAttr.
		this.nextButtonImageAttr = nextButtonImageAttr;
	}

	/**
	 * @return the textBoxBorderAttr
	 */
	public ImageAttributesDto getTextBoxBorderAttr() {
		return textBoxBorderAttr;
	}

	/**
	 * @param textBoxBorderAttr
	 *            the textBoxBorderAttr to set
	 */
	public void setTextBoxBorderAttr(ImageAttributesDto textBoxBorderAttr) {
		// Passing null clears the attributes while textBoxBorder keeps its String.
		this.textBoxBorderAttr = textBoxBorderAttr;
	}

	/**
	 * @return the popUpBackgroundAttr
	 */
	public ImageAttributesDto getPopUpBackgroundAttr() {
		return popUpBackgroundAttr;
	}

	/**
	 * @param popUpBackgroundAttr
	 *            the popUpBackgroundAttr to set
	 */
	public void setPopUpBackgroundAttr(ImageAttributesDto popUpBackgroundAttr) {
		// The previous object is replaced whole; none of its values are merged into the new one.
		this.popUpBackgroundAttr = popUpBackgroundAttr;
	}

	/**
	 * @return the compassHeaderImageAttr
	 */
	public ImageAttributesDto getCompassHeaderImageAttr() {
		return compassHeaderImageAttr;
	}

	/**
	 * @param compassHeaderImageAttr
	 *            the compassHeaderImageAttr to set
	 */
	public void setCompassHeaderImageAttr(
			ImageAttributesDto compassHeaderImageAttr) {
		this.compassHeaderImageAttr = compassHeaderImageAttr;
	}

	/**
	 * @return the navNextButton
	 */
	public String getNavNextButton() {
		return navNextButton;
	}

	/**
	 * @param navNextButton
	 *            the navNextButton to set
	 */
	public void setNavNextButton(String navNextButton) {
		// navNextButton has no ImageAttributesDto partner, unlike nextButtonImage.
		this.navNextButton = navNextButton;
	}

	/**
	 * @return the navPrevButton
	 */
	public String getNavPrevButton() {
		return navPrevButton;
	}

	/**
	 * @param navPrevButton
	 *            the navPrevButton to set
	 */
	public void setNavPrevButton(String navPrevButton) {
		// Independent of navNextButton; either can be null while the other is set.
		this.navPrevButton = navPrevButton;
	}

	/**
	 * @return the photoCaptureIcon
	 */
	public String getPhotoCaptureIcon() {
		return photoCaptureIcon;
	}

	/**
	 * @param photoCaptureIcon
	 *            the photoCaptureIcon to set
	 */
	public void setPhotoCaptureIcon(String photoCaptureIcon) {
		// Last setter in the class; like the rest, it stores the argument without checks.
		this.photoCaptureIcon = photoCaptureIcon;
	}

}
