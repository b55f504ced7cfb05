// Engine stand-in: what the engine hands the application to format a rich message as SMS text (a
// file transfer link or a location).
package com.dortatra.wcl;

import java.util.Date;

/**
 * Engine stand-in: what the engine hands the application to format a rich message as SMS text
 * (a file transfer link or a location).
 */
public class AppSettingsDefinitionsFormatData {

    private String mFTURL;
    private long mFTSize;
    private MediaType mFTMediaType;
    private Date mFTExpireDate;
    private String mLocationAddress;
    private String mLocationUrl;

    public static AppSettingsDefinitionsFormatData forFileTransfer(String url, long size, MediaType mediaType, Date expireDate) {
        AppSettingsDefinitionsFormatData data = new AppSettingsDefinitionsFormatData();
        data.mFTURL = url;
        data.mFTSize = size;
        data.mFTMediaType = mediaType;
        data.mFTExpireDate = expireDate;
        return data;
    }

    public static AppSettingsDefinitionsFormatData forLocation(String address, String url) {
        AppSettingsDefinitionsFormatData data = new AppSettingsDefinitionsFormatData();
        data.mLocationAddress = address;
        data.mLocationUrl = url;
        return data;
    }

    public String getFTURL() {
        return mFTURL;
    }

    public long getFTSize() {
        return mFTSize;
    }

    public MediaType getFTMediaType() {
        return mFTMediaType;
    }

    public Date getFTExpireDate() {
        return mFTExpireDate;
    }

    public String getLocationAddress() {
        return mLocationAddress;
    }

    public String getLocationUrl() {
        return mLocationUrl;
    }
}
