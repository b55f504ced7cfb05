package com.dortatra.wcl;

import android.util.Pair;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * This class is the representation of a group chat message.
 */
public class GroupChatMessage extends ChatMessage {
    //------------------------------------------------------------------------------------------------------------
    //  NATIVE FUNCTIONS
    //------------------------------------------------------------------------------------------------------------

    @Override
    protected native long jniCtor();
    @Override
    protected native void jniDtor(long p);
    public native URI getGroupChatURI();

    /**
     * Value taken by method getDeliverPartialState
     * @see GroupChatMessage#getDeliverPartialState()
     */
    public enum PartialDeliverState {
        NONE, //!< No one received the message
        SOME, //!< Partial reception, not all participants received it
        FULL; //!< All participants received the message

        /**
         * Codes follow declaration order, 0 for NONE up to 2 for FULL. Any other value returns
         * null rather than throwing, so callers must handle null.
         */
        private static PartialDeliverState fromInt(int value) {
            PartialDeliverState r = null;
            switch (value) {
                case 0:
                    r = NONE;
                    break;
                case 1:
                    r = SOME;
                    break;
                case 2:
                    r = FULL;
                    break;
            }
            return r;
        }
    }

    /**
     * Value taken by method getDisplayPartialState
     * @see GroupChatMessage#getDisplayPartialState()
     */
    public enum PartialDisplayState {
        NONE, //!< No one displayed the message
        SOME, //!< Partial display, not all participants displayed it
        FULL; //!< All participants displayed the message

        /**
         * Same mapping as PartialDeliverState: 0 to 2 in declaration order, and null for any other
         * code.
         */
        private static PartialDisplayState fromInt(int value) {
            PartialDisplayState r = null;
            switch (value) {
                case 0:
                    r = NONE;
                    break;
                case 1:
                    r = SOME;
                    break;
                case 2:
                    r = FULL;
                    break;
            }
            return r;
        }
    }

    /**
     * Value taken by method getOwnState on the message
     *
     * @see GroupChatMessage#getOwnState()
     */
    @Deprecated // kept only for compatibility purpose. use getState() instead
    public enum GroupChatMessageState {
        GCM_STATE_NONE,         //!< Invalid message
        GCM_STATE_PENDING,      //!< Pending message
        GCM_STATE_SENDING,      //!< Message being sent
        GCM_STATE_SENT,         //!< Message has been sent
        GCM_STATE_RECEIVED,     //!< Message has been received
        GCM_STATE_FAILED,       //!< Message failed
        GCM_STATE_DELIVERED,    //!< The message have been delivered
        GCM_STATE_DISPLAYED;    //!< The message have been displayed

        /**
         * Codes 0 to 7 follow declaration order, so each code equals the ordinal of its constant.
         * An unknown code yields null.
         */
        private static GroupChatMessageState fromInt(int value) {
            GroupChatMessageState r = null;
            switch (value) {
                case 0:
                    r = GCM_STATE_NONE;
                    break;
                case 1:
                    r = GCM_STATE_PENDING;
                    break;
                case 2:
                    r = GCM_STATE_SENDING;
                    break;
                case 3:
                    r = GCM_STATE_SENT;
                    break;
                case 4:
                    r = GCM_STATE_RECEIVED;
                    break;
                case 5:
                    r = GCM_STATE_FAILED;
                    break;
                case 6:
                    r = GCM_STATE_DELIVERED;
                    break;
                case 7:
                    r = GCM_STATE_DISPLAYED;
                    break;
            }
            return r;
        }
    }

    /**
     * Technology used for a message
     */
    @Deprecated
    public enum Tech {
        TECH_NONE,
        TECH_IM,
        TECH_XMS,
        TECH_STDALONE,
        TECH_XMSoIP;

        /**
         * Codes 0 to 4 follow declaration order. Any other code yields null.
         */
        private static Tech fromInt(int value) {
            Tech r = null;
            switch (value) {
                case 0:
                    r = TECH_NONE;
                    break;
                case 1:
                    r = TECH_IM;
                    break;
                case 2:
                    r = TECH_XMS;
                    break;
                case 3:
                    r = TECH_STDALONE;
                    break;
                case 4:
                    r = TECH_XMSoIP;
                    break;
            }
            return r;
        }
    }

    //------------------------------------------------------------------------------------------------------------
    //  CONSTRUCTORS/DESTRUCTOR
    //------------------------------------------------------------------------------------------------------------

    /**
     * Private constructor
     */
    private GroupChatMessage() {
    }

    /**
     * Private constructor
     */
    private GroupChatMessage(long p) {
        // Passes the value straight to ChatMessage, because this class declares no fields of its
        // own.
        super(p);
    }

    //------------------------------------------------------------------------------------------------------------
    //  PUBLIC METHODS
    //------------------------------------------------------------------------------------------------------------

    /**
     * Get the from uri of the message
     *
     * @return Uri : the from uri of the message.
     * @see URI
     */
    native public URI getFrom();

    /**
     * Get the group chat id
     * @return group chat id
     */
    native public int getGroupChatId();

    /**
     * Get the local state of partial delivery of a message
     *
     * @return PartialDeliverState : The local state of partial delivered group chat message.
     * @see GroupChatMessage.PartialDeliverState
     */
    native public PartialDeliverState getDeliverPartialState();

    /**
     * Get the local state of partial displayed of a message
     *
     * @return PartialDisplayState : The local state of partial displayed group chat message.
     * @see GroupChatMessage.PartialDisplayState
     */
    native public PartialDisplayState getDisplayPartialState();

    /**
     * Get the uri of the recipients of a sent message
     *
     * @return Map : an uri list of the participants/devices to which the message was sent.
     * @see URI
     */
    native public Map<URI, Pair<State, Date>> getParticipantsStates();

    /**
     * Get the uri of the recipients of a sent message
     *
     * @return Map : an uri list of the participants/devices to which the message was sent.
     * @see URI
     */
    @Deprecated
    public Map<URI, Pair<GroupChatMessageState, Date>> getParticipantStates() {
        // A new map is built on every call, so changes made to the result do not reach the map
        // from getParticipantsStates.
        HashMap<URI, Pair<GroupChatMessageState, Date>> m = new HashMap<URI, Pair<GroupChatMessageState, Date>>();
        Map<URI, Pair<State, Date>> ms = getParticipantsStates();
        // Each entry keeps its URI key and the Date from its pair. Only the state element is
        // converted to the deprecated enum.
        for (Map.Entry<URI, Pair<State, Date>> e : ms.entrySet()) {
            // A State constant with no case below adds no entry. The result can then hold fewer
            // participants than the source map.
            switch (e.getValue().first) {
                case STATE_NONE:
                    m.put(e.getKey(), new Pair<GroupChatMessageState, Date>(GroupChatMessageState.GCM_STATE_NONE, e.getValue().second));
                    break;
                case STATE_PENDING:
                    m.put(e.getKey(), new Pair<GroupChatMessageState, Date>(GroupChatMessageState.GCM_STATE_PENDING, e.getValue().second));
                    break;
                case STATE_SENDING:
                    m.put(e.getKey(), new Pair<GroupChatMessageState, Date>(GroupChatMessageState.GCM_STATE_SENDING, e.getValue().second));
                    break;
                case STATE_SENT:
                    m.put(e.getKey(), new Pair<GroupChatMessageState, Date>(GroupChatMessageState.GCM_STATE_SENT, e.getValue().second));
                    break;
                case STATE_RECEIVED:
                    m.put(e.getKey(), new Pair<GroupChatMessageState, Date>(GroupChatMessageState.GCM_STATE_RECEIVED, e.getValue().second));
                    break;
                case STATE_FAILED:
                    m.put(e.getKey(), new Pair<GroupChatMessageState, Date>(GroupChatMessageState.GCM_STATE_FAILED, e.getValue().second));
                    break;
                case STATE_DELIVERED:
                    m.put(e.getKey(), new Pair<GroupChatMessageState, Date>(GroupChatMessageState.GCM_STATE_DELIVERED, e.getValue().second));
                    break;
                case STATE_DISPLAYED:
                    m.put(e.getKey(), new Pair<GroupChatMessageState, Date>(GroupChatMessageState.GCM_STATE_DISPLAYED, e.getValue().second));
                    break;
            }
        }
        return m;
    }

    //------------------------------------------------------------------------------------------------------------
    //  COMPATIBILITY
    //------------------------------------------------------------------------------------------------------------

    @Deprecated // kept only for compatibility purpose. use getState() instead
    public GroupChatMessageState getOwnState() {
        // Starts as null, so a State constant with no matching case below returns null instead of
        // a default.
        GroupChatMessageState r = null;
        // Each State constant maps to the GCM_STATE_ constant with the same suffix. A constant
        // added to State needs a case here and in getParticipantStates, or it will not be
        // reported.
        switch (getState()) {
            case STATE_NONE:
                r = GroupChatMessageState.GCM_STATE_NONE;
                break;
            case STATE_PENDING:
                r = GroupChatMessageState.GCM_STATE_PENDING;
                break;
            case STATE_SENDING:
                r = GroupChatMessageState.GCM_STATE_SENDING;
                break;
            case STATE_SENT:
                r = GroupChatMessageState.GCM_STATE_SENT;
                break;
            case STATE_RECEIVED:
                r = GroupChatMessageState.GCM_STATE_RECEIVED;
                break;
            case STATE_FAILED:
                r = GroupChatMessageState.GCM_STATE_FAILED;
                break;
            case STATE_DELIVERED:
                r = GroupChatMessageState.GCM_STATE_DELIVERED;
                break;
            case STATE_DISPLAYED:
                r = GroupChatMessageState.GCM_STATE_DISPLAYED;
                break;
        }
        return r;
    }
}
