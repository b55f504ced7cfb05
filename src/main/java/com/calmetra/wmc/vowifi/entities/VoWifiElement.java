/*
 * Immutable row model for the networks list: a row kind, an SSID or label text, and a checked
 * status. All three are fixed at construction and read back through getters.
 */
package com.calmetra.wmc.vowifi.entities;

/**
 * Entity used to show VoWifi networks inside the ListView
 */
public class VoWifiElement {

	public enum ELEMENT_TYPE {
		SEPARATOR,
		CONNECTED_TO,
		NETWORK,
		OFFLINE
	}

	private ELEMENT_TYPE mType;
	private String mSSID;
	private boolean mStatus;

	public VoWifiElement(ELEMENT_TYPE type, String ssid, boolean status) {
		mType = type;
		mSSID = ssid;
		mStatus = status;
	}

	public String getSSID () {
		return mSSID;
	}

	public boolean getStatus() {
		return mStatus;
	}

	public ELEMENT_TYPE getElementType() {
		return mType;
	}
}
