/*
 * DropDownItem that returns "" for both its description and its identifier.
 */
package com.fenvovio.treasurehunt.dto;

public class DefaultDropDownItem implements DropDownItem {

    @Override
    public String getDescription() {
        return "";
    }

    @Override
    public String getIdentifier() {
        return "";
    }
}
