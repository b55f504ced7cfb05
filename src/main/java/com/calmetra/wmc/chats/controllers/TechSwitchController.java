package com.calmetra.wmc.chats.controllers;

import com.dortatra.wcl.ChatAPI;
import com.dortatra.wcl.ChatMessage;
import com.dortatra.wcl.Configuration;
import com.dortatra.wcl.GroupChatAPI;
import com.dortatra.wcl.GroupChatInfo;
import com.dortatra.wcl.GroupChatUtils;
import com.dortatra.wcl.PhoneNumberUtils;
import com.dortatra.wcl.ReportManagerAPI;
import com.dortatra.wcl.Session;
import com.dortatra.wcl.SessionAPI;
import com.dortatra.wcl.URI;
import com.calmetra.wmc.capabilities.Capabilities;
import com.calmetra.wmc.capabilities.CapabilitiesManager;
import com.calmetra.wmc.capabilities.FeaturesAvailability;
import com.calmetra.wmc.capabilities.SelfCapabilities;
import com.calmetra.wmc.capabilities.cb.ISpecificCapabilitiesListener;
import com.calmetra.wmc.chats.GroupChatInfoCache;
import com.calmetra.wmc.chats.TechUtils;
import com.calmetra.wmc.config.ConfigurationCache;
import com.calmetra.wmc.control.ControlManager;
import com.calmetra.wmc.utils.BitFieldUtils;

import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * A controller class which controls the technology of an active conversation
 */
public class TechSwitchController
        implements ChatAPI.EventMessageAddedCallback,
        GroupChatAPI.EventGroupChatUpdatedCallback,
        SessionAPI.EventRegistrationCallback,
        ISpecificCapabilitiesListener,
        ConfigurationCache.IConfigurationSubscriber {
    private static final String TAG = "TechSwitchController";

    /**
     * Current technology
     */
    private ChatMessage.Tech mTech = ChatMessage.Tech.TECH_NONE;
    /**
     * This flag is set to true if the mTech is set by the user
     */
    private boolean mTechSetByUser = false;
    /**
     * Participants list
     */
    private List<String> mParticipants = new CopyOnWriteArrayList<>();
    /**
     * List of valid participants. These are the participants that will be used for every check
     * perfored here. If the URI is a group, it will have only the GC information
     */
    private List<URI> mValidParticipants = new CopyOnWriteArrayList<>();
    /**
     * Set with all the available technologies
     */
    private Set<ChatMessage.Tech> mTechsAvailable = new CopyOnWriteArraySet<>();
    /**
     * Callback tied to this class
     */
    private TechSwitchControllerCallback mView;

    /**
     * Public constructor
     *
     * @param view tech switch callback
     */
    public TechSwitchController(TechSwitchControllerCallback view) {
        mView = view;
    }

    /**
     * Public constructor
     *
     * @param view           tech switch callback
     * @param savedTechState saved tech state
     */
    public TechSwitchController(TechSwitchControllerCallback view, ChatMessage.Tech savedTechState) {
        mView = view;
        // Restores a saved tech. mTechSetByUser stays false, so a restored choice counts as
        // automatic and the next check can replace it.
        mTech = savedTechState;
    }

    // [Start] TechSwitchController Lifecycle

    /**
     * Method to be called when tied component is resumed
     */
    public void resume() {
        // Unsubscribing first makes repeated resume calls harmless. Subscriptions are built from
        // the participants set at this moment, so set participants before calling resume.
        ReportManagerAPI.debug(TAG, "resume");

        // Unsubscribe all events to avoid double subscription
        unsubscribeEvents();

        // Subscribe needed events
        subscribeEvents();

        // Check the right technology for the current conversation
        checkTechnology();
    }

    /**
     * Method to be called when tied component is paused
     */
    public void pause() {
        ReportManagerAPI.debug(TAG, "pause");

        // Unsubscribe events
        unsubscribeEvents();
    }

    /**
     * Subscribe all necessary events for this class
     */
    private void subscribeEvents() {
        // With no valid participants, only registration and configuration events are subscribed.
        // For a group URI, capability and message events are not subscribed, so only group
        // updates, registration and configuration trigger a recheck.
        if (!mValidParticipants.isEmpty()) {
            // If the first participant is a Group Chat, just subscribe to updates of this GC
            if (GroupChatUtils.isGroupChatURI(mValidParticipants.get(0))) {
                GroupChatInfoCache.getInstance()
                        .subscribeGroupChatUpdatedEvents(mValidParticipants.get(0), this);
            }
            // Otherwise subscribe to capabilities updates and added messages of all
            // participants
            else {
                for (URI peer : mValidParticipants) {
                    CapabilitiesManager.getInstance()
                            .subscribeSpecificCapabilitiesUpdatedEvent(peer, this);
                    ChatAPI.subscribeFilteredEventMessageAdded(this, peer);
                }
            }
        }

        SessionAPI.subscribeRegistrationEvent(this);
        ConfigurationCache.INSTANCE.subscribeConfiguration(this);
    }

    /**
     * Unsubscribe all events
     */
    private void unsubscribeEvents() {
        // Removes this listener for every peer at once, so peers from an earlier participant list
        // are not left subscribed.
        CapabilitiesManager.getInstance().unsubscribeAllCapabilitiesUpdatedEvent(this);
        GroupChatInfoCache.getInstance().unsubscribeGroupChatUpdatedEvents(this);
        ChatAPI.unsubscribeFilteredEventMessageAdded(this);
        SessionAPI.unsubscribeRegistrationEvent(this);
        ConfigurationCache.INSTANCE.unsubscribeConfiguration(this);
    }

    // [End] TechSwitchController Lifecycle

    // [Start] Set Participants

    /**
     * Set the participants of the current session
     *
     * @param participants the participants of the current session
     */
    public synchronized void setParticipants(List<String> participants) {
        // Neither participant setter rechecks the technology. The new list takes effect at the
        // next resume or event. A null list throws NullPointerException from the
        // CopyOnWriteArrayList copy.
        ReportManagerAPI.debug(TAG, "setParticipants. participants=" + participants);

        mParticipants = new CopyOnWriteArrayList<>(participants);
        // Cleared in place. Numbers failing isValidNumber are skipped, so this list can be shorter
        // than mParticipants, which checkTechnology answers with TECH_NONE and flag 8.
        mValidParticipants.clear();

        // Extract the valid participants of this session
        for (String participant : mParticipants) {
            if (PhoneNumberUtils.isValidNumber(participant)) {
                mValidParticipants.add(new URI(participant));
            }
        }
    }

    /**
     * Set the participants of the current session
     *
     * @param participants the participants of the current session
     */
    public synchronized void setParticipantsURI(List<URI> participants) {
        ReportManagerAPI.debug(TAG, "setParticipantsURI. participants=" + participants);

        // URIs are not validated, so both lists end up the same size and the invalid-number branch
        // of checkTechnology is not taken after this call.
        mValidParticipants = new CopyOnWriteArrayList<>(participants);

        mParticipants.clear();
        for (URI participant : mValidParticipants) {
            mParticipants.add(participant.toString());
        }
    }

    // [End] Set Participants

    // [Start] Set & Get Technology

    /**
     * Get the current technology
     *
     * @return the current technology
     */
    public ChatMessage.Tech getTech() {
        return mTech;
    }

    /**
     * Set the technology of this controller.<br/>
     * This method will ignore if the technology is:<br/>
     * <ul>
     * <li>{@link ChatMessage.Tech#TECH_NONE}</li>
     * <li>an XMS technology and SMS is not enabled</li>
     * <li>{@link ChatMessage.Tech#TECH_IM} and CHAT is not available
     * </ul>
     * {@link ChatMessage.Tech#TECH_XMS} is changed to {@link ChatMessage.Tech#TECH_XMSoIP} when
     * native SMS is not available and SMS over IP is enabled.
     *
     * @param tech new technology
     */
    public void setTech(ChatMessage.Tech tech) {
        // TECH_NONE is ignored here. Only the two-argument setTech with isUserAction false, or an
        // internal check, can set it.
        if (tech == ChatMessage.Tech.TECH_NONE) return;

        // Ignore if the technology is XMS and SMS is turned off
        // This protection is done here because onTechnologyChanged is checked meny times and
        // XMS technology may be able to be set
        if (TechUtils.isXms(tech) && !SelfCapabilities.isSMSEnabled()) {
            ReportManagerAPI.warn(TAG, "setTech. TECH_XMS is not available. Ignoring change request");
            return;
        }

        // Example: TECH_XMS is requested, native SMS is missing and SMS over IP is enabled, so
        // TECH_XMSoIP is used. With SMS over IP off, TECH_XMS is kept.
        if (tech == ChatMessage.Tech.TECH_XMS && !SelfCapabilities.isNativeSMSAvailable() && SelfCapabilities.isSMSoIPEnabled()) {
            ReportManagerAPI.warn(TAG, "setTech. TECH_XMS is not available. Using TECH_XMSoIP instead");
            tech = ChatMessage.Tech.TECH_XMSoIP;
        } else if (tech == ChatMessage.Tech.TECH_IM && !SelfCapabilities.isChatAvailable()) {
            ReportManagerAPI.warn(TAG, "setTech. TECH_IM is not available. Ignoring change request");
            return;
        }

        // No user flag is passed, so this counts as automatic. It clears mTechSetByUser, refreshes
        // the switch, and cannot move a user-chosen XMS tech to IM.
        onTechnologyChanged(tech);
    }

    /**
     * Set the technology of this controller, flagging whether the request was made by the user.
     *
     * @param tech         new technology
     * @param isUserAction TRUE if the request was made by the user action
     */
    public void setTech(ChatMessage.Tech tech, boolean isUserAction) {
        // Ignore TECH_NONE and userAction. This could occur when a user forces a send method
        // using the PlusController and the chat options have not been initialized yet.
        if (tech == ChatMessage.Tech.TECH_NONE && isUserAction) {
            ReportManagerAPI.warn(TAG, "setTech. TECH_NONE is not allowed with isUserAction. Ignoring change request");
            return;
        }

        // Use XMSoIP when native SMS is not available, and ignore IM when chat is not available
        if (tech == ChatMessage.Tech.TECH_XMS && !SelfCapabilities.isNativeSMSAvailable() && SelfCapabilities.isSMSoIPEnabled()) {
            ReportManagerAPI.warn(TAG, "setTech. TECH_XMS is not available. Using TECH_XMSoIP instead");
            tech = ChatMessage.Tech.TECH_XMSoIP;
        } else if (tech == ChatMessage.Tech.TECH_IM && !SelfCapabilities.isChatAvailable()) {
            ReportManagerAPI.warn(TAG, "setTech. TECH_IM is not available. Ignoring change request");
            return;
        }

        // Unlike setTech(tech), this skips the isSMSEnabled check and lets TECH_NONE through when
        // isUserAction is false. Flag 1 marks a user action; an empty array means no flags.
        onTechnologyChanged(tech, isUserAction ? new int[]{1} : new int[0]);
    }

    // [End] Set & Get Technology

    // [Start] Check technology

    /**
     * Check the technology for this conversation
     */
    private synchronized void checkTechnology() {
        // Every recheck starts from an empty set, so techs learned from incoming messages are
        // dropped until another message adds them. The empty check must stay ahead of the get(0)
        // calls below.
        mTechsAvailable.clear();

        // Empty participants list
        if (mParticipants.isEmpty()) {
            // Flags 4 and 8 (and 2 for a closed group chat) reach the view with TECH_NONE. The set
            // stays empty, so the switch is hidden.
            onTechnologyChanged(ChatMessage.Tech.TECH_NONE, 4);
        }
        // If there are invalid numbers, no technology is available
        else if (mValidParticipants.size() < mParticipants.size()) {
            onTechnologyChanged(ChatMessage.Tech.TECH_NONE, 8);
        }
        // Conversation with 1 participant. It can be "single chat" or "group chat"
        else if (mValidParticipants.size() == 1) {
            // If this single participant is a group URI, GroupChat setup is returned
            if (GroupChatUtils.isGroupChatURI(mValidParticipants.get(0))) {
                checkTechnologyGroupChat();
            } else {
                checkTechnologySingleChat();
            }
        }
        // Multiple participants
        else {
            checkTechnologyMultipleParticipants();
        }
    }

    /**
     * Special method to check the technology of a single participant session.<br/>
     * The rules to set the tech are:<br/>
     * <ul>
     * <li>If CHAT is available, {@link ChatMessage.Tech#TECH_IM} is set</li>
     * <li>Else if SMS is enabled, the XMS technology is set</li>
     * <li>Else {@link ChatMessage.Tech#TECH_NONE} is set</li>
     * </ul>
     */
    private void checkTechnologySingleChat() {
        // XMS is added before IM so that both are in the set and the switch is shown. IM is still
        // the tech proposed.
        if (isSingleChatAvailable(mValidParticipants)) {
            // Be sure that IM/SMS and tech switch can be made together
            ChatMessage.Tech smsTech = TechUtils.getXmsTech();
            if (smsTech != ChatMessage.Tech.TECH_NONE) {
                mTechsAvailable.add(smsTech);
            }
            mTechsAvailable.add(ChatMessage.Tech.TECH_IM);
            onTechnologyChanged(ChatMessage.Tech.TECH_IM);
        } else if (SelfCapabilities.isSMSEnabled()) {
            ChatMessage.Tech smsTech = TechUtils.getXmsTech();
            mTechsAvailable.add(smsTech);
            onTechnologyChanged(smsTech);
        } else {
            onTechnologyChanged(ChatMessage.Tech.TECH_NONE);
        }
    }

    /**
     * Check the technology of a conversation containing a Group Chat
     */
    private void checkTechnologyGroupChat() {
        // Each group chat branch adds at most one tech, so the switch is hidden after this check.
        GroupChatInfoCache.getInstance().getGroupChatInfo(new GroupChatAPI.GroupChatInfoCallback() {
            @Override
            public void onGroupChatInfo(GroupChatInfo gcInfo) {
                // A closed group chat yields TECH_NONE with flag 2, whatever its type.
                if (gcInfo.getState() == GroupChatInfo.GroupChatState.GC_STATE_CLOSED) {
                    onTechnologyChanged(ChatMessage.Tech.TECH_NONE, 2);
                } else {
                    switch (gcInfo.getType()) {
                        // GC_TYPE_NONE
                        case GC_TYPE_NONE: {
                            onTechnologyChanged(ChatMessage.Tech.TECH_NONE);
                            break;
                        }

                        // GC_TYPE_RCS
                        case GC_TYPE_RCS: {
                            // An RCS group chat also needs group chat enabled locally; otherwise
                            // TECH_NONE is set.
                            if (!SelfCapabilities.isGroupChatEnabled()) {
                                onTechnologyChanged(ChatMessage.Tech.TECH_NONE);
                                break;
                            }
                            mTechsAvailable.add(ChatMessage.Tech.TECH_IM);
                            onTechnologyChanged(ChatMessage.Tech.TECH_IM);
                            break;
                        }

                        // GC_TYPE_BROADCAST
                        case GC_TYPE_BROADCAST: {
                            ChatMessage.Tech smsTech = TechUtils.getGroupXmsTech();
                            if (smsTech != ChatMessage.Tech.TECH_NONE) {
                                mTechsAvailable.add(smsTech);
                                onTechnologyChanged(smsTech);
                            } else {
                                onTechnologyChanged(ChatMessage.Tech.TECH_NONE);
                            }
                            break;
                        }
                    }
                }
            }
        }, mValidParticipants.get(0));
    }

    /**
     * Check the available technology for multiple party conversations.<br/>
     * The rules are: <br/>
     * <ul>
     * <li>If all the participants has group chat, the client is registered and the number of
     * participants in the chat is less than the maximum allowed size for a group chat,
     * {@link ChatMessage.Tech#TECH_IM} is set</li>
     * <li>Else, the group XMS technology is set</li>
     * </ul>
     */
    private void checkTechnologyMultipleParticipants() {
        mTechsAvailable.clear();

        // MultiCast messages should be available if there are no IM available
        ChatMessage.Tech smsTech = TechUtils.getGroupXmsTech();
        if (smsTech != ChatMessage.Tech.TECH_NONE) {
            mTechsAvailable.add(smsTech);
        }

        // IM needs all three conditions: every peer supports group chat creation, the client is
        // registered, and the count is strictly below the maximum. Example: a maximum of 10 allows
        // IM for 9 participants, while 10 falls back to the group XMS tech.
        if (isGroupChatEnabled(mValidParticipants) &&
                ControlManager.getInstance().isRegistered() &&
                mValidParticipants.size() < ConfigurationCache.INSTANCE.getMaxGroupChatSize()) {
            mTechsAvailable.add(ChatMessage.Tech.TECH_IM);
            onTechnologyChanged(ChatMessage.Tech.TECH_IM);
        } else {
            // This can pass TECH_NONE when no group XMS tech exists; the set is then empty.
            onTechnologyChanged(smsTech);
        }
    }

    // [End] Check technology

    // [Start] Internal Checks

    /**
     * Verify if all peers supports Chat
     *
     * @param peers peers to check
     */
    private boolean isSingleChatAvailable(List<URI> peers) {
        List<URI> peersWithChat = FeaturesAvailability.getPeersWithChat(peers);
        // A null result counts as unavailable. Every peer must support chat, not just some of
        // them.
        return peersWithChat != null && peersWithChat.size() == peers.size();
    }

    /**
     * Verify if all peers supports GroupChat Creation
     *
     * @param peers peers to check
     */
    private boolean isGroupChatEnabled(List<URI> peers) {
        List<URI> peersWithGroupChatCreation = FeaturesAvailability
                .getPeersWithGroupChatCreation(peers);
        return peersWithGroupChatCreation != null &&
                peersWithGroupChatCreation.size() == peers.size();
    }

    // [End] Internal Checks

    // [Start] Callbacks implementation

    /**
     * Send a change technology request action to the view with no flags
     *
     * @param tech new technology
     */
    private void onTechnologyChanged(ChatMessage.Tech tech) {
        onTechnologyChanged(tech, 0);
    }

    /**
     * Send a change technology action to the view.<br/>
     * Automatically it is checked if this change tech was proposed by the user or not and
     * if it is not proposed by it, verify if it is allowed to change or not
     *
     * @param tech  new technology
     * @param flags flags of this change action
     */
    private synchronized void onTechnologyChanged(ChatMessage.Tech tech, int... flags) {
        // Flag values used in this class are 1 for a user action, 2 for a closed group chat, 4 for
        // no participants and 8 for invalid numbers. Only 1 is interpreted here; the combined mask
        // goes to the view.
        int flagsMask = BitFieldUtils.makeBitField(flags);
        ReportManagerAPI.debug(TAG, "onTechnologyChanged. currentTech=" + mTech + "; tech=" + tech + "; flags=" + flagsMask);

        boolean techSetByUser = BitFieldUtils.isEnabled(flagsMask, 0x01);
        boolean allowTechnologyChange;

        // A change SMS/XMS -> IM is not allowed if it is not done by the user and current tech
        // was selected by the user
        if (mTechSetByUser &&
                !techSetByUser &&
                tech == ChatMessage.Tech.TECH_IM &&
                (mTech == ChatMessage.Tech.TECH_XMS || mTech == ChatMessage.Tech.TECH_XMSoIP)) {
            // Stops automatic rechecks (capabilities, registration, configuration, messages) from
            // moving a user-chosen XMS or XMSoIP back to IM. Other automatic targets, including
            // TECH_NONE, still go to the view.
            allowTechnologyChange = false;
        }
        // Ask the view if the technology change is allowed
        else {
            allowTechnologyChange = mView.isTechnologyChangeAllowed(tech, flagsMask);
        }

        // Check if it is possible to change technology
        if (!allowTechnologyChange) {
            ReportManagerAPI.debug(TAG, "onTechnologyChanged. Changed is not allowed");
            return;
        }

        // Any accepted automatic change clears mTechSetByUser, so the IM block above no longer
        // applies afterwards.
        mTech = tech;
        mTechSetByUser = techSetByUser;

        // A user choice leaves the switch visibility as it was.
        if (!techSetByUser) {
            refreshAllowTechSwitch();
        }

        // Inform view of tech change action
        if (mView != null &&
                mView.getActivity() != null &&
                !mView.getActivity().isFinishing()) {
            // State is updated even when the view cannot be told. Notifications are posted to the
            // UI thread and dropped when the activity is missing or finishing.
            mView.getActivity().runOnUiThread(() -> mView.onTechnologyChanged(tech, flagsMask));
        }
    }

    /**
     * Verify the available technologies and order the view to show or hide the tech switch
     * menu option
     */
    private synchronized void refreshAllowTechSwitch() {
        // A switch needs more than one tech. The value is computed now, before posting, so later
        // set changes do not affect this notification.
        boolean isAllowed = mTechsAvailable.size() > 1;
        ReportManagerAPI.debug(TAG, "allowTechSwitch. isAllowed=" + isAllowed + "; mTechsAvailable=" + mTechsAvailable);
        if (mView != null &&
                mView.getActivity() != null &&
                !mView.getActivity().isFinishing()) {
            mView.getActivity().runOnUiThread(() -> mView.allowTechSwitch(isAllowed));
        }
    }

    /**
     * Check whether more than one technology is available to switch between
     *
     * @return true if switching technology is allowed
     */
    public boolean allowTechSwitch() {
        return mTechsAvailable != null && mTechsAvailable.size() > 1;
    }

    /**
     * Received a message from one of the peers.<br/>
     * An incoming message with a technology different from the current one makes that
     * technology available and switches to it.
     *
     * @param message message received
     */
    @Override
    public void onEventMessageAdded(ChatMessage message) {
        ReportManagerAPI.debug(TAG, "onEventMessageAdded. Received a message with a different tech. mTech=" + mTech + "; message tech=" + message.getTech());
        // Only incoming messages count. The switch is refreshed even when the view refuses the
        // change, so the new tech can be offered without being selected.
        if (message.getIncoming() &&
                message.getTech() != mTech) {
            mTechsAvailable.add(message.getTech());
            onTechnologyChanged(message.getTech());
            refreshAllowTechSwitch();
        }
    }

    /**
     * Method called when an event with the updated capabilities has been received
     *
     * @param capabilities Object with the peer updated capabilities
     */
    @Override
    public void onCapabilitiesUpdate(Capabilities capabilities) {
        ReportManagerAPI.debug(TAG, "onCapabilitiesUpdate.");
        // Every event reruns the full check, which clears techs learned from incoming messages.
        checkTechnology();
    }

    /**
     * Event triggered whenever the session registration state changes
     *
     * @param state             Session registration state
     * @param registrationError Registration error
     * @param reasonCause       Reason cause
     */
    @Override
    public void onEventRegistration(Session.SessionState state, Session.SessionRegistrationError registrationError, int reasonCause) {
        ReportManagerAPI.debug(TAG, "onEventRegistration.");
        checkTechnology();
    }

    /**
     * New GroupChatInfo cache object available
     *
     * @param gcInfo new GroupChatInfo cache object
     */
    @Override
    public void onEventGroupChatUpdated(GroupChatInfo gcInfo) {
        ReportManagerAPI.debug(TAG, "onEventGroupChatUpdated.");
        checkTechnology();
    }

    /**
     * New configuration event
     *
     * @param config new configuration
     */
    @Override
    public void onConfigurationUpdated(Configuration config, boolean isLocal) {
        ReportManagerAPI.debug(TAG, "onConfigurationUpdated.");
        checkTechnology();
    }

    // [End] Callbacks implementation
}
