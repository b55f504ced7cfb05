package com.calmetra.wmc;

/**
 * Interface to implement by any class intending to manage all tabs belonged to the application
 */
public interface ITab {
    /**
     * Initializes all the views belonged to this tab
     */
    void initView();

    /**
     * Enables data reception from external providers
     */
    void subscribe();

    /**
     * Disables data reception from external providers
     */
    void unsubscribe();

    /**
     * Inserts the correct content into all the views belonged to this tab
     */
    void show();
}
