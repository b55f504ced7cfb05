package com.calmetra.wmc.capabilities;

import com.calmetra.wmc.calls.utils.CallValues;
import com.calmetra.wmc.chats.ChatValues;
import com.calmetra.wmc.config.ConfigurationCache;
import com.calmetra.wmc.control.ControlManager;
import com.calmetra.wmc.modules.ModuleManager;
import com.calmetra.wmc.utils.DeviceUtils;
import com.calmetra.wmc.utils.Preferences;

/**
 * Holds high level logic to allow or prevent a certain functionality/feature/use-case.
 * The logic defined here is based on the module settings, the Configurations and the Preferences of the app.
 */
public class SelfCapabilities {

	/**
	 * Verify if the application enables the use of one to one chats
	 *
	 * @return true if the application is able to use one to one chats
	 */
	public static boolean isChatAvailable() {
		// Chat needs the Recent module, its single chat argument and the chat configuration all
		// enabled.
		return ModuleManager.getInstance().isModuleEnabled("Recent") && ModuleManager.getInstance()
				.isBoolArgumentEnabled("Recent", "single_chat_enabled") && ConfigurationCache.INSTANCE.isChatAvailable();
	}

	/**
	 * Verify if the application enables the use of group chats
	 *
	 * @return true if the application is able to use group chats
	 */
	public static boolean isGroupChatAvailable() {
		// Group chat shares the chat configuration flag with one-to-one chat, and differs only in
		// its module argument.
		return ModuleManager.getInstance().isModuleEnabled("Recent") && ModuleManager.getInstance()
				.isBoolArgumentEnabled("Recent", "group_chat_enabled") && ConfigurationCache.INSTANCE.isChatAvailable();
	}

	/**
	 * Verify if the application is able to use group chats
	 *
	 * @return true if the application is able to use group chats
	 */
	public static boolean isGroupChatEnabled() {
		// This is an alias, so it always agrees with isGroupChatAvailable.
		return isGroupChatAvailable();
	}

	/**
	 * Verify if the application is able to use the file transfer
	 *
	 * @return true if the application is able to use file transfer
	 */
	public static boolean isFileTransferAvailable() {
		return ModuleManager.getInstance().isBoolArgumentEnabled("Recent", "file_transfer_enabled") && ConfigurationCache.INSTANCE.isFileTransferAvailable();
	}

	/**
	 * Verify if the application is able to use file transfer in group chats
	 *
	 * @return true if the application is able to use file transfer in group chats
	 */
	public static boolean isGroupFileTransferAvailable() {
		// Group file transfer additionally requires the Blackbird profile in the configuration, on
		// top of group chat and file transfer.
		return isGroupChatAvailable() && ModuleManager.getInstance().isBoolArgumentEnabled("Recent",
				"group_chat_share") && ConfigurationCache.INSTANCE.isRCSBlackbirdProfile() && ConfigurationCache.INSTANCE.isFileTransferAvailable();
	}

	/**
	 * Besides the full file transfer, the application can share a link to the file containing the content.
	 * This method defines if sharing the file as a link is available or not
	 *
	 * @return true if the file can be shared as a link
	 */
	public static boolean isFileTransferAsALinkAvailable() {
		// This inherits the Recent module and SMS path requirements of isSMSAvailable.
		return isSMSAvailable() && ConfigurationCache.INSTANCE.isFileTransferFallbackToSMSAvailable();
	}

	/**
	 * If the file transfer cannot be made to the connected endpoints
	 * The application can share this content via mms file.
	 * This method defines if this fallback is allowed in the application
	 *
	 * @return true if the mms file fallback is enabled
	 */
	public static boolean isFileTransferToOfflineAvailable() {
		// The MMS fallback needs native SMS specifically. SMS over IP alone does not enable it.
		return ModuleManager.getInstance().isBoolArgumentEnabled("Recent", "file_transfer_over_mms") && isNativeSMSAvailable() && isFileTransferAvailable();
	}

	/**
	 * The application is able to share V-Cards of the contacts
	 *
	 * @return true if the application has the functionality to share V-Cards
	 */
	public static boolean isVCardShareAvailable() {
		return isFileTransferAvailable() && ModuleManager.getInstance().isBoolArgumentEnabled("Recent",
				"vcards_enabled");
	}

	/**
	 * The application is able to share V-Cards of the contacts in group chats
	 *
	 * @return true if the application has the functionality to share V-Cards in group chats
	 */
	public static boolean isGroupVCardShareAvailable() {
		return isGroupChatAvailable() && isGroupFileTransferAvailable() && ModuleManager.getInstance().isBoolArgumentEnabled("Recent",
				"vcards_enabled");
	}

	/**
	 * The application is able to share its location to other contacts
	 *
	 * @return true if the application has the functionality to share its geographical position
	 */
	public static boolean isLocationPushAvailable() {
		// Location push is also gated on file transfer being available.
		return isFileTransferAvailable() && ModuleManager.getInstance()
				.isBoolArgumentEnabled("Recent", "geolocation_push_enabled") && ConfigurationCache.INSTANCE.isLocationPushAvailable();
	}

	/**
	 * The application has the functionality to share a link to a content describing
	 * the current location of the endpoint
	 *
	 * @return true if the service to share link for the location of the endpoint is enabled
	 */
	public static boolean isLocationAsALinkAvailable() {
		// Location sent as a link builds on location push availability, not on SMS availability.
		return isLocationPushAvailable() && ConfigurationCache.INSTANCE.isLocationFallbackToSMSAvailable();
	}

	/**
	 * The application is able to share images in ongoing VoIP calls
	 *
	 * @return true if sharing images on VoIP calls is available
	 */
	public static boolean isImageShareOnVoIPCallAvailable() {
		// VoIP and CS image share read the same configuration flag and differ only in their module
		// argument.
		return ModuleManager.getInstance().isBoolArgumentEnabled("Calls", "calls_content_share_voip_image_share") && ConfigurationCache.INSTANCE.isImageShareAvailable();
	}

	/**
	 * The application is able to share videos in ongoing VoIP calls
	 *
	 * @return true if sharing videos on VoIP calls is available
	 */
	public static boolean isVideoShareOnVoIPCallAvailable() {
		// VoIP and CS video share read the same configuration flag and differ only in their module
		// argument.
		return ModuleManager.getInstance().isBoolArgumentEnabled("Calls", "calls_content_share_voip_video_share") && ConfigurationCache.INSTANCE.isVideoShareAvailable();
	}

	/**
	 * The application supports Supervised Call Transfer in VoIP calls
	 *
	 * @return true if Supervised Call Transfer is available
	 */
	public static boolean isSupervisedCallTransferOnVoIPCallAvailable() {
		// The transfer mode is stored as an int and compared against the enum ordinal, so
		// reordering CallTransferMode constants silently changes which mode this matches.
		// Supervised transfer also needs call waiting, which itself needs VoIP, plus the user's
		// call waiting preference.
		return ModuleManager.getInstance().getIntArgument("Calls", "call_transfer_mode") == CallValues.CallTransferMode.SUPERVISED.ordinal()
				&& ConfigurationCache.INSTANCE.isCallTransferAvailable() && isCallWaitingAvailable()
				&& Preferences.isCallWaitingEnable();
	}

	/**
	 * The application supports Blind Call Transfer in VoIP calls
	 *
	 * @return true if Blind Call Transfer is available
	 */
	public static boolean isBlindCallTransferOnVoIPCallAvailable() {
		// Blind transfer uses the same ordinal comparison but, unlike supervised transfer, needs
		// neither call waiting nor the user preference.
		return ModuleManager.getInstance().getIntArgument("Calls", "call_transfer_mode") == CallValues.CallTransferMode.BLIND.ordinal()
				&& ConfigurationCache.INSTANCE.isCallTransferAvailable();
	}

	/**
	 * The application is able to chat in ongoing VoIP calls
	 *
	 * @return true if VoIP calls can have a live chat
	 */
	public static boolean isChatOnVoIPCallAvailable() {
		// On-call chat uses the chat configuration but checks neither the Recent module nor its
		// chat arguments.
		return ModuleManager.getInstance().isBoolArgumentEnabled("Calls", "calls_content_share_voip_oncall_chat") && ConfigurationCache.INSTANCE.isChatAvailable();
	}

	/**
	 * The application is able to share images in ongoing CS calls
	 *
	 * @return true if sharing images on CS calls is available
	 */
	public static boolean isImageShareOnCSCallAvailable() {
		return ModuleManager.getInstance().isBoolArgumentEnabled("Calls", "calls_content_share_cs_image_share") && ConfigurationCache.INSTANCE.isImageShareAvailable();
	}

	/**
	 * The application is able to share videos in ongoing CS calls
	 *
	 * @return true if sharing videos on CS calls is available
	 */
	public static boolean isVideoShareOnCSCallAvailable() {
		return ModuleManager.getInstance().isBoolArgumentEnabled("Calls", "calls_content_share_cs_video_share") && ConfigurationCache.INSTANCE.isVideoShareAvailable();
	}

	/**
	 * The application is able to chat in ongoing CS calls
	 *
	 * @return true if CS calls can have a live chat
	 */
	public static boolean isChatOnCSCallAvailable() {
		return ModuleManager.getInstance().isBoolArgumentEnabled("Calls", "calls_content_share_cs_oncall_chat") && ConfigurationCache.INSTANCE.isChatAvailable();
	}

	/**
	 * The application supports VoIP calls if the module and the configuration allow them
	 *
	 * @return true if VoIP calls are available to be allowed from the application
	 */
	public static boolean isVOIPAvailable() {
		// The same listener flag gates both voice and video calls; only the configuration flag
		// differs.
		return ModuleManager.getInstance().isBoolArgumentEnabled("Calls", "calls_voip_calls_listener") && ConfigurationCache.INSTANCE.isVOIPAvailable();
	}

	/**
	 * The application is able to make VoIP calls from the contact profile page
	 *
	 * @return true if VoIP calls are available and can be accessed from the contact profile page
	 */
	public static boolean isVOIPOnContactProfileAvailable() {
		return isVOIPAvailable() && ModuleManager.getInstance().isBoolArgumentEnabled("ContactProfile",
				"action_voice_call_enabled");
	}

	/**
	 * The application is able to break out VoIP calls to offline contacts
	 *
	 * @return true if breakout to offline contacts is enabled
	 */
	public static boolean isVOIPBreakoutToOfflineAvailable() {
		// A single calls_allow_breakout flag gates every breakout kind; the configuration decides
		// which kinds apply.
		return ModuleManager.getInstance().isBoolArgumentEnabled("Calls",
				"calls_allow_breakout") && ConfigurationCache.INSTANCE.isBreakoutToOffline();
	}

	/**
	 * The application is able to break out VoIP calls to non RCS contacts
	 *
	 * @return true if breakout to non RCS contacts is enabled
	 */
	public static boolean isVOIPBreakoutToNonRCSAvailable() {
		return ModuleManager.getInstance().isBoolArgumentEnabled("Calls",
				"calls_allow_breakout") && ConfigurationCache.INSTANCE.isBreakoutToNonRCS();
	}

	/**
	 * The application supports video calls if the module and the configuration allow them
	 *
	 * @return true if video calls are available to be allowed from the application
	 */
	public static boolean isVideoOIPAvailable() {
		// This shares the calls_voip_calls_listener flag with voice calls.
		return ModuleManager.getInstance().isBoolArgumentEnabled("Calls", "calls_voip_calls_listener") && ConfigurationCache.INSTANCE.isVideoOIPAvailable();
	}


	/**
	 * The application is able to make video calls from the contact profile page
	 *
	 * @return true if video calls are available and can be accessed from the contact profile page
	 */
	public static boolean isVideoOIOnContactProfileAvailable() {
		return isVideoOIPAvailable() && ModuleManager.getInstance().isBoolArgumentEnabled("ContactProfile", "action_video_call_enabled");
	}

	/**
	 * The application is able to break out video calls
	 *
	 * @return true if video call breakout is enabled
	 */
	public static boolean isVideoOIPBreakoutAvailable() {
		return ModuleManager.getInstance().isBoolArgumentEnabled("Calls", "calls_allow_breakout") && ConfigurationCache.INSTANCE.isVideoOIPBreakoutEnabled();
	}

	/**
	 * CS calls depend on the SIM card state of the device.
	 * This method defines if CS calls can be made in this device
	 *
	 * @return true if call to CS call numbers can be made
	 */
	public static boolean isCSCallAvailable() {
		// This depends only on SIM readiness, with no module or configuration flag.
		return DeviceUtils.isSimCardReady();
	}

	/**
	 * SMS can be sent or received via native or VoIP. This method defines if this functionality is available
	 *
	 * @return true if SMS functionality is enabled (either native or VoIP)
	 */
	public static boolean isSMSAvailable() {
		// Even with a working SMS path, SMS is reported unavailable when the Recent module is
		// disabled.
		return (isNativeSMSAvailable() || isSMSoIPAvailable()) && ModuleManager.getInstance().isModuleEnabled("Recent");
	}

	/**
	 * SMS can be sent or received via native or VoIP.
	 * While {@link #isSMSAvailable()} defines if this functionality is available,
	 * this method defines if SMS can be exchanged at this particular moment
	 *
	 * @return true if SMS exchange can be done
	 */
	public static boolean isSMSEnabled() {
		// This uses the current-moment IP check and, unlike isSMSAvailable, does not require the
		// Recent module.
		return isNativeSMSAvailable() || isSMSoIPEnabled();
	}

	/**
	 * SMS can be sent or received via native or VoIP. This method defines if the SIM card is ready
	 * and SMS are intercepted by the application
	 *
	 * @return true if native SMS can be used by the application
	 */
	public static boolean isNativeSMSAvailable() {
		// Native SMS needs both a ready SIM and the intercept flag, which is read from the
		// Configurations module rather than Recent.
		return DeviceUtils.isSimCardReady() && ModuleManager.getInstance().isBoolArgumentEnabled("Configurations",
				"intercept_sms");
	}

	/**
	 * SMS can be sent or received via native or VoIP. This method defines if SMS can be sent and
	 * received by using the VoIP service
	 *
	 * @return true if SMS can be sent or received via VoIP
	 */
	public static boolean isSMSoIPAvailable() {
		return ConfigurationCache.INSTANCE.isSmsOverIPEnabled();
	}

	/**
	 * SMS can be sent or received via native or VoIP. While {@link #isSMSoIPAvailable()} defines
	 * if SMS can be sent/received via VoIP, this method defines if it can be used now
	 * (registered, or SMS oIP allowed while offline)
	 *
	 * @return true if SMS oIP can be used
	 */
	public static boolean isSMSoIPEnabled() {
		// Being configured is not enough. The client must be registered right now, or the
		// configuration must allow SMS over IP while offline.
		return isSMSoIPAvailable() && (ControlManager.getInstance().isRegistered() || ConfigurationCache.INSTANCE.isSmsOverIPOfflineEnabled());
	}

	/**
	 * If SMS are available via Native or via VoIP, SMS broadcast can be allowed
	 *
	 * @return true if sending broadcast SMS is allowed
	 */
	public static boolean isSMSBroadcastAvailable() {
		// This uses the configured IP availability rather than current registration. See
		// isSMSBroadcastOverIPEnabled for the registration-aware variant.
		return isNativeSMSBroadcastAvailable() || isSMSBroadcastOverIPAvailable();
	}

	/**
	 * SMS broadcast can be performed over the VoIP service
	 *
	 * @return true if sending broadcast SMS over VoIP is allowed
	 */
	public static boolean isSMSBroadcastOverIPAvailable() {
		return isSMSoIPAvailable() && ModuleManager.getInstance().isBoolArgumentEnabled("Recent",
				"sms_broadcast");
	}

	/**
	 * SMS broadcast can be performed using the native SMS
	 *
	 * @return true if sending broadcast SMS via native SMS is allowed
	 */
	public static boolean isNativeSMSBroadcastAvailable() {
		return isNativeSMSAvailable() && ModuleManager.getInstance().isBoolArgumentEnabled("Recent",
				"sms_broadcast");
	}

	/**
	 * SMS broadcast can be performed if the user has SMS oIP enabled
	 *
	 * @return true if sending broadcast SMS via SMS oIP is allowed
	 */
	public static boolean isSMSBroadcastOverIPEnabled() {
		// This is the registration-aware counterpart of isSMSBroadcastOverIPAvailable.
		return isSMSoIPEnabled() && ModuleManager.getInstance().isBoolArgumentEnabled("Recent",
				"sms_broadcast");
	}

	/**
	 * Verify if stickers are available for single chats
	 *
	 * @return true if support sending stickers on single chats
	 */
	public static boolean isSingleChatStickersAvailable() {
		return ModuleManager.getInstance().isStringArgumentEnabled("Recent", "share_sticker", ChatValues.ShareFilter.SINGLE_CHAT.name());
	}

	/**
	 * Verify if stickers are available for group chats
	 *
	 * @return true if support sending stickers on group chats
	 */
	public static boolean isGroupChatStickersAvailable() {
		// Group stickers also require group chat, whereas single chat stickers depend only on the
		// share filter argument.
		return isGroupChatAvailable() && ModuleManager.getInstance().isStringArgumentEnabled("Recent", "share_sticker", ChatValues.ShareFilter.GROUP_CHAT.name());
	}

	/**
	 * The application is able to upgrade a VoIP call to video
	 *
	 * @return true if upgrade to video is available
	 */
	public static boolean isUpgradeToVideoAvailable() {
		// Upgrading requires video calls, while downgrading needs only voice calls.
		return ModuleManager.getInstance().isBoolArgumentEnabled("Calls",
				"calls_allow_video_upgrade_downgrade") && isVideoOIPAvailable();
	}

	/**
	 * The application is able to downgrade a VoIP call to voice
	 *
	 * @return true if downgrade to voice is available
	 */
	public static boolean isDowngradeToVoiceAvailable() {
		return ModuleManager.getInstance().isBoolArgumentEnabled("Calls",
				"calls_allow_video_upgrade_downgrade") && isVOIPAvailable();
	}

	/**
	 * The application is able to downgrade a Video VoIP call to voice when on hold
	 *
	 * @return true if downgrade to voice is available
	 */
	public static boolean isDowngradeToVoiceAvailableOnVideo() {
		// Downgrading on hold also requires the general downgrade capability.
		return ModuleManager.getInstance().isBoolArgumentEnabled("Calls",
				"calls_allow_video_downgrade_when_on_hold") && isDowngradeToVoiceAvailable();
	}

	/**
	 * Verify if the native call option is shown
	 *
	 * @return true if native call option is shown
	 */
	public static boolean isNativeCallOptionAvailable() {
		return ModuleManager.getInstance().isBoolArgumentEnabled("Calls", "calls_show_native_call");
	}

	/**
	 * Verify if the call composer is available
	 *
	 * @return true if the call composer is available
	 */
	public static boolean isCallComposerAvailable() {
		return ConfigurationCache.INSTANCE.hasCallComposer() && ModuleManager.getInstance().isBoolArgumentEnabled("Calls",
				"calls_composer_enabled");
	}

	/**
	 * The application is able to make conference calls
	 *
	 * @return true if conference calls are available
	 */
	public static boolean isConferenceAvailable() {
		// Conferences need the configuration flag plus at least one of the voice or video
		// conference module flags.
		return ConfigurationCache.INSTANCE.isConferenceAvailable() && (isVoiceConferenceEnabled() || isVideoConferenceEnabled());
	}

	/**
	 * The application is able to make voice conference calls
	 *
	 * @return true if voice conference calls are available
	 */
	private static boolean isVoiceConferenceEnabled() {
		return ModuleManager.getInstance().isBoolArgumentEnabled("Conferences", "conference_voice_enabled");
	}

	/**
	 * The application is able to make video conference calls
	 *
	 * @return true if video conference calls are available
	 */
	private static boolean isVideoConferenceEnabled() {
		return ModuleManager.getInstance().isBoolArgumentEnabled("Conferences", "conference_video_enabled");
	}

	/**
	 * Verify if the application is able to make voice conference calls
	 *
	 * @return true if voice conference calls are available
	 */
	public static boolean isVoiceConferenceAvailable() {
		return isConferenceAvailable() && isVoiceConferenceEnabled();
	}

	/**
	 * Verify if the application is able to make video conference calls
	 *
	 * @return true if video conference calls are available
	 */
	public static boolean isVideoConferenceAvailable() {
		return isConferenceAvailable() && isVideoConferenceEnabled();
	}

	/**
	 * Verify if the application is able to make group calls
	 *
	 * @return true if group calls are available
	 */
	public static boolean isGroupCallAvailable() {
		// Any group call mode other than CALLS passes, so a newly added mode would enable group
		// calls. The comparison relies on the ordinal order of GROUP_CALL_MODES.
		return isConferenceAvailable() && (ConfigurationCache.INSTANCE.getGroupCallMode() != ConfigurationCache.GROUP_CALL_MODES.CALLS.ordinal());
	}

	/**
	 * Verify if the application is able to make video group calls
	 *
	 * @return true if video group calls are available
	 */
	public static boolean isVideoGroupCallAvailable() {
		if (isVideoConferenceAvailable()) {
			// The mode is read once so both comparisons see the same value.
			final int groupCallMode = ConfigurationCache.INSTANCE.getGroupCallMode();
			// Only PARTICIPANTS and ALL qualify here, which is narrower than the "not CALLS" rule
			// used for plain group calls.
			return groupCallMode == ConfigurationCache.GROUP_CALL_MODES.PARTICIPANTS.ordinal() || groupCallMode == ConfigurationCache.GROUP_CALL_MODES.ALL.ordinal();
		}
		// Returns false whatever the group call mode is when video conferencing is unavailable.
		return false;
	}

	/**
	 * Verify if the application is able to invite participants to an existing call
	 *
	 * @return true if participants can be invited to an existing call
	 */
	public static boolean canInviteParticipantsToExistingCall() {
		// The ALL invite mode enables both inviting participants and merging calls; PARTICIPANTS
		// enables only this one.
		return isConferenceAvailable() && (ConfigurationCache.INSTANCE
				.getGroupCallInviteMode() == ConfigurationCache.GROUP_CALL_INVITE_MODES.PARTICIPANTS.ordinal() || ConfigurationCache.INSTANCE
				.getGroupCallInviteMode() == ConfigurationCache.GROUP_CALL_INVITE_MODES.ALL.ordinal());
	}

	/**
	 * Verify if one should be allowed to merge an existing call to a conference call
	 *
	 * @return true if an existing call can be merged to a conference call
	 */
	public static boolean canMergeCallToConference() {
		// The ALL invite mode enables both merging and inviting; CALLS enables only merging.
		return isConferenceAvailable() && (ConfigurationCache.INSTANCE
				.getGroupCallInviteMode() == ConfigurationCache.GROUP_CALL_INVITE_MODES.CALLS.ordinal() || ConfigurationCache.INSTANCE
				.getGroupCallInviteMode() == ConfigurationCache.GROUP_CALL_INVITE_MODES.ALL.ordinal());
	}

	/**
	 * Verify if urgent calls are available
	 *
	 * @return true if urgent calls are available
	 */
	public static boolean isUrgentCallAvailable() {
		// Urgent calls follow the call composer exactly, so any change there changes urgent call
		// availability too.
		return isCallComposerAvailable();
	}

	/**
	 * Verify if quick share is available for the device
	 *
	 * @return true if quick share is available, otherwise false
	 */
	public static boolean isQuickShareAvailable() {
		// Disabled in tablets
		if (DeviceUtils.isTablet())
			return false;

		// The tablet exclusion above takes precedence over the module flag.
		return ModuleManager.getInstance().isBoolArgumentEnabled("Recent",
				"quick_share_enabled");
	}

	/**
	 * Verify if waiting calls are available
	 *
	 * @return true if waiting calls are available
	 */
	public static boolean isCallWaitingAvailable() {
		// Call waiting implies VoIP availability, so supervised transfer indirectly requires VoIP.
		return isVOIPAvailable() && ConfigurationCache.INSTANCE.isCallWaitingAvailable();
	}

	/**
	 * Verify if the VoWiFi is available
	 *
	 * @return true if the VoWiFi is available
	 */
	public static boolean isVoWifiAvailable() {
		// The module name is matched as written, including its casing.
		return ConfigurationCache.INSTANCE.hasVoWifi() && ModuleManager.getInstance().isModuleEnabled("VoWIFI");
	}

	/**
	 * Verify if the Youtube is available
	 *
	 * @return true if the Youtube is available
	 */
	public static boolean isYoutubeEnable() {
		// This is negated, so YouTube counts as enabled for every share filter value except NONE.
		return !ModuleManager.getInstance().isStringArgumentEnabled("Recent",
				"share_youtube_video_search", ChatValues.ShareFilter.NONE.name());
	}

	/**
	 * Verify if presence by capabilities is available
	 *
	 * @return true if presence by capabilities is available, otherwise false
	 */
	public static boolean isPresenceByCapabilitiesAvailable() {
		// Calling equalsIgnoreCase on the literal means a null handler type just yields false
		// instead of throwing.
		return "CAPABILITY".equalsIgnoreCase(ConfigurationCache.INSTANCE.getPresenceHandlerType()) && ModuleManager.getInstance().isModuleEnabled("Presence");
	}
}
