package com.calmetra.wmc.components.actionbar;

/**
 * ActionBar event notifications related to the overflow action menu interface
 */
public interface IOverflowActionEvent
{
    /**
     * Called when the overflow menu is about to be displayed.
     */
    public void onOverflowMenuShow();
}
