/*
 * Holds one call-reject option as a description, a text and the action to take. The one- and
 * two-argument constructors fill in defaults by delegating to the three-argument one, and there
 * are no setters, so values never change after construction.
 */
package com.calmetra.wmc.calls.entities;

public class CallRejectMessage {

    public enum ACTION {
        REJECT_MESSAGE_OPEN_CHAT,
        REJECT_MESSAGE_SEND_MESSAGE
    }

    private String mRejectText;
    private String mRejectDescription;
    private ACTION mRejectAction;

    /**
     * The description doubles as the text, and the action defaults to sending a message.
     */
    public CallRejectMessage(String description) {
        this(description, description, ACTION.REJECT_MESSAGE_SEND_MESSAGE);
    }

    /**
     * The text is left as an empty string; only the description and the given action carry
     * meaning.
     */
    public CallRejectMessage(String description, ACTION action) {
        this(description, "", action);
    }

    public CallRejectMessage(String description, String text, ACTION action) {
        mRejectText = text;
        mRejectAction = action;
        mRejectDescription = description;
    }

    public String getRejectText() {
        return mRejectText;
    }

    public String getRejectDescription() {
        return mRejectDescription;
    }

    public CallRejectMessage.ACTION getRejectAction() {
        return mRejectAction;
    }
}
