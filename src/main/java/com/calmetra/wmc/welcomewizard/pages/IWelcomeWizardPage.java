package com.calmetra.wmc.welcomewizard.pages;

/**
 * Contract shared by the welcome wizard pages: validate the page's input, then act on it.
 */
public interface IWelcomeWizardPage {
    /**
     * Validates the available data.
     *
     * @return Boolean
     */
    boolean validateUserData(boolean userAction);

    /**
     * Executes an action according to the available data.
     */
    void execute();
}
