/*
 * Carries eight integer insets for an image: a content padding and a stretch amount for each of
 * the left, right, top and bottom sides. They can be filled together by the uniform constructor,
 * one at a time through setters, or rescaled in place all at once.
 */
package com.fenvovio.treasurehunt.dto;

import java.io.Serializable;

public class ImageAttributesDto implements Serializable {

    private static final long serialVersionUID = 1L;
    private int contentPaddingLeft, contentPaddingRight, contentPaddingTop, contentPaddingBottom;
    private int stretchLeft, stretchRight,stretchTop, stretchBottom;

    /**
     * Leaves all eight insets at 0.
     */
    public ImageAttributesDto() {}

    /**
     * Copies one value into all eight insets, padding and stretch alike, so new
     * ImageAttributesDto(8) gives 8 on every side for both.
     */
    public ImageAttributesDto (int uniformPadding) {
        contentPaddingLeft = uniformPadding;
        contentPaddingRight = uniformPadding;
        contentPaddingTop = uniformPadding;
        contentPaddingBottom = uniformPadding;
        stretchLeft = uniformPadding;
        stretchRight = uniformPadding;
        stretchTop = uniformPadding;
        stretchBottom = uniformPadding;
    }

    public int getContentPaddingLeft() {
        return contentPaddingLeft;
    }

    public void setContentPaddingLeft(int contentPaddingLeft) {
        this.contentPaddingLeft = contentPaddingLeft;
    }

    public int getContentPaddingRight() {
        return contentPaddingRight;
    }

    public void setContentPaddingRight(int contentPaddingRight) {
        this.contentPaddingRight = contentPaddingRight;
    }

    public int getContentPaddingTop() {
        return contentPaddingTop;
    }

    public void setContentPaddingTop(int contentPaddingTop) {
        this.contentPaddingTop = contentPaddingTop;
    }

    public int getContentPaddingBottom() {
        return contentPaddingBottom;
    }

    public void setContentPaddingBottom(int contentPaddingBottom) {
        this.contentPaddingBottom = contentPaddingBottom;
    }

    public int getStretchLeft() {
        return stretchLeft;
    }

    public void setStretchLeft(int stretchLeft) {
        this.stretchLeft = stretchLeft;
    }

    public int getStretchRight() {
        return stretchRight;
    }

    public void setStretchRight(int stretchRight) {
        this.stretchRight = stretchRight;
    }

    public int getStretchTop() {
        return stretchTop;
    }

    public void setStretchTop(int stretchTop) {
        this.stretchTop = stretchTop;
    }

    public int getStretchBottom() {
        return stretchBottom;
    }

    public void setStretchBottom(int stretchBottom) {
        this.stretchBottom = stretchBottom;
    }

    /**
     * Multiplies each inset by scale in place and casts the result to int, which truncates toward
     * zero: with scale 0.75, 10 becomes 7 (from 7.5) and 3 becomes 2 (from 2.25). A scale above 1
     * enlarges the values instead. Repeated calls compound both the factor and the rounding loss,
     * so two calls with 0.5 turn 5 into 2 and then 1.
     */
    public void downScaledImageAttributes(float scale) {

        contentPaddingLeft  = (int) (contentPaddingLeft * scale);
        contentPaddingRight  = (int) (contentPaddingRight * scale);
        contentPaddingTop  = (int) (contentPaddingTop * scale);
        contentPaddingBottom  = (int) (contentPaddingBottom * scale);
        stretchLeft  = (int) (stretchLeft * scale);
        stretchRight  = (int) (stretchRight * scale);
        stretchTop  = (int) (stretchTop * scale);
        stretchBottom  = (int) (stretchBottom * scale);
    }
}
