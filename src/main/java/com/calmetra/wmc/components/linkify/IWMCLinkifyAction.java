package com.calmetra.wmc.components.linkify;

/**
 * The return value tells the caller whether the click was consumed.
 */
public interface IWMCLinkifyAction {

    /**
     * Interface to receive click events on link text.
     * 
     * @param text Text of representing the link
     * @param type Type of the link.
     * @return Return if event was consumed or not
     */
    public boolean onLinkActionClick(String text, int type);

}
