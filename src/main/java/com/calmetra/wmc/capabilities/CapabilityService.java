/*
 * Defines the capability services as enum constants, each carrying configuration set through
 * chained setters: feature names, a blacklist tag mask, an entry-type mask, online and offline
 * mimetype records, summary and details texts, icons and a selector attribute. Because enum
 * constants are process-wide singletons, a setter call changes what every later reader of that
 * constant sees. Texts are held in two StateData holders, one for online and one for offline, and
 * a non-empty literal string takes precedence over a string resource id. getOrder ranks a constant
 * by its position in a fixed list.
 */
package com.calmetra.wmc.capabilities;

import android.text.TextUtils;

import com.dortatra.wcl.BlackListDefinitions;
import com.calmetra.wmc.WmcApplication;

import java.util.Arrays;

public enum CapabilityService {

    /**
     * {@link #IM} represents the "IM" capability and its data<br>
     * {@link #FILE_TRANSFER} represents the "File transfer" capability and
     * its data<br>
     * {@link #IP_VOICE_CALL} represents the "IP Voice Call" capability and its
     * data<br>
     * {@link #IP_VIDEO_CALL} represents the "IP Video Call" capability and its
     * data<br>
     * {@link #GEOLOCATION_PUSH} represents the "Geolocation Push" capability
     * and its data<br>
     * {@link #IMAGE_SHARE} represents the "Image Share" capability and its
     * data<br>
     * {@link #VIDEO_SHARE} represents the "Video Share" capability and its
     * data
     */
    JOYN_OFFLINE,
    RCSE_ENABLED,

    IM,

    IP_VOICE_CALL,
    IP_VIDEO_CALL,

    GROUP_VOICE_CALL,
    GROUP_VIDEO_CALL,

    FILE_TRANSFER,

    GEOLOCATION_PUSH,

    IMAGE_SHARE,
    VIDEO_SHARE,

    CALL_COMPOSER,

    CALL_TRANSFER,

    SHARE,

    CALL,

    IP_VOICE_CALL_BREAKOUT,
    IP_VIDEO_CALL_BREAKOUT,

    GROUP_CHAT,

    SMS_BROADCAST,

    CS_CALL,

    SMS,

    EMAIL

    ;

    /**
     * Defaults to an empty array, so toString prints "[]" for a constant whose feature names were
     * never set.
     */
    private String[] mFeatureNames = new String[0];

    /**
     * Starts at the no-tags value, which is exactly what hasBlacklistTags compares against.
     */
    private long mBlacklistTags = BlackListDefinitions.BlackListTags.BLACKLIST_NO_TAGS.value();

    /**
     * -1 has all 64 bits set; it is also the value setEntryTypes stores when given no types.
     */
    private long mEntryTypes = -1;

    /**
     * Both stay null until the matching setMimeTypeInfo method runs, so getMimetypeInfo can return
     * null.
     */
    private CapabilityServiceMimetype mOnlineMimeTypeInfo;
    private CapabilityServiceMimetype mOfflineMimeTypeInfo;

    /**
     * Rank list read by getOrder, with 13 entries ranked 0 to 12; constants absent from it, such
     * as JOYN_OFFLINE or CALL, get -1.
     */
    private static CapabilityService[] sOrder = {
            CapabilityService.IM,
            CapabilityService.SMS,
            CapabilityService.FILE_TRANSFER,
            CapabilityService.IP_VOICE_CALL,
            CapabilityService.IP_VOICE_CALL_BREAKOUT,
            CapabilityService.IP_VIDEO_CALL,
            CapabilityService.IP_VIDEO_CALL_BREAKOUT,
            CapabilityService.GEOLOCATION_PUSH,
            CapabilityService.SHARE,
            CapabilityService.IMAGE_SHARE,
            CapabilityService.VIDEO_SHARE,
            CapabilityService.CS_CALL,
            CapabilityService.EMAIL
    };

    public String[] getFeatureNames() {
        return mFeatureNames;
    }

    public long getEntryTypes() {
        return mEntryTypes;
    }

    public long getBlacklistTags() {
        return mBlacklistTags;
    }

    public CapabilityServiceMimetype getMimetypeInfo(boolean online) {
        return (online ? mOnlineMimeTypeInfo : mOfflineMimeTypeInfo);
    }

    /**
     * Linear search over sOrder, e.g. SMS returns 1 and VIDEO_SHARE returns 10.
     */
    public int getOrder() {
        for (int i = 0; i < sOrder.length; i++)
            if (this == sOrder[i]) return i;
        return -1;
    }

    /**
     * Keeps the varargs array reference as passed; returning this lets the setters be chained.
     */
    public CapabilityService setFeatureNames(String... featureNames) {
        this.mFeatureNames = featureNames;
        return this;
    }

    /**
     * Replaces the whole mask rather than adding tags to the current one.
     */
    public CapabilityService setBlacklistTags(BlackListDefinitions.BlackListTags... blacklistTags) {
        this.mBlacklistTags = getBlacklistMaskValue(blacklistTags);
        return this;
    }

    public CapabilityService setEntryTypes(int... entryTypes) {
        this.mEntryTypes = getEntryTypesMaskValue(entryTypes);
        return this;
    }

    /**
     * Online records are built with state true; setMimeTypeInfoOffline builds its record with
     * state false.
     */
    public CapabilityService setMimeTypeInfoOnline(String mimetype, boolean isAvailable) {
        mOnlineMimeTypeInfo = new CapabilityServiceMimetype(true, mimetype, isAvailable);
        return this;
    }

    public CapabilityService setMimeTypeInfoOffline(String mimetype, boolean isAvailable) {
        mOfflineMimeTypeInfo = new CapabilityServiceMimetype(false, mimetype, isAvailable);
        return this;
    }

    /* Set/Get summary */
    public static class StateData {
        /**
         * A resource id of 0 means none, and the getters then fall back to an empty string.
         */
        public int summaryText = 0, detailsText = 0;
        public String textualSummaryText = "", textualDetailsText = "";
        public int icon = 0;

        /**
         * A non-empty literal string wins; otherwise a non-zero resource id is resolved through
         * the application context.
         */
        public String getSummary() {
            if (!TextUtils.isEmpty(textualSummaryText)) return textualSummaryText;
            return summaryText != 0 ? WmcApplication.getContext().getString(summaryText) : "";
        }

        public String getDetails() {
            if (!TextUtils.isEmpty(textualDetailsText)) return textualDetailsText;
            return detailsText != 0 ? WmcApplication.getContext().getString(detailsText) : "";
        }
    }

    private StateData mOnlineData = new StateData(), mOfflineData = new StateData();

    /**
     * Sets only the literal strings; the int overloads set resource ids, and when both are set the
     * literal string is returned.
     */
    public void setSummaryTexts(String onlineSummaryText, String offlineSummaryText) {
        mOnlineData.textualSummaryText = onlineSummaryText;
        mOfflineData.textualSummaryText = offlineSummaryText;
    }

    /**
     * Clears the offline resource id to 0, so the offline summary is empty unless literal offline
     * text was set.
     */
    public void setSummaryTexts(int onlineSummaryText) {
        setSummaryTexts(onlineSummaryText, 0);
    }

    public void setSummaryTexts(int onlineSummaryText, int offlineSummaryText) {
        mOnlineData.summaryText = onlineSummaryText;
        mOfflineData.summaryText = offlineSummaryText;
    }

    public String getSummaryText(boolean online) {
        return online ? mOnlineData.getSummary() : mOfflineData.getSummary();
    }

    /**
     * A summary of "Chat" with extra "busy" gives "Chat (busy)"; an empty summary gives " (busy)".
     */
    public String getSummaryText(boolean online, String extra) {
        return getSummaryText(online) + " (" + extra + ")";
    }

    public void setDetailsTexts(String onlineDetailsText, String offlineDetailsText) {
        mOnlineData.textualDetailsText = onlineDetailsText;
        mOfflineData.textualDetailsText = offlineDetailsText;
    }

    /**
     * Clears the offline details resource id to 0, as the single-argument summary setter does.
     */
    public void setDetailsTexts(int onlineDetailsText) {
        setDetailsTexts(onlineDetailsText, 0);
    }

    public void setDetailsTexts(int onlineDetailsText, int offlineDetailsText) {
        mOnlineData.detailsText = onlineDetailsText;
        mOfflineData.detailsText = offlineDetailsText;
    }

    public String getDetailsText(boolean online) {
        return online ? mOnlineData.getDetails() : mOfflineData.getDetails();
    }

    public String getDetailsText(boolean online, String extra) {
        return getDetailsText(online) + " (" + extra + ")";
    }

    public void setIcons(int onlineIcon, int offlineIcon) {
        mOnlineData.icon = onlineIcon;
        mOfflineData.icon = offlineIcon;
    }

    public int getIconAttr(boolean online) {
        return online ? mOnlineData.icon : mOfflineData.icon;
    }

    public int getSelectorAttr() {
        return mSelectorIcon;
    }

    public void setSelectorAttr(int selectorIcon) {
        mSelectorIcon = selectorIcon;
    }

    /**
     * Defaults to 0 until setSelectorAttr is called.
     */
    private int mSelectorIcon;

    /* Blacklist */
    private long getBlacklistMaskValue(BlackListDefinitions.BlackListTags... blacklistTags) {
        // ORs every tag's value into one mask, so tags valued 1 and 4 give 5 and repeated tags
        // change nothing; null or empty input yields the no-tags value.
        long value = 0;
        if (blacklistTags == null || blacklistTags.length == 0) {
            value = BlackListDefinitions.BlackListTags.BLACKLIST_NO_TAGS.value();
        } else {
            for (BlackListDefinitions.BlackListTags blaklistTag : blacklistTags) {
                value |= blaklistTag.value();
            }
        }
        return value;
    }

    public boolean hasBlacklistTags() {
        return mBlacklistTags != BlackListDefinitions.BlackListTags.BLACKLIST_NO_TAGS.value();
    }

    /* EntryTypes */
    private long getEntryTypesMaskValue(int... entryTypes) {
        long value = 0;
        // Null or empty input gives -1, the same value as the field's default.
        if (entryTypes == null || entryTypes.length == 0) {
            value = -1;
        } else {
            // Each int is widened to long, so a negative int is sign-extended and sets the high 32
            // bits; types 2 and 8 give 10.
            for (long entryType : entryTypes) {
                value |= entryType;
            }
        }
        return value;
    }

    @Override
    public String toString() {
        // Feature names a and b print as "[a, b]".
        return Arrays.toString(mFeatureNames);
    }

}
