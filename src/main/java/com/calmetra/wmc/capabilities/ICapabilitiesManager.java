package com.calmetra.wmc.capabilities;

import com.dortatra.wcl.URI;
import com.calmetra.wmc.capabilities.cb.IBaseCapabilitiesListener;
import com.calmetra.wmc.capabilities.cb.ICapabilitiesFCDPollingProgressListener;
import com.calmetra.wmc.capabilities.cb.ICapabilitiesPollingProgressListener;
import com.calmetra.wmc.capabilities.cb.IGeneralCapabilitiesListener;
import com.calmetra.wmc.capabilities.cb.ISpecificCapabilitiesListener;
import com.calmetra.wmc.contacts.entities.PhoneNumber;
import com.calmetra.wmc.utils.ProgressStatus;

/**
 * The four fetchCapabilities overloads differ only in whether a per-call listener and a force flag
 * are passed. They return nothing and report through subscribed listeners, while
 * retrieveCapabilities also hands back a Capabilities value directly.
 */
public interface ICapabilitiesManager {

    /**
     * Starts the capabilities polling of the addresses in the phone's
     * Address Book.
     */
    public void startPolling();

    /**
     * Refreshes the capabilities polling list.
     */
    public void refreshPollingList();

    /**
     * Fetches the capabilities of the given URI and notifies listeners listed
     * with
     * {@link #subscribeGeneralCapabilitiesUpdatedEvent(IGeneralCapabilitiesListener)}
     * and {@link #subscribeSpecificCapabilitiesUpdatedEvent(URI, ISpecificCapabilitiesListener)}
     */
    public void fetchCapabilities(URI uri);

    /**
     * Fetches the capabilities of the given URI and notifies listeners listed
     * with
     * {@link #subscribeGeneralCapabilitiesUpdatedEvent(IGeneralCapabilitiesListener)}
     * and {@link #subscribeSpecificCapabilitiesUpdatedEvent(URI, ISpecificCapabilitiesListener)}
     */
    public void fetchCapabilities(URI uri, ISpecificCapabilitiesListener listener);

    /**
     * Fetches the capabilities of the given URI and notifies listeners listed
     * with
     * {@link #subscribeGeneralCapabilitiesUpdatedEvent(IGeneralCapabilitiesListener)}
     * and {@link #subscribeSpecificCapabilitiesUpdatedEvent(URI, ISpecificCapabilitiesListener)}
     */
    public void fetchCapabilities(URI uri, boolean force);

    /**
     * Fetches the capabilities of the given URI and notifies listeners listed
     * with
     * {@link #subscribeGeneralCapabilitiesUpdatedEvent(IGeneralCapabilitiesListener)}
     * and {@link #subscribeSpecificCapabilitiesUpdatedEvent(URI, ISpecificCapabilitiesListener)}
     */
    public void fetchCapabilities(URI uri, ISpecificCapabilitiesListener listener, boolean force);

    /**
     * Retrieves the capabilities of the given URI.
     */
    public Capabilities retrieveCapabilities(URI uri, boolean force, ISpecificCapabilitiesListener listener);

    /**
     * Retrieves the capabilities of the given phone number.
     */
    public Capabilities retrieveCapabilities(PhoneNumber uri, boolean force, ISpecificCapabilitiesListener listener);

    /**
     * Subscribe an {@link ICapabilitiesPollingProgressListener} to the
     * capabilities polling process
     */
    public void subscribePollingProgressEvent(ICapabilitiesPollingProgressListener listener);

    /**
     * Unsubscribe an
     * {@link ICapabilitiesPollingProgressListener} from the
     * capabilities polling process
     */
    public void unsubscribePollingProgressEvent(ICapabilitiesPollingProgressListener listener);

    /**
     * Subscribe an {@link IGeneralCapabilitiesListener} to the Capabilities
     * updated notification.
     */
    public boolean subscribeGeneralCapabilitiesUpdatedEvent(IGeneralCapabilitiesListener listener);

    /**
     * Subscribe an {@link ISpecificCapabilitiesListener} to the Capabilities updated
     * for the given contact notification
     */
    public void subscribeSpecificCapabilitiesUpdatedEvent(URI contact, ISpecificCapabilitiesListener listener);

    /**
     * Unsubscribe an {@link ISpecificCapabilitiesListener} from the Capabilities
     * updated for the given contact notification
     */
    public void unsubscribeSpecificCapabilitiesUpdatedEvent(URI contact, ISpecificCapabilitiesListener listener);

    /**
     * Remove an IBaseCapabilitiesListener from both the Specific and General
     * listeners list.
     */
    public void unsubscribeAllCapabilitiesUpdatedEvent(IBaseCapabilitiesListener listener);

    /**
     * Subscribe an {@link ICapabilitiesFCDPollingProgressListener} to the
     * capabilities polling process.
     */
    public void subscribeFCDPollingProgressEvent(ICapabilitiesFCDPollingProgressListener listener);

    /**
     * Unsubscribe an {@link ICapabilitiesFCDPollingProgressListener} from the
     * capabilities polling process.
     */
    public void unsubscribeFCDPollingProgressEvent(ICapabilitiesFCDPollingProgressListener listener);

    /**
     * Get the capabilities polling progress
     */
    public ProgressStatus getPollingProgress();

    /**
     * Get the FCD capabilities polling progress
     */
    ProgressStatus getFCDPollingProgress();
}
