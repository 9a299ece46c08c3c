/*
 * Contract for map screens: onCreate hands over the activity, game configuration and waypoint
 * list, and later location and compass azimuth updates are pushed in.
 */
package com.fenvovio.treasurehunt.manager;

import android.location.Location;

import com.fenvovio.treasurehunt.BaseActivity;
import com.fenvovio.treasurehunt.dto.GameConfigDto;
import com.fenvovio.treasurehunt.dto.ScreenConfigDto;

import java.util.List;

public interface IGoogleMap {

    void onCreate(BaseActivity activity, GameConfigDto gameConfiguration, List<ScreenConfigDto> dtoList);

    void onLocationChanged(Location location);

    void updateMapDirection(float mAzimuth);
}
