/*
 * Keeps a cache of capabilities per international number and passes each update from the
 * CapabilityAPI layer to general listeners, per-number listeners and the contact manager. The
 * constructor first reads the MIME types declared in the contacts XML resource. It then fills in
 * the shared CapabilityService entries (feature names, blacklist tags, entry types, MIME info,
 * texts, icons) and subscribes to configuration, polling progress, contact cache, service state,
 * capability and registration events. Once the session is registered, refreshPollingList waits for
 * the contact cache and hands every cached number to the polling list. Progress for the OPTIONS
 * and FCD techs is kept as separate ProgressStatus snapshots and pushed to separate listener
 * lists.
 */
package com.calmetra.wmc.capabilities;

import android.content.res.XmlResourceParser;
import android.text.TextUtils;

import com.dortatra.wcl.BlackListDefinitions;
import com.dortatra.wcl.CapabilitiesDefinitions;
import com.dortatra.wcl.CapabilityAPI;
import com.dortatra.wcl.Configuration;
import com.dortatra.wcl.ReportManagerAPI;
import com.dortatra.wcl.ServiceManagerAPI;
import com.dortatra.wcl.ServiceManagerData;
import com.dortatra.wcl.Session;
import com.dortatra.wcl.SessionAPI;
import com.dortatra.wcl.URI;
import com.calmetra.wmc.WmcApplication;
import com.calmetra.wmc.capabilities.cb.IBaseCapabilitiesListener;
import com.calmetra.wmc.capabilities.cb.ICapabilitiesFCDPollingProgressListener;
import com.calmetra.wmc.capabilities.cb.ICapabilitiesPollingProgressListener;
import com.calmetra.wmc.capabilities.cb.IGeneralCapabilitiesListener;
import com.calmetra.wmc.capabilities.cb.ISpecificCapabilitiesListener;
import com.calmetra.wmc.chats.ChatUtils;
import com.calmetra.wmc.config.ConfigurationCache;
import com.calmetra.wmc.contacts.ContactManager;
import com.calmetra.wmc.contacts.cb.IContactCacheLoadedCallback;
import com.calmetra.wmc.contacts.entities.PhoneNumber;
import com.calmetra.wmc.control.ControlManager;
import com.calmetra.wmc.utils.ProgressStatus;

import it.fastweb.tryllo.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * The CapabilityAPI callbacks and the ICapabilitiesManager methods share the cache and the
 * listener collections, so updates from the API layer and subscribe calls from modules meet on the
 * same maps and sets.
 */
public class CapabilitiesManagerImpl
		implements CapabilityAPI.CapabilitiesCallback, CapabilityAPI.CapabilitiesListCallback, CapabilityAPI.CapabilitiesPollingProgressCallback,
		CapabilityAPI.EventCapabilitiesListUpdatedCallback, CapabilityAPI.EventCapabilitiesUpdatedCallback, CapabilityAPI.EventPollingProgressCallback,
		ServiceManagerAPI.StateChangedEventCallback, SessionAPI.EventRegistrationCallback, ICapabilitiesManager,
		ConfigurationCache.IConfigurationSubscriber, IContactCacheLoadedCallback {

	/**
	 * Guards init so that repeated configuration updates subscribe to capability and registration
	 * events only once.
	 */
	private boolean mEventsSubscribed = false;
	/**
	 * Set by refreshPollingList. Once it is true, later registration events no longer rebuild the
	 * polling list.
	 */
	private boolean mIsPollingStarted = false;

	/**
	 * Filled before setServices runs, because every MIME info flag set there is looked up in this
	 * set through isServiceEnabled.
	 */
	private Set<String> mMimeTypesAvailable = new HashSet<>();
	// Cache of received Capabilities
	private Map<String, Capabilities> mCapabilitiesCache = new ConcurrentHashMap<>();
	// Listeners
	private Set<IGeneralCapabilitiesListener> mGeneralCapsListeners = new HashSet<>();
	/**
	 * Keyed by the international username of the peer. Each value is a CopyOnWriteArrayList, so
	 * notifySpecificListeners can iterate while other threads subscribe or unsubscribe.
	 */
	private Map<String, List<ISpecificCapabilitiesListener>> mSpecificCapsListeners = new ConcurrentHashMap<>();

	// Paused Listeners
	private Map<String, Boolean> mPausedListeners = new ConcurrentHashMap<>();

	/**
	 * Replaced by a new object on each OPTIONS progress event rather than changed in place. A
	 * snapshot returned earlier by getPollingProgress keeps its old values.
	 */
	private ProgressStatus mPollingResult = new ProgressStatus();
	private ProgressStatus mFCDPollingResult = new ProgressStatus();

	/**
	 * Copy-on-write lists let the progress handlers iterate without locking while listeners are
	 * added or removed.
	 */
	private List<ICapabilitiesPollingProgressListener> mPollingListeners = new CopyOnWriteArrayList<>();
	private List<ICapabilitiesFCDPollingProgressListener> mFCDPollingListeners = new CopyOnWriteArrayList<>();

	/**
	 * Default constructor
	 */
	protected CapabilitiesManagerImpl() {
		// Parse supported MIME types
		mMimeTypesAvailable = parseMimeTypesAvailable();
		// Update capability services settings
		setServices();

		// The configuration subscription comes before init, and init is also driven by
		// onConfigurationUpdated.
		ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_INFO, "CapabilitiesManager", "Subscribe for config changed events");
		ConfigurationCache.INSTANCE.subscribeConfiguration(this);

		ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_INFO, "CapabilitiesManager", "Subscribe for capability polling events");
		// Both techs report through the same callback, and onEventPollingProgress separates them
		// by tech.
		CapabilityAPI.subscribePollingProgressEvent(this, CapabilitiesDefinitions.CapabilitiesTech.TECH_OPTIONS);

		CapabilityAPI.subscribePollingProgressEvent(this, CapabilitiesDefinitions.CapabilitiesTech.TECH_FCD);

		// If the contact cache is already loaded, the callback runs at once. Otherwise this
		// manager subscribes and onCacheLoaded runs when loading ends.
		if (ContactManager.getInstance().isCacheLoaded()) {
			onCacheLoaded();
		} else {
			ContactManager.getInstance().subscribeCacheLoaded(this);
		}

		// Only STATE_ENABLED is acted on, in onStateChanged, which reloads the OPTIONS progress.
		ServiceManagerAPI.subscribeStateChangedEvent(this);

		// Runs last, after the services are configured, so a refreshPollingList triggered here
		// sees a fully set up manager.
		init();
	}

	/**
	 * Initializes events subscription and registrations
	 */
	private void init() {
		// init is reached from the constructor and from every configuration update, so the flag
		// shows whether this call does anything.
		ReportManagerAPI.debug("CapabilitiesManager", "init mEventsSubscribed: " + mEventsSubscribed);
		if (!mEventsSubscribed) {
			// Subscribing for events
			ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_INFO, "CapabilitiesManager", "init: Subscribe for capability events");
			// Pushed capability events arrive through onEventCapabilitiesUpdated and
			// onEventCapabilitiesListUpdated.
			CapabilityAPI.subscribeCapabilitiesUpdatedEvent(this);
			CapabilityAPI.subscribeCapabilitiesListUpdatedEvent(this);
			ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_INFO, "CapabilitiesManager", "init: Subscribe for registration events");
			SessionAPI.subscribeRegistrationEvent(this);
			ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_INFO, "CapabilitiesManager", "init: Subscribe for application language changes");
			// Set only after all subscriptions are made. Later calls then skip this whole block.
			mEventsSubscribed = true;
			ReportManagerAPI.debug("CapabilitiesManager", "check if we are already registered");
			// The registration event may have fired before this manager subscribed to it, so an
			// already registered session gets its polling list built here directly.
			if (ControlManager.getInstance().getSessionState() == Session.SessionState.REG_STATE_REGISTERED) {
				ReportManagerAPI.debug("CapabilitiesManager", "state already registered, force refresh polling list");
				refreshPollingList();
			}
		}
	}

	/**
	 * Sets all the CapabilityService definitions
	 */
	private void setServices() {
		// Each setter writes into a shared CapabilityService constant, and the order between them
		// does not matter. Together they must run after mMimeTypesAvailable is filled, because
		// several of them call isServiceEnabled.
		setJoynOfflineService();
		setRcseEnabledService();
		setImService();
		setIpVoiceCallService();
		setIpVideoCallService();
		setImageShareService();
		setVideoShareService();
		setFileTransferService();
		setGeolocationPushService();
		setShareService();
		setCallService();
		setVoipBreakoutService();
		setVideoOIPBreakoutService();
		setGroupChatService();
		setSmsBroadcastService();
		setCsCallService();
		setSmsService();
		setEmailService();
		setServiceTexts();
		setServiceIcons();
		setCallComposerService();
	}

	private void setJoynOfflineService() {
		// @formatter:off		
		CapabilityService.JOYN_OFFLINE.setFeatureNames("JOYNOFFLINE")
				.setBlacklistTags(BlackListDefinitions.BlackListTags.BLACKLIST_NO_TAGS);		
        // @formatter:on
	}

	private void setRcseEnabledService() {
		// @formatter:off
		CapabilityService.RCSE_ENABLED.setFeatureNames("RCSEENABLED")
					.setBlacklistTags(BlackListDefinitions.BlackListTags.BLACKLIST_NO_TAGS);
        // @formatter:on
	}

	/**
	 * Chat is configured with two blacklist tags and entry type 1. Its online and offline MIME
	 * types each carry a flag that is true only if contacts.xml declared that type.
	 */
	private void setImService() {
		// @formatter:off
		CapabilityService.IM.setFeatureNames("RCSIM")
				.setBlacklistTags(BlackListDefinitions.BlackListTags.BlacklistTagChatIncoming, BlackListDefinitions.BlackListTags.BlacklistTagChatOutgoing)
				.setEntryTypes(1);
		
		// Example: if contacts.xml declares only the chat type and not the nochat type, the online
		// info is enabled and the offline info is disabled.
		CapabilityService.IM.setMimeTypeInfoOnline("vnd.android.cursor.item/vnd.it.fastweb.tryllo.chat", isServiceEnabled("vnd.android.cursor.item/vnd.it.fastweb.tryllo.chat"))
							.setMimeTypeInfoOffline("vnd.android.cursor.item/vnd.it.fastweb.tryllo.nochat", isServiceEnabled("vnd.android.cursor.item/vnd.it.fastweb.tryllo.nochat"));
        // @formatter:on
	}

	/**
	 * Uses the same entry type value, 4, as IP_VIDEO_CALL and both breakout services.
	 */
	private void setIpVoiceCallService() {
		// @formatter:off
		CapabilityService.IP_VOICE_CALL.setFeatureNames("IPCALL")
				.setBlacklistTags(BlackListDefinitions.BlackListTags.BlackListTagVoIPCallIncoming, BlackListDefinitions.BlackListTags.BlackListTagVoIPCallOutgoing)
				.setEntryTypes(4);
		
		CapabilityService.IP_VOICE_CALL.setMimeTypeInfoOnline("vnd.android.cursor.item/vnd.it.fastweb.tryllo.ipvoicecall", isServiceEnabled("vnd.android.cursor.item/vnd.it.fastweb.tryllo.ipvoicecall"))
										.setMimeTypeInfoOffline("vnd.android.cursor.item/vnd.it.fastweb.tryllo.noipvoicecall", isServiceEnabled("vnd.android.cursor.item/vnd.it.fastweb.tryllo.noipvoicecall"));
        // @formatter:on
	}

	private void setIpVideoCallService() {
		// @formatter:off
		CapabilityService.IP_VIDEO_CALL.setFeatureNames("VIDEO")
				.setBlacklistTags(BlackListDefinitions.BlackListTags.BlackListTagVideoCallIncoming, BlackListDefinitions.BlackListTags.BlackListTagVideoCallOutgoing)
				.setEntryTypes(4);

		CapabilityService.IP_VIDEO_CALL.setMimeTypeInfoOnline("vnd.android.cursor.item/vnd.it.fastweb.tryllo.ipvideocall", isServiceEnabled("vnd.android.cursor.item/vnd.it.fastweb.tryllo.ipvideocall"))
										.setMimeTypeInfoOffline("vnd.android.cursor.item/vnd.it.fastweb.tryllo.noipvideocall", isServiceEnabled("vnd.android.cursor.item/vnd.it.fastweb.tryllo.noipvideocall"));
        // @formatter:on
	}

	/**
	 * The only service here given two feature names. Both are passed in one call.
	 */
	private void setFileTransferService() {
		// @formatter:off
		CapabilityService.FILE_TRANSFER.setFeatureNames("RCSIM-FT", "RCSIM-FT-HTTP")
				.setBlacklistTags(BlackListDefinitions.BlackListTags.BlacklistTagFileTransferIncoming, BlackListDefinitions.BlackListTags.BlacklistTagFileTransferOutgoing)
				.setEntryTypes(2);
		
		CapabilityService.FILE_TRANSFER.setMimeTypeInfoOnline("vnd.android.cursor.item/vnd.it.fastweb.tryllo.filetransfer", isServiceEnabled("vnd.android.cursor.item/vnd.it.fastweb.tryllo.filetransfer"))
										.setMimeTypeInfoOffline("vnd.android.cursor.item/vnd.it.fastweb.tryllo.nofiletransfer", isServiceEnabled("vnd.android.cursor.item/vnd.it.fastweb.tryllo.nofiletransfer"));

        // @formatter:on
	}

	/**
	 * Shares the file transfer blacklist tags but has its own entry type and MIME pair.
	 */
	private void setGeolocationPushService() {
		// @formatter:off
		CapabilityService.GEOLOCATION_PUSH.setFeatureNames("GEOPUSH")
				.setBlacklistTags(BlackListDefinitions.BlackListTags.BlacklistTagFileTransferIncoming, BlackListDefinitions.BlackListTags.BlacklistTagFileTransferOutgoing)
				.setEntryTypes(16);
		
		CapabilityService.GEOLOCATION_PUSH.setMimeTypeInfoOnline("vnd.android.cursor.item/vnd.it.fastweb.tryllo.geopush", isServiceEnabled("vnd.android.cursor.item/vnd.it.fastweb.tryllo.geopush"))
											.setMimeTypeInfoOffline("vnd.android.cursor.item/vnd.it.fastweb.tryllo.nogeopush", isServiceEnabled("vnd.android.cursor.item/vnd.it.fastweb.tryllo.nogeopush"));
        // @formatter:on
	}

	/**
	 * No MIME info is set for image share, so it gets no contact-data entry from isServiceEnabled.
	 */
	private void setImageShareService() {
		// @formatter:off		
		CapabilityService.IMAGE_SHARE.setFeatureNames("GSMAIMAGESHARE")
				.setBlacklistTags(BlackListDefinitions.BlackListTags.BLACKLIST_NO_TAGS)
				.setEntryTypes(256);		
		// @formatter:on
	}

	private void setVideoShareService() {
		// @formatter:off		
		CapabilityService.VIDEO_SHARE.setFeatureNames("GSMAVIDEOSHARE")
			.setBlacklistTags(BlackListDefinitions.BlackListTags.BLACKLIST_NO_TAGS)
			.setEntryTypes(512);		
		// @formatter:on
	}

	/**
	 * Takes two entry type values, 2 and 16, the same values used by FILE_TRANSFER and
	 * GEOLOCATION_PUSH.
	 */
	private void setShareService() {
		// @formatter:off		
		CapabilityService.SHARE.setFeatureNames("SHARE")
				.setBlacklistTags(BlackListDefinitions.BlackListTags.BlacklistTagFileTransferIncoming, BlackListDefinitions.BlackListTags.BlacklistTagFileTransferOutgoing)
				.setEntryTypes(2, 16);
		// @formatter:on
	}

	private void setCallService() {
		// @formatter:off
		CapabilityService.CALL.setFeatureNames("CALL")
				.setBlacklistTags(BlackListDefinitions.BlackListTags.BLACKLIST_NO_TAGS);
		
		// CALL gets only an online MIME type. No offline counterpart is set.
		CapabilityService.CALL.setMimeTypeInfoOnline("vnd.android.cursor.item/vnd.it.fastweb.tryllo.call", isServiceEnabled("vnd.android.cursor.item/vnd.it.fastweb.tryllo.call"));

        // @formatter:on
	}

	/**
	 * Like IP_VIDEO_CALL_BREAKOUT, this has feature name, tags and entry type only. Its texts and
	 * icons are set later in setServiceTexts and setServiceIcons.
	 */
	private void setVoipBreakoutService() {
		// @formatter:off
		CapabilityService.IP_VOICE_CALL_BREAKOUT.setFeatureNames("IPVOICECALLBREAKOUT")
						.setBlacklistTags(BlackListDefinitions.BlackListTags.BLACKLIST_NO_TAGS)
						.setEntryTypes(4);
		// @formatter:on
	}

	private void setVideoOIPBreakoutService() {
		// @formatter:off
		CapabilityService.IP_VIDEO_CALL_BREAKOUT.setFeatureNames("IPVIDEOCALLBREAKOUT")
						.setBlacklistTags(BlackListDefinitions.BlackListTags.BLACKLIST_NO_TAGS)
						.setEntryTypes(4);
		// @formatter:on
	}

	private void setGroupChatService() {
		// @formatter:off
		CapabilityService.GROUP_CHAT.setFeatureNames("GROUPCHAT")
						.setBlacklistTags(BlackListDefinitions.BlackListTags.BlacklistTagChatIncoming, BlackListDefinitions.BlackListTags.BlacklistTagChatOutgoing)
						.setEntryTypes(8);
		// @formatter:on
	}

	private void setSmsBroadcastService() {
		// @formatter:off
		CapabilityService.SMS_BROADCAST.setFeatureNames("SMSBROADCAST")
					.setBlacklistTags(BlackListDefinitions.BlackListTags.BlacklistTagChatIncoming, BlackListDefinitions.BlackListTags.BlacklistTagChatOutgoing);
		// @formatter:on
	}

	private void setCsCallService() {
		// @formatter:off
		CapabilityService.CS_CALL.setFeatureNames("CSCALL")
				.setBlacklistTags(BlackListDefinitions.BlackListTags.BLACKLIST_NO_TAGS);
        // @formatter:on
	}

	private void setSmsService() {
		// @formatter:off
		CapabilityService.SMS.setFeatureNames("SMS")
					.setBlacklistTags(BlackListDefinitions.BlackListTags.BlacklistTagChatIncoming, BlackListDefinitions.BlackListTags.BlacklistTagChatOutgoing);
		// @formatter:on
	}

	private void setEmailService() {
		// @formatter:off
		CapabilityService.EMAIL.setFeatureNames("EMAIL")
					.setBlacklistTags(BlackListDefinitions.BlackListTags.BLACKLIST_NO_TAGS);
		// @formatter:on
	}

	/**
	 * Call composer uses entry type 8192 and, in setServiceTexts, the same string for every text
	 * slot.
	 */
	private void setCallComposerService() {
		// @formatter:off		
		CapabilityService.CALL_COMPOSER.setFeatureNames("CALLCOMPOSER")
				.setBlacklistTags(BlackListDefinitions.BlackListTags.BLACKLIST_NO_TAGS)
				.setEntryTypes(8192);		
		// @formatter:on
	}

	/**
	 * Returns false for a null or empty MIME type and for any type not parsed from contacts.xml.
	 * If parsing failed before any tag was read, the set is empty and every MIME info flag comes
	 * out false.
	 */
	private boolean isServiceEnabled(String mimeType) {
		return !TextUtils.isEmpty(mimeType) && mMimeTypesAvailable.contains(mimeType);
	}

	// @formatter:off
	/**
     * Sets description texts for CapabilityService's
     */
	// @formatter:on
	private void setServiceTexts() {
		// Each block uses the network description when it is non-empty and the built-in resource
		// strings only otherwise. With a network description of "Service X", every service listed
		// here gets "Service X" as both its summary and its details, for both states.
		if (!setNetworkText(CapabilityService.IM)) {
			CapabilityService.IM.setSummaryTexts(R.string.feature_chat_summary, R.string.feature_nochat_summary);
			CapabilityService.IM.setDetailsTexts(R.string.feature_chat_details, R.string.feature_nochat_details);
		}
		if (!setNetworkText(CapabilityService.IP_VOICE_CALL)) {
			CapabilityService.IP_VOICE_CALL.setSummaryTexts(R.string.feature_ipvoicecall_summary, R.string.feature_noipvoicecall_summary);
			CapabilityService.IP_VOICE_CALL.setDetailsTexts(R.string.feature_ipvoicecall_details, R.string.feature_noipvoicecall_details);
		}
		if (!setNetworkText(CapabilityService.IP_VOICE_CALL_BREAKOUT)) {
			CapabilityService.IP_VOICE_CALL_BREAKOUT.setSummaryTexts(R.string.feature_ipvoicecall_summary, R.string.feature_noipvoicecall_summary);
			CapabilityService.IP_VOICE_CALL_BREAKOUT.setDetailsTexts(R.string.feature_ipvoicecall_details, R.string.feature_noipvoicecall_details);
		}
		if (!setNetworkText(CapabilityService.IP_VIDEO_CALL)) {
			CapabilityService.IP_VIDEO_CALL.setSummaryTexts(R.string.feature_ipvideocall_summary, R.string.feature_noipvideocall_summary);
			CapabilityService.IP_VIDEO_CALL.setDetailsTexts(R.string.feature_ipvideocall_details, R.string.feature_noipvideocall_details);
		}
		if (!setNetworkText(CapabilityService.IP_VIDEO_CALL_BREAKOUT)) {
			CapabilityService.IP_VIDEO_CALL_BREAKOUT.setSummaryTexts(R.string.feature_ipvideocall_summary, R.string.feature_noipvideocall_summary);
			CapabilityService.IP_VIDEO_CALL_BREAKOUT.setDetailsTexts(R.string.feature_ipvideocall_details, R.string.feature_noipvideocall_details);
		}
		if (!setNetworkText(CapabilityService.FILE_TRANSFER)) {
			CapabilityService.FILE_TRANSFER.setSummaryTexts(R.string.feature_filetransfer_summary, R.string.feature_nofiletransfer_summary);
			CapabilityService.FILE_TRANSFER.setDetailsTexts(R.string.feature_filetransfer_details, R.string.feature_nofiletransfer_details);
		}
		if (!setNetworkText(CapabilityService.GEOLOCATION_PUSH)) {
			CapabilityService.GEOLOCATION_PUSH.setSummaryTexts(R.string.feature_locationshare_summary, R.string.feature_nolocationshare_summary);
			CapabilityService.GEOLOCATION_PUSH.setDetailsTexts(R.string.feature_locationshare_details, R.string.feature_nolocationshare_details);
		}
		if (!setNetworkText(CapabilityService.IMAGE_SHARE)) {
			CapabilityService.IMAGE_SHARE.setSummaryTexts(R.string.feature_imageshare_summary, R.string.feature_noimageshare_summary);
			CapabilityService.IMAGE_SHARE.setDetailsTexts(R.string.feature_imageshare_details, R.string.feature_noimageshare_details);
		}
		if (!setNetworkText(CapabilityService.VIDEO_SHARE)) {
			CapabilityService.VIDEO_SHARE.setSummaryTexts(R.string.feature_videoshare_summary, R.string.feature_novideoshare_summary);
			CapabilityService.VIDEO_SHARE.setDetailsTexts(R.string.feature_videoshare_details, R.string.feature_novideoshare_details);
		}
		if (!setNetworkText(CapabilityService.SHARE)) {
			CapabilityService.SHARE.setSummaryTexts(R.string.feature_share_summary, R.string.feature_noshare_summary);
			CapabilityService.SHARE.setDetailsTexts(R.string.feature_share_details, R.string.feature_noshare_details);
		}
		if (!setNetworkText(CapabilityService.CALL)) {
			// CALL and CS_CALL use the one-argument setters with the same cscall strings. The same
			// applies to SMS and EMAIL with their own strings, with no separate text for the
			// disabled state.
			CapabilityService.CALL.setSummaryTexts(R.string.feature_cscall_summary);
			CapabilityService.CALL.setDetailsTexts(R.string.feature_cscall_details);
		}
		if (!setNetworkText(CapabilityService.CS_CALL)) {
			CapabilityService.CS_CALL.setSummaryTexts(R.string.feature_cscall_summary);
			CapabilityService.CS_CALL.setDetailsTexts(R.string.feature_cscall_details);
		}
		if (!setNetworkText(CapabilityService.SMS)) {
			CapabilityService.SMS.setSummaryTexts(R.string.feature_sms_summary);
			CapabilityService.SMS.setDetailsTexts(R.string.feature_sms_details);
		}
		if (!setNetworkText(CapabilityService.EMAIL)) {
			CapabilityService.EMAIL.setSummaryTexts(R.string.feature_email_summary);
			CapabilityService.EMAIL.setDetailsTexts(R.string.feature_email_details);
		}
		if (!setNetworkText(CapabilityService.CALL_COMPOSER)) {
			// Both states share the call_composer string when no network description is present.
			CapabilityService.CALL_COMPOSER.setSummaryTexts(R.string.call_composer, R.string.call_composer);
			CapabilityService.CALL_COMPOSER.setDetailsTexts(R.string.call_composer, R.string.call_composer);
		}
	}

	/**
	 * Set description texts for a capability based on a network text
	 *
	 * @param capabilityService
	 *            The capability where the network description is to be applied
	 * @return {@code true} if were set the network text, {@code false}
	 *         otherwise
	 */
	private boolean setNetworkText(CapabilityService capabilityService) {
		// Read again for each service, so one setServiceTexts call queries the configuration cache
		// fifteen times.
		String networkText = ConfigurationCache.INSTANCE.getNetworkDescription();
		if (!TextUtils.isEmpty(networkText)) {
			// The same text fills both state slots. With a network description set, enabled and
			// disabled services read alike.
			capabilityService.setSummaryTexts(networkText, networkText);
			capabilityService.setDetailsTexts(networkText, networkText);
			return true;
		}
		return false;
	}

	/**
	 * Set icons for all available capabilities
	 */
	private void setServiceIcons() {
		// @formatter:off		
		CapabilityService.IM.setIcons(R.attr.capabilityIconOmaSimpleImEnabled,
										R.attr.capabilityIconOmaSimpleImDisabled);
		
		// The selector attribute is set separately from the enabled and disabled icons. CS_CALL
		// and EMAIL below get icons but no selector.
		CapabilityService.IM.setSelectorAttr(R.attr.capabilityIconOmaSimpleImSelector);

		CapabilityService.IP_VOICE_CALL.setIcons(R.attr.capabilityIconIpVoiceCallEnabled,
												R.attr.capabilityIconIpVoiceCallDisabled);
		
		CapabilityService.IP_VOICE_CALL.setSelectorAttr(R.attr.capabilityIconIpVoiceCallSelector);

		CapabilityService.IP_VIDEO_CALL.setIcons(R.attr.capabilityIconIpVideoCallEnabled,
												R.attr.capabilityIconIpVideoCallDisabled);
		
		CapabilityService.IP_VIDEO_CALL.setSelectorAttr(R.attr.capabilityIconIpVideoCallSelector);

		CapabilityService.FILE_TRANSFER.setIcons(R.attr.capabilityIconFileTransferEnabled,
												R.attr.capabilityIconFileTransferDisabled);
		
		CapabilityService.FILE_TRANSFER.setSelectorAttr(R.attr.capabilityIconFileTransferSelector);

		CapabilityService.GEOLOCATION_PUSH.setIcons(R.attr.capabilityIconLocationShareEnabled, R.attr.capabilityIconLocationShareDisabled);
		
		CapabilityService.GEOLOCATION_PUSH.setSelectorAttr(R.attr.capabilityIconLocationShareSelector);

		CapabilityService.IMAGE_SHARE.setIcons(R.attr.capabilityIconImageShareEnabled,
												R.attr.capabilityIconImageShareDisabled);
		
		CapabilityService.IMAGE_SHARE.setSelectorAttr(R.attr.capabilityIconImageShareSelector);

		CapabilityService.VIDEO_SHARE.setIcons(R.attr.capabilityIconVideoShareEnabled, R.attr.capabilityIconVideoShareDisabled);
		CapabilityService.VIDEO_SHARE.setSelectorAttr(R.attr.capabilityIconVideoShareSelector);

		CapabilityService.SHARE.setIcons(R.attr.capabilityIconShareEnabled,
				R.attr.capabilityIconShareDisabled);
		CapabilityService.SHARE.setSelectorAttr(R.attr.capabilityIconShareSelector);

		// The breakout voice call uses one attribute for both its enabled icon and its selector,
		// and borrows the disabled icon of the plain voice call.
		CapabilityService.IP_VOICE_CALL_BREAKOUT.setIcons(R.attr.capabilityIconIpVoiceCallBreakout,
								R.attr.capabilityIconIpVoiceCallDisabled);
		CapabilityService.IP_VOICE_CALL_BREAKOUT.setSelectorAttr(R.attr.capabilityIconIpVoiceCallBreakout);

		// The breakout video call reuses all three icon attributes of IP_VIDEO_CALL.
		CapabilityService.IP_VIDEO_CALL_BREAKOUT.setIcons(R.attr.capabilityIconIpVideoCallEnabled,
								R.attr.capabilityIconIpVideoCallDisabled);
		
		CapabilityService.IP_VIDEO_CALL_BREAKOUT.setSelectorAttr(R.attr.capabilityIconIpVideoCallSelector);
		
		CapabilityService.CS_CALL.setIcons(R.attr.capabilityIconCsCallEnabled,
											R.attr.capabilityIconCsCallDisabled);
		
		CapabilityService.SMS.setIcons(R.attr.capabilityIconSmsEnabled, R.attr.capabilityIconSmsDisabled);
		CapabilityService.SMS.setSelectorAttr(R.attr.capabilityIconSmsSelector);

		CapabilityService.EMAIL.setIcons(R.attr.capabilityIconEmailEnabled,
											R.attr.capabilityIconEmailDisabled);
		// @formatter:on
	}

	/**
	 * Walks the contacts XML resource with a pull parser and collects the android:mimeType
	 * attribute of each ContactsDataKind tag into a new set.
	 */
	private Set<String> parseMimeTypesAvailable() {
		Set<String> mimeTypesAvailable = new HashSet<>();
		ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_INFO, "CapabilitiesManager", "Reading contacts.xml...");
		try {
			// The resource is read through the application context, so WmcApplication must already
			// have a context when this manager is built.
			XmlResourceParser parser = WmcApplication.getContext().getResources().getXml(R.xml.contacts);
			parser.next(); // Begin with the 2nd tag
			// After the first next() call, the loop begins from the parser's current event rather
			// than calling next() again.
			int eventType = parser.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				switch (eventType) {
					case XmlPullParser.START_TAG: {
						// Only ContactsDataKind start tags count. A tag without the attribute adds
						// null to the set, which isServiceEnabled never matches because it rejects
						// empty input first.
						if ("ContactsDataKind".equals(parser.getName())) {
							String mimeType = parser.getAttributeValue("http://schemas.android.com/apk/res/android", "mimeType");
							mimeTypesAvailable.add(mimeType);
						}
					}
					// Other event types fall through to advancing the parser.
					break;
				}
				eventType = parser.next();
			}
		} catch (IOException e) {
			ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_WARN, "CapabilitiesManager", "Failed reading contacts.xml", e);
		} catch (XmlPullParserException e) {
			ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_WARN, "CapabilitiesManager", "Failed parsing contacts.xml", e);
		}
		ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_INFO, "CapabilitiesManager", "MIME types available: " + mimeTypesAvailable);
		return mimeTypesAvailable;
	}

	// ICapabilitiesManager implementation

	@Override
	public Capabilities retrieveCapabilities(URI number, boolean forceFetch, ISpecificCapabilitiesListener listener) {
		// Both the cache lookup and the key use the international username. A cache hit returns at
		// once. On a miss, null is returned and the reply arrives later through a callback.
		String remoteNumber = ChatUtils.getInternationalUsername(number);
		if (mCapabilitiesCache.containsKey(remoteNumber)) {
			return mCapabilitiesCache.get(remoteNumber);
		}

		// With a null listener, this manager is the callback, so the reply goes through
		// onCapabilities to every listener. With a listener, the wrapper caches the reply and
		// tells only that listener.
		if (forceFetch) {
			// Request on demand
			CapabilityAPI.retrieveCapabilities(listener == null ? this : getCapabilitiesCallback(listener), number);
		}

		return null;
	}

	@Override
	public Capabilities retrieveCapabilities(PhoneNumber number, boolean forceFetch, ISpecificCapabilitiesListener listener) {
		// Stays null. This overload returns a value only on a cache hit.
		Capabilities result = null;

		// Uses getInternationalValue as the key, while the URI overload keys by
		// getInternationalUsername. Both overloads look up the same cache.
		if (mCapabilitiesCache.containsKey(number.getInternationalValue())) {
			return mCapabilitiesCache.get(number.getInternationalValue());
		}

		// An IllegalArgumentException thrown while building the URI or starting the request is
		// logged, and null is returned.
		try {
			if (forceFetch) {
				// Request on demand
				CapabilityAPI.retrieveCapabilities(listener == null ? this : getCapabilitiesCallback(listener), number.getUri());
			}
		} catch (IllegalArgumentException e) {
			ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_WARN, "CapabilitiesManager", "Invalid phone number: " + number);
		}

		return result;
	}

	/**
	 * Wraps a module listener as a one-off API callback that stores the reply in the shared cache
	 * before notifying that listener. The general and per-number listeners and the contact manager
	 * are not notified on this path.
	 */
	private CapabilityAPI.CapabilitiesCallback getCapabilitiesCallback(final ISpecificCapabilitiesListener listener) {
		return new CapabilityAPI.CapabilitiesCallback() {
			@Override
			public void onCapabilities(com.dortatra.wcl.Capabilities capabilities) {
				Capabilities caps = new Capabilities(capabilities);
				// The cache key comes from the URI in the reply, not from the number that was
				// requested.
				final String internationalNumber = ChatUtils.getInternationalUsername(caps.getUri());
				mCapabilitiesCache.put(internationalNumber, caps);
				if (listener != null) {
					listener.onCapabilitiesUpdate(caps);
				}
			}
		};
	}

	@Override
	public void refreshPollingList() {
		// Set before the contact cache is ready, so a registration event arriving meanwhile does
		// not start a second refresh.
		mIsPollingStarted = true;
		// A new anonymous callback is subscribed on each call. It removes itself in onCacheLoaded,
		// so each one handles a single load.
		ContactManager.getInstance().subscribeCacheLoaded(new IContactCacheLoadedCallback() {
			@Override
			public void onCacheLoaded() {
				ContactManager.getInstance().unsubscribeCacheLoaded(this);
				Set<PhoneNumber> numbers = ContactManager.getInstance().getCachedPhoneNumbers();
				// A set, so numbers that map to equal URIs are passed to the polling list once.
				Set<URI> numberUris = new HashSet<>();
				for (PhoneNumber number : numbers) {
					numberUris.add(number.getUri());
				}
				ReportManagerAPI.debug("CapabilitiesManager", "request start pooling list");
				CapabilityAPI.setPoolingList(numberUris);
			}
		});
	}

	@Override
	public void startPolling() {
		// OPTIONS polling is restarted, while FCD polling is only run.
		CapabilityAPI.restartPooling(CapabilitiesDefinitions.CapabilitiesTech.TECH_OPTIONS);
		CapabilityAPI.runPolling(CapabilitiesDefinitions.CapabilitiesTech.TECH_FCD);
	}

	@Override
	public void fetchCapabilities(URI number) {
		// The overloads fill in defaults: no listener and forceFetch false.
		fetchCapabilities(number, false);
	}

	@Override
	public void fetchCapabilities(URI number, boolean forceFetch) {
		fetchCapabilities(number, null, forceFetch);
	}

	@Override
	public void fetchCapabilities(final URI number, ISpecificCapabilitiesListener listener) {
		fetchCapabilities(number, listener, false);
	}

	@Override
	public void fetchCapabilities(final URI number, ISpecificCapabilitiesListener listener, boolean forceFetch) {
		// Without a listener, results come back only through the subscribed capability events.
		// With one, the wrapper caches the result and notifies that listener alone.
		if (listener == null) {
			CapabilityAPI.fetchCapabilities(number, forceFetch, CapabilitiesDefinitions.CapabilitiesReason.CAPABILITIES_REASON_UNKNOWN);
		} else {
			CapabilityAPI.fetchCapabilitiesWithCallback(getCapabilitiesCallback(listener), number, forceFetch,
					CapabilitiesDefinitions.CapabilitiesReason.CAPABILITIES_REASON_UNKNOWN);
		}
	}

	@Override
	public boolean subscribeGeneralCapabilitiesUpdatedEvent(IGeneralCapabilitiesListener listener) {
		// The set is a plain HashSet, so adds and the notification loops all lock on it.
		synchronized (mGeneralCapsListeners) {
			mGeneralCapsListeners.add(listener);
			ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, "CapabilitiesManager",
					"Module subscribed. Modules listening for all capability updates: " + mGeneralCapsListeners);
		}
		// Returns true only when this listener's class name was recorded by an earlier
		// unsubscribeAllCapabilitiesUpdatedEvent and a capability event has arrived since. The
		// flag is keyed by class name, so every instance of that class shares it. Example:
		// unsubscribe records false, a capability list update turns it true, and the next
		// subscribe returns true.
		return mPausedListeners.containsKey(listener.getClass().getName()) && mPausedListeners.get(listener.getClass().getName());
	}

	@Override
	public void subscribeSpecificCapabilitiesUpdatedEvent(URI number, ISpecificCapabilitiesListener listener) {
		ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, "CapabilitiesManager",
				"Subscribing module for specific number capability updates: " + listener.getClass().getName() + "; peer: " + number);
		// Normalised the same way as the cache keys, so notifications for a number reach its
		// listeners.
		String remoteNumber = ChatUtils.getInternationalUsername(number);
		// The list is created on first use. A listener already present for this number is not
		// added twice.
		if (!mSpecificCapsListeners.containsKey(remoteNumber)) {
			mSpecificCapsListeners.put(remoteNumber, new CopyOnWriteArrayList<ISpecificCapabilitiesListener>());
		} else {
			if (mSpecificCapsListeners.get(remoteNumber).contains(listener)) {
				ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, "CapabilitiesManager", "Module already subscribed");
				return;
			}
		}

		mSpecificCapsListeners.get(remoteNumber).add(listener);
	}

	@Override
	public void unsubscribeSpecificCapabilitiesUpdatedEvent(URI number, ISpecificCapabilitiesListener listener) {
		ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, "CapabilitiesManager",
				"Unsubscribing module for specific number capability updates: " + listener.getClass().getName() + "; peer: " + number);
		String remoteNumber = ChatUtils.getInternationalUsername(number);
		// A missing number or an absent listener leaves the map unchanged before the cleanup.
		if (mSpecificCapsListeners.containsKey(remoteNumber)) {
			List<ISpecificCapabilitiesListener> list = mSpecificCapsListeners.get(remoteNumber);
			if (list != null) {
				if (list.contains(listener)) {
					list.remove(listener);
				}
			}
		}

        /* Clean the mSpecificCapsListeners map from empty values */
		cleanSpecificCapabilitiesListeners();
	}

	@Override
	public void unsubscribeAllCapabilitiesUpdatedEvent(IBaseCapabilitiesListener listener) {
		ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, "CapabilitiesManager",
				"Unsubscribing module for any capability updates: " + listener.getClass().getName());

		// Marks the class as paused (false) only if the listener was subscribed for general
		// updates. enablePausedModulesStatus later flips that mark to true.
		synchronized (mGeneralCapsListeners) {
			if (mGeneralCapsListeners.contains(listener)) {
				mPausedListeners.put(listener.getClass().getName(), false);
				mGeneralCapsListeners.remove(listener);
			}
		}

		// Removes the listener from every number's list, since a module may have subscribed to
		// many peers.
		synchronized (mSpecificCapsListeners) {
			for (List<ISpecificCapabilitiesListener> list : mSpecificCapsListeners.values()) {
				if (list != null) {
					list.remove(listener);
				}
			}
		}

        /* Clean the mSpecificCapsListeners map from empty values */
		cleanSpecificCapabilitiesListeners();
	}

	/**
	 * Removing through the values iterator of the concurrent map deletes the whole entry for that
	 * number.
	 */
	private void cleanSpecificCapabilitiesListeners() {
		Iterator<List<ISpecificCapabilitiesListener>> iterator = mSpecificCapsListeners.values().iterator();
		while (iterator.hasNext()) {
			List<ISpecificCapabilitiesListener> list = iterator.next();
			if (list != null && list.isEmpty()) {
				iterator.remove();
			}
		}
	}

	@Override
	public void subscribePollingProgressEvent(ICapabilitiesPollingProgressListener listener) {
		// Null listeners and repeats are ignored, so each listener gets one callback per update.
		if ((listener != null) && (!mPollingListeners.contains(listener))) {
			mPollingListeners.add(listener);
		}
	}

	@Override
	public void subscribeFCDPollingProgressEvent(ICapabilitiesFCDPollingProgressListener listener) {
		if ((listener != null) && (!mFCDPollingListeners.contains(listener))) {
			mFCDPollingListeners.add(listener);
		}
	}

	@Override
	public void unsubscribePollingProgressEvent(ICapabilitiesPollingProgressListener listener) {
		// Removing a listener that was never added does nothing.
		if ((listener != null) && (mPollingListeners.contains(listener))) {
			mPollingListeners.remove(listener);
		}
	}

	@Override
	public void unsubscribeFCDPollingProgressEvent(ICapabilitiesFCDPollingProgressListener listener) {
		if ((listener != null) && (mFCDPollingListeners.contains(listener))) {
			mFCDPollingListeners.remove(listener);
		}
	}

	@Override
	public ProgressStatus getPollingProgress() {
		// Returns the current snapshot object. A later progress event replaces the field rather
		// than updating that object.
		return mPollingResult;
	}

	@Override
	public ProgressStatus getFCDPollingProgress() {
		return mFCDPollingResult;
	}

	private void handlePollingProgressUpdate(long total, long remaining) {
		// Example: total 200 and remaining 50 give a snapshot that every OPTIONS listener receives
		// in subscription order.
		mPollingResult = new ProgressStatus(total, remaining);
		ReportManagerAPI.trace("CapabilitiesManager", "handlePollingProgressUpdate: " + mPollingResult);
		for (ICapabilitiesPollingProgressListener listener : mPollingListeners) {
			listener.onPollingProgressUpdate(mPollingResult);
		}
	}

	private void handleFCDPollingProgressUpdate(long total, long remaining) {
		// Same flow as the OPTIONS handler, but with the FCD snapshot and the FCD listener list.
		mFCDPollingResult = new ProgressStatus(total, remaining);
		ReportManagerAPI.trace("CapabilitiesManager", "handleFCDPollingProgressUpdate: " + mFCDPollingResult);
		for (ICapabilitiesFCDPollingProgressListener listener : mFCDPollingListeners) {
			listener.onFCDPollingProgressUpdate(mFCDPollingResult);
		}
	}

	@Override
	public void onEventPollingProgress(CapabilitiesDefinitions.CapabilitiesTech tech, long total, long remaining) {
		// Pushed progress events and replies to progress requests are routed the same way. Any
		// other tech is only logged.
		switch (tech) {
			case TECH_OPTIONS:
				handlePollingProgressUpdate(total, remaining);
				break;
			case TECH_FCD:
				handleFCDPollingProgressUpdate(total, remaining);
				break;
			default:
				ReportManagerAPI.warn("CapabilitiesManager", "onEventPollingProgress. Unexpected tech: " + tech);
		}
	}

	@Override
	public void onCapabilitiesPollingProgress(CapabilitiesDefinitions.CapabilitiesTech tech, long total, long remaining) {
		// Handles replies for the callback passed to loadPollingProgress, with the same tech
		// routing as onEventPollingProgress.
		switch (tech) {
			case TECH_OPTIONS:
				handlePollingProgressUpdate(total, remaining);
				break;
			case TECH_FCD:
				handleFCDPollingProgressUpdate(total, remaining);
				break;
			default:
				ReportManagerAPI.warn("CapabilitiesManager", "onCapabilitiesPollingProgress. Unexpected tech: " + tech);
		}
	}

	// CapabilityAPI callbacks

	@Override
	public void onEventCapabilitiesListUpdated(List<com.dortatra.wcl.Capabilities> apiCapabilitiesList) {
		// Handles a batch. Each item is cached and its per-number listeners are told first.
		// General listeners then get the whole list once, and the contact manager gets it last.
		ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, "CapabilitiesManager",
				"onEventCapabilitiesUpdated: Received capabilities for " + apiCapabilitiesList.size() + " numbers");

		// Any capability event marks every recorded paused module as resumed before listeners are
		// called.
		enablePausedModulesStatus();

		List<Capabilities> capabilitiesList = new ArrayList<>();
		for (com.dortatra.wcl.Capabilities apiCapabilities : apiCapabilitiesList) {
			Capabilities capabilities = new Capabilities(apiCapabilities);

			// Insert into the cache
			final String internationalUsername = ChatUtils.getInternationalUsername(capabilities.getUri());
			// A later entry for the same number overwrites an earlier one, even within this batch.
			mCapabilitiesCache.put(internationalUsername, capabilities);

			// Notifying specific number listeners
			notifySpecificListeners(internationalUsername, capabilities);

			// Collect for the general listeners
			capabilitiesList.add(capabilities);
		}

		// Notifying general listeners
		synchronized (mGeneralCapsListeners) {
			// Iterated under the set's lock, so subscribe calls wait until all general listeners
			// have run.
			for (IGeneralCapabilitiesListener listener : mGeneralCapsListeners) {
				listener.onCapabilitiesListUpdate(capabilitiesList);
			}
		}

		// Update the capabilities in the contact manager.
		ContactManager.getInstance().updateCapabilities(capabilitiesList);
	}

	@Override
	public void onEventCapabilitiesUpdated(com.dortatra.wcl.Capabilities apiCapabilities) {
		// Same steps as the batch handler, but general listeners are notified before the
		// per-number ones.
		Capabilities capabilities = new Capabilities(apiCapabilities);
		ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, "CapabilitiesManager",
				"onEventCapabilitiesUpdated: Received capabilities: " + capabilities);

		enablePausedModulesStatus();

		final String internationalNumber = ChatUtils.getInternationalUsername(capabilities.getUri());

		mCapabilitiesCache.put(internationalNumber, capabilities);
		// Notifying general listeners
		synchronized (mGeneralCapsListeners) {
			for (IGeneralCapabilitiesListener listener : mGeneralCapsListeners) {
				listener.onCapabilitiesUpdate(capabilities);
			}
		}
		// Notifying specific number listeners
		notifySpecificListeners(internationalNumber, capabilities);

		// Update the capabilities in the contact manager.
		Set<Capabilities> capsSet = new HashSet<>();
		// The single update is wrapped in a one-element set so the contact manager takes it the
		// same way it takes a batch.
		capsSet.add(capabilities);
		ContactManager.getInstance().updateCapabilities(capsSet);
	}

	private void notifySpecificListeners(String number, Capabilities capabilities) {
		// A number with no subscribed listeners is skipped.
		if (mSpecificCapsListeners.containsKey(number)) {
			for (ISpecificCapabilitiesListener listener : mSpecificCapsListeners.get(number)) {
				listener.onCapabilitiesUpdate(capabilities);
			}
		}
	}

	/**
	 * Sets every recorded module name to true. Putting a value for an existing key while iterating
	 * the keys of a ConcurrentHashMap does not throw.
	 */
	private void enablePausedModulesStatus() {
		Iterator<String> modulesIterator = mPausedListeners.keySet().iterator();
		while (modulesIterator.hasNext()) {
			String module = modulesIterator.next();
			mPausedListeners.put(module, true);
		}
	}

	@Override
	public void onCapabilitiesList(List<com.dortatra.wcl.Capabilities> apiCapabilitiesList) {
		// Replies to retrieveCapabilitiesList, such as the one from onCacheLoaded, take the same
		// path as pushed list updates.
		onEventCapabilitiesListUpdated(apiCapabilitiesList);
	}

	@Override
	public void onCapabilities(com.dortatra.wcl.Capabilities apiCapabilities) {
		// Replies to retrieveCapabilities with this manager as callback are treated as pushed
		// single updates and reach every listener.
		onEventCapabilitiesUpdated(apiCapabilities);
	}

	// SessionAPI callbacks

	@Override
	public void onEventRegistration(Session.SessionState state, Session.SessionRegistrationError error, int reason) {
		ReportManagerAPI.debug("CapabilitiesManager", "on event registration, session state: " + state + " is polling started: " + mIsPollingStarted);
		// Builds the polling list only on the first registration seen while polling has not
		// started.
		if (state == Session.SessionState.REG_STATE_REGISTERED && !mIsPollingStarted) {
			refreshPollingList();
		}
	}

	// ConfigurationCache callbacks

	@Override
	public void onConfigurationUpdated(Configuration config, boolean isLocal) {
		// init runs only once, because mEventsSubscribed guards it, so later configuration updates
		// do nothing more than this log line.
		ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_INFO, "CapabilitiesManager",
				"configurationUpdated: Config received. Capabilities Manager will be initiated");
		// Setup object and register to events
		init();
	}

	// ServiceManagerAPI callbacks

	@Override
	public void onStateChanged(ServiceManagerData.State state, int reason) {
		// On STATE_ENABLED, asks for the current OPTIONS progress with this manager as the
		// callback. Other states are ignored.
		if (state == ServiceManagerData.State.STATE_ENABLED) {
			CapabilityAPI.loadPollingProgress(this, CapabilitiesDefinitions.CapabilitiesTech.TECH_OPTIONS);
		}
	}

	@Override
	public void onCacheLoaded() {
		// Unsubscribes first so this bulk fetch runs once. The constructor also calls this method
		// directly when the cache is already loaded.
		ContactManager.getInstance().unsubscribeCacheLoaded(this);
		ReportManagerAPI.debug("CapabilitiesManager", "on contacts cache loaded, check if is need to retrieve caps");
		Set<PhoneNumber> numbers = ContactManager.getInstance().getCachedPhoneNumbers();
		List<URI> numberUris = new ArrayList<>();
		for (PhoneNumber number : numbers) {
			numberUris.add(number.getUri());
		}
		ReportManagerAPI.debug("CapabilitiesManager", "start to retrieve caps for: " + numberUris.size());
		// Requests capabilities for every cached contact in one call. The reply comes back through
		// onCapabilitiesList and fills the cache and all listeners.
		CapabilityAPI.retrieveCapabilitiesList(this, numberUris);
	}
}
