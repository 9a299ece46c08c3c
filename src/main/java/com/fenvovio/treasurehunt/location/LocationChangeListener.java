/*
 * Defines the callback through which location fixes are handed to their consumer.
 */
package com.fenvovio.treasurehunt.location;

import android.location.Location;

public interface LocationChangeListener {
    void onLocationChanged(Location location);
}
