/*
 * Serializable record for one clue entry, holding the level id, the level type and a clue image
 * reference as strings, plus a short display value.
 */
package com.fenvovio.treasurehunt.dto;

import java.io.Serializable;

public class ClueBagDto implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Kept as a String here, whereas AutoPreviewMessageDto holds its level id as an int.
     */
    private String levelId;
    private String clueImage;
    private String levelType;
    /**
     * Defaults to 0 until it is set.
     */
    private short display;

    public String getLevelId() {
        return levelId;
    }

    public void setLevelId(String levelId) {
        this.levelId = levelId;
    }

    public String getClueImage() {
        return clueImage;
    }

    public void setClueImage(String clueImage) {
        this.clueImage = clueImage;
    }

    public String getLevelType() {
        return levelType;
    }

    public void setLevelType(String levelType) {
        this.levelType = levelType;
    }

    public short getDisplay() {
        return display;
    }

    public void setDisplay(short display) {
        this.display = display;
    }
}
