/*
 * Collects EditModeDto entries step by step. Callers set a view id, a header id, an edit mode type
 * and snackbar ids with the with methods. Each add() records one entry from the current values,
 * and build() returns the collected list.
 */
package com.fenvovio.treasurehunt.dto;

import com.fenvovio.treasurehunt.constants.EditModeType;

import java.util.ArrayList;
import java.util.List;

public class EditModeBuilder {
    private List<EditModeDto> editModeDtos = new ArrayList<>();

    private int snackBarParentId;
    private int snackBarTextId;
    private int viewId;
    private String headerId;
    private EditModeType editModeType;

    public EditModeBuilder withSnackBar(int snackBarParentId, int snackBarTextId) {
        this.snackBarParentId = snackBarParentId;
        this.snackBarTextId = snackBarTextId;
        return this;
    }

    public EditModeBuilder withViewId(int viewId) {
        this.viewId = viewId;
        return this;
    }

    public EditModeBuilder withId(String headerId) {
        this.headerId = headerId;
        return this;
    }

    public EditModeBuilder withEditModeType(EditModeType type) {
        this.editModeType = type;
        return this;
    }
    /**
     * Copies the current values into a new entry, then resets the view id, header id and both
     * snackbar ids. editModeType is kept, so
     * withEditModeType(A).withViewId(1).add().withViewId(2).add() gives two entries that both have
     * type A.
     */
    public EditModeBuilder add(){
        this.editModeDtos.add(new EditModeDto(this.viewId, this.headerId, this.editModeType, this.snackBarParentId, this.snackBarTextId));
        this.viewId = 0;
        this.headerId=null;
        this.snackBarParentId  = 0;
        this.snackBarTextId= 0;
        return this;
    }

    /**
     * Returns the builder's own list, not a copy, so later add calls also change a list that was
     * already returned.
     */
    public List<EditModeDto> build() {
        return editModeDtos;
    }
}
