/*
 * Holds one edit-mode entry: a view id, a header id, an EditModeType, and the snackbar parent and
 * text ids. All are set only in the constructor and read through getters, with no setters.
 */
package com.fenvovio.treasurehunt.dto;

import com.fenvovio.treasurehunt.constants.EditModeType;

public class EditModeDto {
    private int viewId;
    private String headerId;
    private EditModeType editModeType;

    private int snackBarParentId;
    private int snackBarTextId;

    /**
     * Arguments come in this order: viewId, headerId, type, then the snackbar parent id and text
     * id. EditModeBuilder.add passes them in this order.
     */
    public EditModeDto(int viewId, String headerId, EditModeType editModeType, int snackBarParentId, int snackBarTextId) {
        this.viewId = viewId;
        this.headerId = headerId;
        this.editModeType = editModeType;
        this.snackBarParentId = snackBarParentId;
        this.snackBarTextId = snackBarTextId;
    }

    public int getViewId() {
        return viewId;
    }

    public String getHeaderId() {
        return headerId;
    }

    public EditModeType getEditModeType() {
        return editModeType;
    }

    public int getSnackBarParentId() {
        return snackBarParentId;
    }

    public int getSnackBarTextId() {
        return snackBarTextId;
    }
}
