/*
 * Wraps exactly one of three library objects (a one-to-one chat message, a group chat message or a
 * file transfer) and translates its library-specific state and technology into the two local
 * enums, so callers can treat all three alike. Each constructor fills one field, and getState and
 * getTech test the fields in the same order (chat, group chat, file transfer), delegating state
 * work to the matching static mapper. The static mappers can also be called directly without
 * building a wrapper. In every mapper a timeout check comes first and overrides direction, and
 * incoming items report only failure or undefined.
 */
package com.calmetra.wmc.chats.object;

import com.dortatra.wcl.ChatMessage;
import com.dortatra.wcl.FileTransferInfo;
import com.dortatra.wcl.GroupChatMessage;

/**
 * Instant Message Wrapper
 * <p/>
 * Class used to wrap the ChatMessage, GroupChatMessage or File Transfer Info objects
 */
public class InstantMessageWrapper {

    /**
     * Enum representing the instant message states
     */
    public enum InstantMessageWrapperState {
        /**
         * Incoming items only ever produce STATE_TIMEOUT, STATE_FAILED or STATE_UNDEFINED from the
         * mappers below; the partial and displayed values arise only for outgoing group chats and
         * file transfers.
         */
        STATE_SENT,
        STATE_DELIVERED,
        STATE_PARTIALLY_DELIVERED,
        STATE_DISPLAYED,
        STATE_PARTIALLY_DISPLAYED,
        STATE_FAILED,
        STATE_PENDING,
        STATE_UNDEFINED,
        STATE_SENDING,
        STATE_RECEIVED,
        STATE_NO_DELIVERY_NOTIFICATIONS,
        STATE_TIMEOUT,
        STATE_NONE
    }

    /**
     * Technology of the message
     */
    public enum InstantMessageWrapperTech {
        /**
         * Several library technologies fold into one value here: chat TECH_XMSoIP becomes
         * TECH_XMS, and both HTTP and MSRP file transfers become TECH_IM.
         */
        TECH_IM,
        TECH_XMS,
        TECH_STDALONE,
        TECH_NONE
    }


    /**
     * Only the field matching the constructor that ran is assigned; the other two stay null, and
     * if the argument itself was null all three are null.
     */
    private ChatMessage mMessage;
    private GroupChatMessage mGCMessage;
    private FileTransferInfo mFTInfo;

    /**
     * Constructor
     *
     * @param msg ChatMessage
     */
    public InstantMessageWrapper(ChatMessage msg) {
        mMessage = msg;
    }

    /**
     * Constructor
     *
     * @param msg GroupChatMessage
     */
    public InstantMessageWrapper(GroupChatMessage msg) {
        mGCMessage = msg;
    }

    /**
     * Constructor
     *
     * @param info FileTransferInfo
     */
    public InstantMessageWrapper(FileTransferInfo info) {
        mFTInfo = info;
    }

    /**
     * Get instant message state
     *
     * @return Instant message state
     */
    public InstantMessageWrapperState getState() {
        if (mMessage != null) {
            return getMessageState(mMessage);
        } else if (mGCMessage != null) {
            return getGCMessageState(mGCMessage);
        } else if (mFTInfo != null) {
            return getFTState(mFTInfo);
        }
        // Reached only when the wrapped argument was null, since each constructor sets one field.
        return InstantMessageWrapperState.STATE_UNDEFINED;
    }

    /**
     * Return the state of a message
     *
     * @param message Chat message
     * @return State of the message
     */
    public static InstantMessageWrapperState getMessageState(ChatMessage message) {

        //verify if is to show timeout state
        if ((message.getState() == ChatMessage.State.STATE_PENDING
                || message.getState() == ChatMessage.State.STATE_SENT)
                && (message.getTimeoutState() == ChatMessage.TimeoutState.TIMEOUT_STATE_TIMEOUT
                || message.getTimeoutState() == ChatMessage.TimeoutState.TIMEOUT_STATE_IGNORE)) {
            // Chosen when the message is still pending or sent and the library marks its timeout
            // as TIMEOUT or IGNORE, before direction is checked. Example: outgoing, STATE_SENT,
            // TIMEOUT_STATE_IGNORE gives STATE_TIMEOUT rather than STATE_SENT, and an incoming
            // pending message with a timeout flag also gives STATE_TIMEOUT.
            return InstantMessageWrapperState.STATE_TIMEOUT;
        } else {
            // For incoming messages only failure is surfaced; every other library state, including
            // received, maps to STATE_UNDEFINED.
            if (message.getIncoming()) {
                switch (message.getState()) {
                    case STATE_FAILED:
                        return InstantMessageWrapperState.STATE_FAILED;
                    default:
                        return InstantMessageWrapperState.STATE_UNDEFINED;
                }
            } else {
                // Outgoing states map name for name; any library state not listed here falls to
                // STATE_UNDEFINED.
                switch (message.getState()) {
                    case STATE_NONE:
                        return InstantMessageWrapperState.STATE_NONE;
                    case STATE_PENDING:
                        return InstantMessageWrapperState.STATE_PENDING;
                    case STATE_SENDING:
                        return InstantMessageWrapperState.STATE_SENDING;
                    case STATE_SENT:
                        return InstantMessageWrapperState.STATE_SENT;
                    case STATE_FAILED:
                        return InstantMessageWrapperState.STATE_FAILED;
                    case STATE_DELIVERED:
                        return InstantMessageWrapperState.STATE_DELIVERED;
                    case STATE_DISPLAYED:
                        return InstantMessageWrapperState.STATE_DISPLAYED;
                    case STATE_RECEIVED:
                        return InstantMessageWrapperState.STATE_RECEIVED;
                    default:
                        return InstantMessageWrapperState.STATE_UNDEFINED;
                }
            }
        }
    }

    /**
     * Return the state of a Group Chat message
     *
     * @param message Group chat message
     * @return State of the message
     */
    public static InstantMessageWrapperState getGCMessageState(GroupChatMessage message) {

        //verify if is to show timeout state
        if ((message.getState() == ChatMessage.State.STATE_PENDING
                || message.getState() == ChatMessage.State.STATE_SENT)
                && (message.getTimeoutState() == ChatMessage.TimeoutState.TIMEOUT_STATE_TIMEOUT
                || message.getTimeoutState() == ChatMessage.TimeoutState.TIMEOUT_STATE_IGNORE)) {
            // Same timeout rule as one-to-one chats; the group message's state and timeout are
            // compared against the ChatMessage enums, so both message kinds share those types.
            return InstantMessageWrapperState.STATE_TIMEOUT;
        } else {
            if (message.getIncoming()) {
                switch (message.getState()) {
                    case STATE_FAILED:
                        return InstantMessageWrapperState.STATE_FAILED;
                    default:
                        return InstantMessageWrapperState.STATE_UNDEFINED;
                }
            } else {
                // Unlike one-to-one chats, library DELIVERED and DISPLAYED states are not listed
                // and fall to STATE_UNDEFINED; delivered and displayed outcomes here come only
                // from the partial states under STATE_SENT.
                switch (message.getState()) {
                    case STATE_NONE:
                        return InstantMessageWrapperState.STATE_NONE;
                    case STATE_PENDING:
                        return InstantMessageWrapperState.STATE_PENDING;
                    case STATE_SENDING:
                        return InstantMessageWrapperState.STATE_SENDING;
                    case STATE_SENT:
                        // A sent group message is refined by how many members have displayed or
                        // received it, with display progress checked first so it overrides
                        // delivery. Example: display NONE and deliver SOME gives
                        // STATE_PARTIALLY_DELIVERED, while display SOME and deliver FULL gives
                        // STATE_PARTIALLY_DISPLAYED.
                        if (message.getDisplayPartialState() == GroupChatMessage.PartialDisplayState.SOME) {
                            return InstantMessageWrapperState.STATE_PARTIALLY_DISPLAYED;
                        } else if (message.getDisplayPartialState() == GroupChatMessage.PartialDisplayState.FULL) {
                            return InstantMessageWrapperState.STATE_DISPLAYED;
                        } else if (message.getDisplayPartialState() == GroupChatMessage.PartialDisplayState.NONE) {
                            if (message.getDeliverPartialState() == GroupChatMessage.PartialDeliverState.SOME) {
                                return InstantMessageWrapperState.STATE_PARTIALLY_DELIVERED;
                            } else if (message.getDeliverPartialState() == GroupChatMessage.PartialDeliverState.FULL) {
                                return InstantMessageWrapperState.STATE_DELIVERED;
                            } else if (message.getDeliverPartialState() == GroupChatMessage.PartialDeliverState.NONE) {
                                return InstantMessageWrapperState.STATE_SENT;
                            }
                        }
                        // Fallback when the display state is neither SOME, FULL nor NONE (for
                        // example null), or when display is NONE but the delivery state matches
                        // none of its three values.
                        return InstantMessageWrapperState.STATE_SENT;
                    case STATE_FAILED:
                        return InstantMessageWrapperState.STATE_FAILED;
                    case STATE_RECEIVED:
                        return InstantMessageWrapperState.STATE_RECEIVED;
                    default:
                        return InstantMessageWrapperState.STATE_UNDEFINED;
                }
            }
        }
    }

    /**
     * Return the state of a File Transfer
     *
     * @param info File Transfer information
     * @return State of the file transfer
     */
    public static InstantMessageWrapperState getFTState(FileTransferInfo info) {

        //verify if is to show timeout state
        if (info.getTimeoutState() == FileTransferInfo.TimeoutState.FT_TIMEOUT_STATE_TIMEOUT) {
            // Only FT_TIMEOUT_STATE_TIMEOUT counts here, and unlike the chat mappers it applies
            // whatever the transfer state or direction is.
            return InstantMessageWrapperState.STATE_TIMEOUT;
        } else {
            // Local and remote cancellation, failure and expiry all show as one failed state for
            // incoming transfers; anything else is undefined.
            if (info.isIncoming()) {
                switch (info.getState()) {
                    case FT_STATE_CANCELLED_LOCALLY:
                    case FT_STATE_CANCELLED_REMOTELY:
                    case FT_STATE_FAILED:
                    case FT_STATE_EXPIRED:
                        return InstantMessageWrapperState.STATE_FAILED;
                    default:
                        return InstantMessageWrapperState.STATE_UNDEFINED;
                }
            } else {
                switch (info.getState()) {
                    case FT_STATE_TRANSFERRED:
                        // A transferred outgoing file is refined by recipient progress exactly as
                        // a sent group message is: display progress first, then delivery, with
                        // STATE_SENT when neither shows progress.
                        if (info.getDisplayPartialState() == FileTransferInfo.PartialDisplayState.SOME) {
                            return InstantMessageWrapperState.STATE_PARTIALLY_DISPLAYED;
                        } else if (info.getDisplayPartialState() == FileTransferInfo.PartialDisplayState.FULL) {
                            return InstantMessageWrapperState.STATE_DISPLAYED;
                        } else if (info.getDisplayPartialState() == FileTransferInfo.PartialDisplayState.NONE) {
                            if (info.getDeliverPartialState() == FileTransferInfo.PartialDeliverState.SOME) {
                                return InstantMessageWrapperState.STATE_PARTIALLY_DELIVERED;
                            } else if (info.getDeliverPartialState() == FileTransferInfo.PartialDeliverState.FULL) {
                                return InstantMessageWrapperState.STATE_DELIVERED;
                            } else if (info.getDeliverPartialState() == FileTransferInfo.PartialDeliverState.NONE) {
                                return InstantMessageWrapperState.STATE_SENT;
                            }
                        }
                        return InstantMessageWrapperState.STATE_SENT;
                    // Cancellation from either side and expiry are reported the same as a failure
                    // for outgoing transfers.
                    case FT_STATE_CANCELLED_LOCALLY:
                    case FT_STATE_CANCELLED_REMOTELY:
                    case FT_STATE_FAILED:
                    case FT_STATE_EXPIRED:
                        return InstantMessageWrapperState.STATE_FAILED;
                    case FT_STATE_DELIVERED:
                        // Only a delivery state of SOME downgrades to partial; FULL, NONE or any
                        // other value gives STATE_DELIVERED.
                        if (info.getDeliverPartialState() == FileTransferInfo.PartialDeliverState.SOME) {
                            return InstantMessageWrapperState.STATE_PARTIALLY_DELIVERED;

                        } else {
                            return InstantMessageWrapperState.STATE_DELIVERED;
                        }
                    case FT_STATE_DISPLAYED:
                        // Only a display state of SOME downgrades to partial; any other value
                        // gives STATE_DISPLAYED.
                        if (info.getDisplayPartialState() == FileTransferInfo.PartialDisplayState.SOME) {
                            return InstantMessageWrapperState.STATE_PARTIALLY_DISPLAYED;

                        } else {
                            return InstantMessageWrapperState.STATE_DISPLAYED;
                        }
                    default:
                        return InstantMessageWrapperState.STATE_UNDEFINED;
                }
            }
        }
    }

    /**
     * Returns the message technology
     *
     * @return Message technology
     */
    public InstantMessageWrapperTech getTech() {
        // Tech is derived from whichever field is set, in the same order as getState.
        if (mMessage != null) {
            switch (mMessage.getTech()) {
                case TECH_IM:
                    return InstantMessageWrapperTech.TECH_IM;
                case TECH_XMS:
                    return InstantMessageWrapperTech.TECH_XMS;
                case TECH_STDALONE:
                    return InstantMessageWrapperTech.TECH_STDALONE;
                case TECH_NONE:
                    return InstantMessageWrapperTech.TECH_NONE;
                // The library's XMS-over-IP variant is reported as plain XMS, since the local enum
                // has no separate value for it.
                case TECH_XMSoIP:
                    return InstantMessageWrapperTech.TECH_XMS;
            }
        } else if (mGCMessage != null) {
            // Group chat has no XMSoIP case; a value not listed leaves the switch and ends at the
            // TECH_NONE fallback below.
            switch (mGCMessage.getTech()) {
                case TECH_IM:
                    return InstantMessageWrapperTech.TECH_IM;
                case TECH_XMS:
                    return InstantMessageWrapperTech.TECH_XMS;
                case TECH_STDALONE:
                    return InstantMessageWrapperTech.TECH_STDALONE;
                case TECH_NONE:
                    return InstantMessageWrapperTech.TECH_NONE;
            }
        } else if (mFTInfo != null) {
            switch (mFTInfo.getTech()) {
                // Both file transfer transports count as instant messaging.
                case FT_TECH_HTTP:
                case FT_TECH_MSRP:
                    return InstantMessageWrapperTech.TECH_IM;
                case FT_TECH_XMS:
                    return InstantMessageWrapperTech.TECH_XMS;
                // Plugin-based transfers are reported as standalone.
                case FT_TECH_PLUGIN:
                    return InstantMessageWrapperTech.TECH_STDALONE;
                case FT_TECH_NONE:
                    return InstantMessageWrapperTech.TECH_NONE;
            }
        }
        // Returned when no field is set or a library tech matched no case above.
        return InstantMessageWrapperTech.TECH_NONE;
    }
}
