package com.calmetra.wmc.components;

/**
 * Message entry container listener interface.
 */
public interface IMessageEntryContainerView {

    /**
     * On more entry select events.
     */
    interface OnMessageEntryContainerClickEvents {
        /**
         * On select entry.
         * <p/>
         * Occurs when user presses icon.
         */
        void onSelect();

        /**
         * On long press.
         * <p/>
         * Occurs when user long press icon.
         */
        void onLongPress();
    }

    /**
     * Set message entry container listener.
     *
     * @param listener event listener
     */
    void setMessageEntryContainerClickListener(OnMessageEntryContainerClickEvents listener);

}
