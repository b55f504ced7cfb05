package com.calmetra.wmc.blacklist;

import com.dortatra.wcl.BlacklistAPI;
import com.dortatra.wcl.URI;
import com.calmetra.wmc.capabilities.CapabilityService;
import com.calmetra.wmc.contacts.entities.Contact;

import java.util.Collection;
import java.util.Set;

/**
 * Contract for block list access, obtained through BlackListManager.getInstance(). Methods with a
 * service act only on that service's tags, and do nothing when the service has none. block and the
 * unblock without a service act on every tag. isBlocked(URI) considers only the services
 * getBlockableServices returns now, so its result can change with the current capabilities.
 */
public interface IBlackListManager
{
    /**
     * Gets the list of services to block available for the current user/device.
     *
     * @return collection of services available to block
     */
    Collection<CapabilityService> getBlockableServices();
    
    /**
     * Checks if the user is blocked for the given service.
     *
     * @param number  {@link URI} Peer's URI.
     * @param service {@link CapabilityService} Service to check.
     * @return true is the user is blocked for the service.
     */
    boolean isBlocked(URI number, CapabilityService service);
    
    /**
     * Checks if the user is blocked for at least one of the available services.
     *
     * @param number {@link URI} Peer's URI.
     * @return true if the user is blocked for at least one of the available services.
     */
    boolean isBlocked(URI number);
    
    /**
     * Toggles the block settings of the peer.
     *
     * @param number  {@link URI} Peer's URI.
     * @param service {@link CapabilityService} Service to check.
     * @param cb      {@link BlacklistAPI.BlacklistOperationCallback}
     */
    void toggleBlocked(URI number, CapabilityService service, BlacklistAPI.BlacklistOperationCallback cb);
    
    /**
     * Adds the number to the black list.
     *
     * @param number {@link com.dortatra.wcl.URI} number to block
     * @param cb     {@link com.dortatra.wcl.BlacklistAPI.BlacklistOperationCallback}
     */
    void block(URI number, BlacklistAPI.BlacklistOperationCallback cb);
    
    /**
     * Removes the number from the black list.
     *
     * @param number {@link URI} Peer's URI.
     * @param cb     {@link com.dortatra.wcl.BlacklistAPI.BlacklistOperationCallback}
     */
    void unblock(URI number, BlacklistAPI.BlacklistOperationCallback cb);
    
    /**
     * Removes a service from the black list.
     *
     * @param number  {@link URI} Peer's URI.
     * @param service {@link CapabilityService} Service to remove.
     * @param cb      {@link com.dortatra.wcl.BlacklistAPI.BlacklistOperationCallback}
     */
    void unblock(URI number, CapabilityService service, BlacklistAPI.BlacklistOperationCallback cb);
    
    /**
     * Check if there are entries on the black list.
     *
     * @param validContactsOnly If true, check if any of the black list entries
     *                          is one of the local contacts.
     * @return True if there are entries on the black list.
     */
    boolean hasBlockedContacts(boolean validContactsOnly);
    
    /**
     * Gets the list of contact IDs of black list entries.
     *
     * @return Set of contact IDs.
     */
    Set<Long> getBlockedContactIds();
    
    /**
     * Gets the list of unknown contacts on the black list.
     *
     * @return Set of contacts.
     */
    Set<Contact> getUnknownBlockedContacts();
}
