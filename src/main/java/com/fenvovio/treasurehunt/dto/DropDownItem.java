/*
 * Contract for dropdown entries: a description string and an identifier string.
 */
package com.fenvovio.treasurehunt.dto;

public interface DropDownItem {
    String getDescription();

    String getIdentifier();
}
