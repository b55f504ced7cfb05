package com.calmetra.wmc.dialogs;

/**
 * Represents one of the available buttons for the custom dialogs
 *
 */
public class CustomDialogMenuButton {

    public enum ButtonType {
        BUTTON_POSITIVE,
        BUTTON_NEUTRAL,
        BUTTON_NEGATIVE
    }

    private final String mText;

    private int mRefId;

    private final ButtonType mButtonType;

    private final ICustomDialogAction mAction;

    private final boolean mStateEnabled;

    /**
     * Declares the button properties
     *
     * @param text       button's text
     * @param type       button's type (POSITIVE, NEGATIVE, NEUTRAL)
     * @param action     button's action
     */
    public CustomDialogMenuButton(String text, ButtonType type, ICustomDialogAction action) {
        mText = text;
        mButtonType = type;
        mAction = action;
        // The three-argument form always builds a button whose state is not enabled.
        mStateEnabled = false;
    }

    /**
     * Declares the button properties
     *
     * @param text       button's text
     * @param type       button's type (POSITIVE, NEGATIVE, NEUTRAL)
     * @param action     button's action
     * @param isEnabled  button's state
     */
    public CustomDialogMenuButton(String text, ButtonType type, ICustomDialogAction action, boolean isEnabled) {
        mText = text;
        mButtonType = type;
        mAction = action;
        // Only this constructor can produce a button whose getIsStateEnabled returns true.
        mStateEnabled = isEnabled;
    }

    /**
     * Getter for button text
     */
    public String getText() {
        return mText;
    }

    /**
     * Getter for button resource
     */
    public int getResourceId() {
        return mRefId;
    }

    /**
     * Getter for the button type
     *
     * @return button's type
     */
    public ButtonType getButtonType() {
        return mButtonType;
    }

    /**
     * Getter for the button action
     *
     * @return ICustomDialogAction
     */
    public ICustomDialogAction getAction() {
        return mAction;
    }

    /**
     * Getter for the button state
     *
     * @return true if button is enabled
     */
    public boolean getIsStateEnabled() {
        // True only when isEnabled was passed as true to the four-argument constructor.
        return mStateEnabled;
    }
}
