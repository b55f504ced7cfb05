/*
 * Holds a place's fields with plain getters and setters; the id starts at -1 and the coordinates
 * at zero.
 */
package com.dortatra.wcl;

/**
 * Engine stand-in: Place, a named position the user keeps as a favourite or shares.
 */
public class Place
{
	private int mId = -1;
	private String mName;
	private String mAddress;
	private String mUrl;
	private double mLatitude;
	private double mLongitude;
	private float mPrecision;

	public Place()
	{
	}

	public int getId() { return mId; }
	public void setId(int id) { mId = id; }

	public String getName() { return mName; }
	public void setName(String name) { mName = name; }

	public String getAddress() { return mAddress; }
	public void setAddress(String address) { mAddress = address; }

	public String getUrl() { return mUrl; }
	public void setUrl(String url) { mUrl = url; }

	public double getLatitude() { return mLatitude; }
	public void setLatitude(double latitude) { mLatitude = latitude; }

	public double getLongitude() { return mLongitude; }
	public void setLongitude(double longitude) { mLongitude = longitude; }

	public float getPrecision() { return mPrecision; }
	public void setPrecision(float precision) { mPrecision = precision; }
}
