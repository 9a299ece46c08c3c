/*
 * Declares one callback that takes no arguments and returns nothing.
 */
package com.fenvovio.treasurehunt.manager;

public interface ISupportApp {
    void onSucessfullInstallation();
}
