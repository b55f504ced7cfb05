package com.calmetra.wmc.chats.quickshare.ui;

import android.content.Intent;

/**
 * Interface to notify when the user wants to send an item to the quick share
 *
 */
public interface IQuickShareActionEvent
{
    /**
     * Called when the user selects and item to be shared to quick share
     *
     * @param item   Intent that contains the info of the item selected by the user
     * @param dialog QuickShare resultCode
     */
    public void onQuickShareSend(Intent item, int dialog);

    /**
     * Called on cancel button clicked
     */
    public void onQuickShareCancel();
}
