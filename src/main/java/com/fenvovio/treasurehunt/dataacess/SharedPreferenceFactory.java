/*
 * Returns the default SharedPreferences for a given context, so callers reach that store through
 * one static helper.
 */
package com.fenvovio.treasurehunt.dataacess;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class SharedPreferenceFactory {
    public static SharedPreferences getDefaultSharedPreferences(Context context){
        return PreferenceManager.getDefaultSharedPreferences(context);
    }
}
