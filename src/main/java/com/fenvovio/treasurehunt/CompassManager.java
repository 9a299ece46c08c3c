/*
 * Merges the orientation sensor, the magnetic-field sensor's accuracy and location fixes into one
 * source that registered listeners observe. start registers both sensor listeners and the location
 * listener, and stop removes them; a tracking flag makes repeated calls no-ops. Each orientation
 * event stores the heading, each magnetic accuracy change updates an interference flag, and each
 * location fix rebuilds the geomagnetic field. Listeners are notified after the stored values
 * change, and they read those values back through the getters. Until the first fix arrives, the
 * declination is 0 and computeTrueNorth returns the heading unchanged.
 */
package com.fenvovio.treasurehunt;

import android.content.Context;
import android.hardware.GeomagneticField;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.util.Log;

import com.fenvovio.treasurehunt.location.LocationChangeListener;
import com.fenvovio.treasurehunt.location.MyLocationManager;

import java.util.LinkedHashSet;
import java.util.Set;

public class CompassManager {
	
	/**
	 * Each callback receives the manager itself, so handlers read current values through its
	 * getters rather than from the arguments.
	 */
	public static interface OnChangedListener {
		void onOrientationChanged(CompassManager sender);
		void onLocationChanged(CompassManager sender);
		void onAccuracyChanged(CompassManager sender);
	}
	
	final private SensorManager mSensorManager;
	/**
	 * Because this is a LinkedHashSet, adding the same listener twice registers it once, and
	 * notifications go out in insertion order.
	 */
	final private Set<OnChangedListener> mListeners;
	private boolean mTracking;
	private float mCompassReading;
	private boolean mHasInterference;
    private GeomagneticField mGeomagneticField;
    private Location mLocation;
    private float mAccuracy;
    private final MyLocationManager mLocationManager;

    /**
     * Field initializers run before this body, so mLocationListener is already set when it is
     * handed to the location manager; location updates begin only in start.
     */
    public CompassManager(Context ctx, SensorManager sensorManager) {
    	mSensorManager = sensorManager;
    	mListeners = new LinkedHashSet<OnChangedListener>();
    	mLocationManager = new MyLocationManager(ctx, mLocationListener);
    }
    
    public void addOnChangedListener(OnChangedListener listener) {
    	mListeners.add(listener);
    }

    public void removeOnChangedListener(OnChangedListener listener) {
    	mListeners.remove(listener);
    }

    public void start() {
        if (!mTracking) {
        	// Both sensors use the UI delay rate; the magnetic-field sensor is registered only for
        	// its accuracy callbacks, since onSensorChanged ignores its events.
        	mSensorManager.registerListener(mSensorListener,
        			mSensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION),
        			SensorManager.SENSOR_DELAY_UI);
        	mSensorManager.registerListener(mSensorListener,
        			mSensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD),
        			SensorManager.SENSOR_DELAY_UI);
        	mLocationManager.startListener();
            mTracking = true;
        }
    }

    /**
     * Unregister sensor and location listeners.
     */
    public void stop() {
        if (mTracking) {
        	// One call removes this listener from both sensors it was registered for.
        	mSensorManager.unregisterListener(mSensorListener);
        	mLocationManager.stopListener();
        	mTracking = false;
        }
    }
    
    private SensorEventListener mSensorListener =
    	new SensorEventListener() {
	        
	        public void onSensorChanged(SensorEvent event) {
	            if (event.sensor.getType() == Sensor.TYPE_ORIENTATION) {
	            	// For the orientation sensor, values[0] is the azimuth in degrees from
	            	// magnetic north, in the range 0 to 360.
	            	mCompassReading = event.values[0];
                    notifyOrientationChanged();
	            }
	        }

	        public void onAccuracyChanged(Sensor sensor, int accuracy) {
	            if (sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
	            	// Any level below HIGH counts as interference: MEDIUM, LOW and UNRELIABLE set
	            	// the flag, and only HIGH clears it.
	            	mHasInterference = (accuracy < SensorManager.SENSOR_STATUS_ACCURACY_HIGH);
                    notifyAccuracyChanged();
	            }
	        }
	    };

    private LocationChangeListener mLocationListener =
    	new LocationChangeListener() {
			
			@Override
			public void onLocationChanged(Location location) {
				// The location, accuracy and geomagnetic field are all updated before listeners
				// are notified, so handlers already see the new declination.
				mLocation = location;
				mAccuracy = location.getAccuracy();
				Log.e("locationchange",
						location.getLatitude() + " " + location.getLongitude());
				updateGeomagneticField();
				notifyLocationChanged();
			}
		};
	
	private void notifyOrientationChanged() {
		for (OnChangedListener listener : mListeners) {
			listener.onOrientationChanged(this);
		}
	}

	private void notifyLocationChanged() {
		for (OnChangedListener listener : mListeners) {
			listener.onLocationChanged(this);
		}
	}

	private void notifyAccuracyChanged() {
		for (OnChangedListener listener : mListeners) {
			listener.onAccuracyChanged(this);
		}
	}
	
	/**
	 * Builds the GeomagneticField object corresponding to the
	 * last-retrieved location. The object can then be used to
	 * compute the magnetic declination presented by
	 * computeTrueNorth.
	 */
	private void updateGeomagneticField() {
		// The latitude and longitude in degrees and the altitude in meters are narrowed from
		// double to float; the fix time in milliseconds sets the date of the field model.
		mGeomagneticField = new GeomagneticField(
				(float) mLocation.getLatitude(),
				(float) mLocation.getLongitude(),
				(float) mLocation.getAltitude(),
				mLocation.getTime());
	}
	
	/**
	 * Corrects a magnetic heading by the magnetic declination
	 * for the last-retrieved location and time.
     *
     * @return the heading plus the declination; if no location
     * 			has been obtained so far, the heading unchanged.
     */
    public float computeTrueNorth(float heading) {
        if (mGeomagneticField != null) {
            // For example, heading 90 with declination -3.5 gives 86.5; the result is not wrapped,
            // so 359 plus 2 gives 361.
            return heading + mGeomagneticField.getDeclination();
        } else {
            return heading;
        }
	}

    
	public float getDeclination() {
		if (mGeomagneticField != null) {
			return mGeomagneticField.getDeclination();
		} else {
			return 0;
		}
	}
	
	public boolean hasInterference() {
		return mHasInterference;
	}

	public boolean hasLocation() {
		return mLocation != null;
	}
	
	public Location getLocation() {
		return mLocation;
	}
	
	/**
	 * Delegates to the location manager, independently of the last fix stored by this class.
	 */
	public Location getLastBestLocation() {
		return mLocationManager.getLastBestLocation();
	}
	
	/**
	 * The last magnetic azimuth received; 0 before any orientation event.
	 */
	public float getCompassReading() {
		return mCompassReading;
	}

	/**
	 * The accuracy radius in meters of the last fix received here; 0 before any fix.
	 */
	public float getAccuracy() {
		return mAccuracy;
	}

}
