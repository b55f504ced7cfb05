// Engine stand-in: a device location fix (empty when none is known).
package com.dortatra.wcl.sdk.platform;

/**
 * Engine stand-in: a device location fix (empty when none is known).
 */
public class LocationInfo {

    private final boolean mValid;
    private final double mLatitude;
    private final double mLongitude;
    private final double mAltitude;
    private final float mAccuracy;
    private final long mTime;

    public LocationInfo() {
        this(false, 0, 0, 0, 0, 0);
    }

    public LocationInfo(double latitude, double longitude, double altitude, float accuracy, long time) {
        this(true, latitude, longitude, altitude, accuracy, time);
    }

    private LocationInfo(boolean valid, double latitude, double longitude, double altitude, float accuracy, long time) {
        mValid = valid;
        mLatitude = latitude;
        mLongitude = longitude;
        mAltitude = altitude;
        mAccuracy = accuracy;
        mTime = time;
    }

    public boolean isValid() {
        return mValid;
    }

    public double getLatitude() {
        return mLatitude;
    }

    public double getLongitude() {
        return mLongitude;
    }

    public double getAltitude() {
        return mAltitude;
    }

    public float getAccuracy() {
        return mAccuracy;
    }

    public long getTime() {
        return mTime;
    }
}
