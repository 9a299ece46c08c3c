package com.fenvovio.treasurehunt.constants;

/**
 * Hotspot types of the image-match and train screens; the name is compared with
 * HotSpotLocation.getType().
 */
public enum HotSpottype {
    green
}
