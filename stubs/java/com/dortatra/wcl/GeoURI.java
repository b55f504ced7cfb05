package com.dortatra.wcl;

import java.io.Serializable;

/**
 * Engine stand-in: GeoURI, a position as a geo: URI (RFC 5870) carried by the call composer.
 */
public class GeoURI implements Serializable
{
	private final double mLatitude;
	private final double mLongitude;

	public GeoURI(double latitude, double longitude)
	{
		mLatitude = latitude;
		mLongitude = longitude;
	}

	public double getLatitude() { return mLatitude; }

	public double getLongitude() { return mLongitude; }

	/** A position is valid when both coordinates are numbers within their ranges. */
	public boolean isValid()
	{
		return !Double.isNaN(mLatitude) && !Double.isNaN(mLongitude)
				&& mLatitude >= -90 && mLatitude <= 90 && mLongitude >= -180 && mLongitude <= 180;
	}

	@Override
	public String toString()
	{
		return "geo:" + mLatitude + "," + mLongitude;
	}
}
