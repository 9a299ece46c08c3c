package com.fenvovio.treasurehunt.constants;

/**
 * Scan providers of a scan level; the name is compared with ScreenConfigDto.getProvider().
 */
public enum ScanProviderTypes {
    Digimarc
}
