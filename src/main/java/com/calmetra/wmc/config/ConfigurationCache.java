package com.calmetra.wmc.config;

import com.dortatra.wcl.ConfigAPI;
import com.dortatra.wcl.Configuration;
import com.dortatra.wcl.ReportManagerAPI;
import com.dortatra.wcl.URI;
import com.calmetra.wmc.utils.Preferences;
import com.calmetra.wmc.utils.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Cache that handles all client configurations
 */
public enum ConfigurationCache implements ConfigAPI.ConfigChangedEventCallback {
    /**
     * The single enum constant gives one shared cache, and every getter reads the last
     * Configuration delivered to it.
     */
    INSTANCE;

    /**
     * List enum of Group Call Modes
     */
    public enum GROUP_CALL_MODES {
        /**
         * Order matters: getGroupCallMode returns ordinal(), so NONE=0, PARTICIPANTS=1, CALLS=2,
         * ALL=3, and reordering changes the reported int.
         */
        NONE,
        PARTICIPANTS,
        CALLS,
        ALL
    }

    /**
     * List enum of Group Call Invite modes
     */
    public enum GROUP_CALL_INVITE_MODES {
        /**
         * Order matters: getGroupCallInviteMode returns ordinal(), so NONE=0, PARTICIPANTS=1,
         * CALLS=2, ALL=3.
         */
        NONE,
        PARTICIPANTS,
        CALLS,
        ALL
    }

    /**
     * Interface of callback to return the configurations that the client was subscribed to
     */
    public interface IConfigurationSubscriber {
        /**
         * Called synchronously from onConfigChangedEvent, once per subscriber, so a slow
         * subscriber delays the ones after it.
         */
        void onConfigurationUpdated(Configuration configuration, boolean isLocal);
    }

    // Subscribers to be notified when the configurations are updated
    private Set<IConfigurationSubscriber> listeners = Collections.newSetFromMap(new ConcurrentHashMap<IConfigurationSubscriber, Boolean>());

    /*
     * Private variables
     */

    // Configuration object
    private Configuration mConfig;

    // Default values for public user identity values
    private static final String IMS_PUBLIC_USER_IDENTITY_LIST_PUBLIC_USER_IDENTITY_DEFAULT = null;

    // Default values for media file transfer over HTTP
    private static final String RCS_IM_FTHTTPCSPWD_DEFAULT = null;

    private static final String RCS_IM_FTHTTPCSURI_DEFAULT = null;

    private static final String RCS_IM_FTHTTPCSUSER_DEFAULT = null;

    // Default values for WCL presence handler type
    private static final String WCL_PRESENCE_HANDLERTYPE_DEFAULT = null;

    // Default values for system request data and id
    private static final String SYSTEMREQUEST_DATA_DEFAULT = null;

    private static final String SYSTEMREQUEST_ID_DEFAULT = null;

    // Default values for system request type
    private static final String SYSTEMREQUEST_TYPE_DEFAULT = null;

    /**
     * Subscribes to WCL configChanged events to detect when new configuration is available
     */
    public void startCache() {
        // Suscribe to configuration changes
        ConfigAPI.subscribeConfigChangedEvent(this);
    }

    /**
     * Execute on configurations being updated
     *
     * @param cfg     updated configuration
     * @param isLocal update origin
     */
    @Override
    public void onConfigChangedEvent(Configuration cfg, boolean isLocal) {
        // The cache is swapped before subscribers run, so getters called from
        // onConfigurationUpdated already return the new values.
        ReportManagerAPI.debug("ConfigurationCache", "onConfigChangedEvent. isLocal=" + isLocal);

        // References the updated configuration
        mConfig = cfg;

        // Update the last configuration update timestamp
        if (isLocal) {
            // Only local updates store the time; remote updates leave the stored value unchanged.
            Preferences.setFirstConfigTimestamp(System.currentTimeMillis());
        }

        // Notify listeners
        for (IConfigurationSubscriber listener : listeners) {
            // The set is backed by a ConcurrentHashMap, so subscribing or unsubscribing during
            // this loop throws no ConcurrentModificationException. The order of notification is
            // unspecified.
            listener.onConfigurationUpdated(cfg, isLocal);
        }
    }

    /**
     * Subscribes the client for updates on the configurations
     *
     * @param listener Logic to be notified
     */
    public void subscribeConfiguration(IConfigurationSubscriber listener) {
        // Set semantics: a listener added twice is still notified once per change.
        listeners.add(listener);
    }

    /**
     * Unsubscribes the client from receiving updates on the configurations
     *
     * @param listener Logic to be notified
     */
    public void unsubscribeConfiguration(IConfigurationSubscriber listener) {
        // Removing a listener that was never added does nothing.
        listeners.remove(listener);
    }

    /*
     *
     * ALL CONFIGURATION METHODS ARE LISTED BELOW
     *
     */

    /**
     * Verifies the existence of the configuration
     *
     * @return true if the configuration object is not null
     */
    public boolean hasConfig() {
        // False until the first configChanged event after startCache. Until then every getter
        // returns its default.
        return mConfig != null;
    }

    /**
     * Returns if the current repository profile is blackbird
     *
     * @return true if the configuration's profile is blackbird
     */
    public boolean isRCSBlackbirdProfile() {
        return mConfig != null && mConfig.getProfile() == Configuration.Profile.PROFILE_BLACKBIRD;
    }

    /**
     * Returns a boolean value from a specific configuration
     *
     * @param key          to search for the value
     * @param defaultValue in case the value was not found
     * @return value or default value if not found
     */
    private boolean getBoolean(String key, boolean defaultValue) {
        // A missing configuration and a missing key both fall back to defaultValue. Only
        // ConfigNotFound is caught, so other exceptions reach the caller.
        if (mConfig != null) {
            try {
                return mConfig.getBoolean(key);
            } catch (Configuration.ConfigNotFound e) {
                ReportManagerAPI.debug("ConfigurationCache", key + " not found");
            }
        }

        return defaultValue;
    }

    /**
     * Returns an integer value from a specific configuration
     *
     * @param key          to search for the value
     * @param defaultValue in case the value was not found
     * @return value or default value if not found
     */
    private int getInt(String key, int defaultValue) {
        if (mConfig != null) {
            try {
                return mConfig.getInt(key);
            } catch (Configuration.ConfigNotFound e) {
                ReportManagerAPI.debug("ConfigurationCache", key + " not found");
            }
        }

        return defaultValue;
    }

    /**
     * Returns a string value from a specific configuration
     *
     * @param key          to search for the value
     * @param defaultValue in case the value was not found
     * @return value or default value if not found
     */
    private String getString(String key, String defaultValue) {
        if (mConfig != null) {
            try {
                return mConfig.getString(key);
            } catch (Configuration.ConfigNotFound e) {
                ReportManagerAPI.debug("ConfigurationCache", key + " not found");
            }
        }

        return defaultValue;
    }

    /**
     * Returns null when there is no configuration or no preferred identity. Unlike the other
     * getters, the miss is not logged.
     */
    public URI getPreferredIdentity() {
        URI preferredIdentity = null;

        if (mConfig != null) {
            try {
                preferredIdentity = mConfig.getPreferredUserIdentity();
            } catch (Configuration.ConfigNotFound e) {
                // Do nothing
            }
        }

        return preferredIdentity;
    }

    /**
     * Obtains a list of indexed values from the configuration
     *
     * @param csv key with the wildcard index field of the list
     * @return list of values, or an empty list if not found
     */
    private List<String> getIndexedStringList(String csv) {
        if (mConfig != null) {
            try {
                return mConfig.getIndexedStringList(csv);
            } catch (Configuration.ConfigNotFound e) {
                ReportManagerAPI.debug("ConfigurationCache", csv + " not found");
            }
        }

        // Returns a new empty list instead of null, so callers can iterate without a null check.
        return new ArrayList<String>();
    }

    /***************************************************************************************************/
    /************************************** IM CONFIGURATIONS ******************************************/
    /***************************************************************************************************/

    // Check if one to one chat is available
    public boolean isChatAvailable() {
        // Both defaults are true, so chat counts as available when no configuration is loaded.
        // Either key being true is enough.
        return getBoolean("/application/services/chatauth", true) || getBoolean("/application/im/chatauth", true);
    }

    // Check if one to one chat is available when the contact is offline
    public boolean isChatToOfflineAvailable() {
        return getBoolean("/application/im/imcapalwayson", false);
    }

    // Check if one to one chat is available to contacts that doesn't use rcs
    public boolean isChatToNonRCSAvailable() {
        return getBoolean("/application/im/imcapnonrcs", false);
    }

    // Check if chat is available when offline
    public boolean isChatWhenOfflineAvailable() {
        return getBoolean("/application/serviceproviderext/allowchatwhenoffline", false);
    }

    // Get the maximum message size for small chat messages
    public int getChatMessageMaxSize() {
        return getInt("/application/im/maxsize1to1", 200);
    }

    // Get the maximum number of participants for a chat
    public int getMaxGroupChatSize() {
        return getInt("/application/im/max_adhoc_group_size", 20);
    }

    // Get the group chat to non rcs mode
    public int getGroupChatToNonRCSMode() {
        return getInt("/application/im/groupchatnonrcswhitelist/imcapnonrcsgroupchat", 0);
    }

    public List<String> getGroupChatToNonRCSPrefixes() {
        // %d is the index field for each prefix entry in the list.
        return getIndexedStringList("/application/im/groupchatnonrcswhitelist/groupchatallowedprefixes/prefix%d");
    }

    // Get the maximum size for a group chat message
    public int getGroupChatMessageMaxSize() {
        return getInt("/application/im/maxsize1tom", 200);
    }

    // Get the limit of characters for the group chat subject
    public int getGroupChatSubjectLimit() {
        return getInt("/wcl/groupchat/subjectlimit", 50);
    }

    /***************************************************************************************************/
    /************************************ GROUP CALL CONFIGURATIONS ************************************/
    /***************************************************************************************************/

    // Get the maximum number of participants for a group call
    public int getMaxGroupCallSize() {
        // When tech is 0 (the default), the local limit applies (default 3). Any other tech value
        // uses the remote limit (default 4).
        return (getInt("/wcl/conferencecall/tech", 0) == 0
                ? getInt("/wcl/conferencecall/local/maxsize", 3) : getInt("/application/serviceproviderext/remoteconferencecall/maxsize", 4));
    }

    // Get the limit of characters for the group call subject
    public int getGroupCallSubjectLimit() {
        return getInt("/wcl/conferencecall/subjectlimit", 32);
    }

    // Get the group call mode
    public int getGroupCallMode() {
        // When tech is 0, every mode is allowed and ALL.ordinal() (3) is returned. Otherwise the
        // raw configured value is returned; its default 1 is the ordinal of PARTICIPANTS.
        return getInt("/wcl/conferencecall/tech", 0) == 0 ? GROUP_CALL_MODES.ALL.ordinal() : getInt("/application/serviceproviderext/remoteconferencecall/createmodes", 1);
    }

    // Get the group call available invite modes
    public int getGroupCallInviteMode() {
        // When tech is 0, ALL.ordinal() (3) is returned. Otherwise the configured value is used;
        // its default 2 is the ordinal of CALLS.
        return getInt("/wcl/conferencecall/tech", 0) == 0 ? GROUP_CALL_INVITE_MODES.ALL.ordinal() : getInt("/application/serviceproviderext/remoteconferencecall/addparticipantmodes", 2);
    }

    /***************************************************************************************************/
    /********************************* FILE TRANSFER CONFIGURATIONS ************************************/
    /***************************************************************************************************/

    // Check if file transfer is available
    public boolean isFileTransferAvailable() {
        return getBoolean("/application/services/ftauth", false);
    }

    // Check if file transfer is available even with offline contacts
    public boolean isFileTransferToOfflineAvailable() {
        return getBoolean("/application/im/ftcapalwayson", false);
    }

    // Get warning file transfer size
    public int getFileTransferWarnSize() {
        // The configured value is multiplied by 1024, so 500 becomes 512000. A value above 2097151
        // overflows int. The default stays 0.
        return getInt("/application/im/ftwarnsize", 0) * 1024;
    }

    // Get maximum file transfer size
    public int getFileTransferMaxSize() {
        int maxSize = getInt("/application/im/maxsizefiletr", Integer.MAX_VALUE);

        // MAX_VALUE marks the value as unset and is returned unscaled, because multiplying it
        // would overflow. For example, 2048 becomes 2097152.
        return maxSize == Integer.MAX_VALUE ? maxSize : maxSize * 1024;
    }

    // Get the maximum size for thumbnails in file transfer
    public int getFileTransferThumbnailMaxSize() {
        // Unlike the two sizes above, this value is not scaled. The default is 10240.
        return getInt("/wcl/filetransfer/thumbmaxsize", 10 * 1024);
    }

    /***************************************************************************************************/
    /**************************************** CALL CONFIGURATION ***************************************/
    /***************************************************************************************************/

    // Get the currently logged identity
    public String getMSISDN() {
        return getString("/application/public_user_identity_list/public_user_identity", IMS_PUBLIC_USER_IDENTITY_LIST_PUBLIC_USER_IDENTITY_DEFAULT);
    }

    /***************************************************************************************************/
    /*************************************** JOYN EXTENSIONS CONFIGURATIONS ****************************/
    /***************************************************************************************************/

    // Check if image share service is available
    public boolean isImageShareAvailable() {
        return getBoolean("/application/services/isauth", false);
    }

    // Get maximum image share size
    public int getImageShareMaxSize() {
        // Returned as configured. The default is 5 * 1024 * 1024 = 5242880.
        return getInt("/application/ext/maxsizeimageshare", 5 * 1024 * 1024);
    }

    // Check if location pushing is available
    public boolean isLocationPushAvailable() {
        return getBoolean("/application/services/geolocpushauth", false);
    }

    public boolean isLocationFallbackToSMSAvailable() {
        return getBoolean("/application/serviceproviderext/joyn/messaging/geolocationfallbacksms/enabled", false);
    }

    // Check if video share service is available
    public boolean isVideoShareAvailable() {
        return getBoolean("/application/services/vsauth", false);
    }

    /**
     * @return true when call transfer is allowed in any direction
     */
    public boolean isCallTransferAvailable() {
        // Any positive direction value enables transfer. Zero or a negative value disables it.
        return getInt("/wcl/call/transfer/alloweddirection", 0) > 0;
    }

    // Get if VOIP call authentication is available
    public int getVOIPCallAuth() {
        return getInt("/application/services/rcsipvoicecallauth", 1);
    }

    public boolean isVOIPAvailable() {
        // Same key as getVOIPCallAuth. The default 1 makes VoIP count as available when no
        // configuration is loaded.
        return getInt("/application/services/rcsipvoicecallauth", 1) > 0;
    }

    public boolean isBreakoutToOffline() {
        return getBoolean("/application/other/ipcallbreakout", false);
    }

    public boolean isBreakoutToNonRCS() {
        return getBoolean("/application/other/ipcallbreakoutcs", false);
    }

    // Get if VOIP video call auth is available
    public int getVideoOIPCallAuth() {
        return getInt("/application/services/rcsipvideocallauth", 1);
    }

	// Get if VOIP video call auth is available.
	public boolean isVideoOIPAvailable() {
		return getInt("/application/services/rcsipvideocallauth", 1) > 0;
	}

    public boolean isVideoOIPBreakoutEnabled() {
        return getBoolean("/application/serviceproviderext/ipvideocallbreakout", false);
    }

	/**
	 * Get the current network description.
	 * 
	 * @return always null
	 */
	public String getNetworkDescription() {
		return null;
	}
	


	/**
	 * Check if File Transfer auto-accept is available.
	 */
	public boolean fileTransferAutoAcceptAllowed() {
		// Reads the same key as fileTransferAutoAcceptAllowedValue, but as a boolean; that method
		// returns the raw int.
		return getBoolean("/application/im/ftautaccept", false);
	}

	/**
	 * Return auto accept value
	 */
	public int fileTransferAutoAcceptAllowedValue() {
		return getInt("/application/im/ftautaccept", 0);
	}



    public boolean addCallVideoSettings() {
        return getBoolean("/wcl/videoshare/h264profiles/overloadappsettings", false);
    }


	// Returns if we should show the presence info.
	public boolean isOnlineStatusEnabled() {
		return getBoolean("/application/serviceproviderext/onlinestatusenabled", false);
	}

	// Returns if the blacklist should be preloaded.
	public boolean isBlacklistEnabled() {
		return getBoolean("/wcl/blacklist/preload", false);
	}

	// Returns if SMS over IP is enabled
	public boolean isSmsOverIPEnabled() {
		return getBoolean("/application/sms_over_ip_networks_indication", false);
	}

	// Returns if we should allow sending sms message by ip when offline
	public boolean isSmsOverIPOfflineEnabled() {
		return getBoolean("/application/serviceproviderext/smsoip/allowoffline", false);
	}

    public String getStoreCatalogueUrl(){
        // Returns an empty string, not null, when the key is unset.
        return getString("/application/serviceproviderext/storecatalogueurl", "");
    }

    public boolean getStoreSslVerifyPeer() {
        // Defaults to true when the key is unset.
        return getBoolean("/application/serviceproviderext/storesslverifypeer", true);
    }

    // Returns if we should show polling progress
    public boolean hasPollingProgress() {
        // /wcl/capability/disablepolling defaults to false, so progress is shown unless polling is disabled

        return !getBoolean("/wcl/capability/disablepolling", false);
    }

    public boolean isFileTransferFallbackToSMSAvailable(){
        return getBoolean("/application/serviceproviderext/joyn/messaging/fthttpfallbacksms/enabled", false);
    }


    
    public String getGoogleMapsAPIKey(){
        // A configured key takes precedence, and the manifest meta-data entry is only the
        // fallback. That fallback is still looked up on every call, because the argument is
        // evaluated before getString runs.
        return getString("/application/serviceproviderext/googleapi/key", Utils.getMetaEntry("com.google.android.maps.v2.API_KEY"));
    }
    
    public String getGoogleSearchAPIKey(){
        return getString("/application/serviceproviderext/googlecustomsearchapi/key", Utils.getMetaEntry("com.google.images.v1.API_KEY"));
    }
    
    public String getYoutubeAPIKey(){
        return getString("/application/serviceproviderext/youtubeapi/key", Utils.getMetaEntry("com.google.youtube.v3.API_KEY"));
    }
    

    public String getDropboxAPIKey(){
        return getString("/application/serviceproviderext/dropboxapi/key", Utils.getMetaEntry("it.fastweb.tryllo.dropbox.APP_KEY"));
    }

    public String getGoogleMapsBrowserAPIKey(){
        return getString("/application/serviceproviderext/googlebrowserapi/key", Utils.getMetaEntry("it.fastweb.tryllo.maps.browser.API_KEY"));
    }

    public boolean hasCallComposer() {
        return getBoolean("/application/services/allowrcsextensions", false);
    }

    public boolean isCallWaitingAvailable() {
        // The default 2 is positive, so call waiting counts as available without a configuration.
        return getInt("/wcl/call/supplementaryservices/callwaiting", 2) > 0;
    }
    
    public int getCallWaitingMaximumCalls() {
        return getInt("/wcl/call/maxsimultaneous", 2);
    }

    public boolean isConferenceAvailable(){
        // Disabled unless the value is positive. The default is 0.
        return getInt("/wcl/conferencecall/enabled", 0)>0;
    }


    public boolean hasVoWifi() {
        // Either of the two keys enables it.
        return getBoolean("/wcl/call/voiceoverwifi/enabled", false)
                || getBoolean("/wcl/chatcontroller/voiceoverwifi/enabled", false);
    }

    public String getPresenceHandlerType(){
        return getString("/wcl/presence/handlertype", WCL_PRESENCE_HANDLERTYPE_DEFAULT);
    }
    
    /*
     * System Request parameters
     */
    public String getSystemRequestData(){
        return getString("/systemrequest/data", SYSTEMREQUEST_DATA_DEFAULT);
    }

    /**
     * Get the maximum OTP length the user can send in plain 1-to-1 chats
     *
     * @return the maximum number of character an OTP can have
     */
    public int getMaxOTPLength() {
        // A fixed value that is not read from the configuration.
        return 50;
    }

    public String getSystemRequestType(){
        return getString("/systemrequest/type", SYSTEMREQUEST_TYPE_DEFAULT);
    }
}
