/*
 * Wraps the static BlacklistAPI behind IBlackListManager and maps each CapabilityService to its
 * blacklist tags. getBlockableServices reads a pipe-separated order from the Blacklist module
 * arguments and keeps only the services this device supports. isBlocked(URI) walks that list and
 * asks isBlocked(URI, service) for each entry, so a peer counts as blocked only for services that
 * are blockable now. Block and unblock requests pass the caller's callback through to
 * BlacklistAPI. The last three methods scan the whole blacklist map and skip entries whose tag
 * value equals the ordinal of BLACKLIST_NO_TAGS.
 */
package com.calmetra.wmc.blacklist;

import android.text.TextUtils;

import com.dortatra.wcl.BlackListDefinitions;
import com.dortatra.wcl.BlacklistAPI;
import com.dortatra.wcl.ReportManagerAPI;
import com.dortatra.wcl.URI;
import com.calmetra.wmc.capabilities.CapabilityService;
import com.calmetra.wmc.capabilities.SelfCapabilities;
import com.calmetra.wmc.chats.ChatUtils;
import com.calmetra.wmc.contacts.ContactManager;
import com.calmetra.wmc.contacts.entities.Contact;
import com.calmetra.wmc.contacts.entities.PhoneNumber;
import com.calmetra.wmc.contacts.entities.VolatileContact;
import com.calmetra.wmc.modules.ModuleManager;
import com.calmetra.wmc.utils.ContactUtils;
import com.calmetra.wmc.utils.Utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * BlackListManager exposes the needed methods of BlacklistAPI.
 *
 */
public class BlackListManagerImpl implements IBlackListManager
{
    /**
     * {@inheritDoc}
     */
    @Override
    public Collection<CapabilityService> getBlockableServices()
    {
        // The result keeps the order of the configured string. An empty or missing argument gives
        // an empty list, and BlackListUtils then reports the blacklist as disabled.
        List<CapabilityService> services = new ArrayList<>();
        
        String servicesOrder = ModuleManager.getInstance().getStringArgument("Blacklist", "blockable_services_order");
        
        if (!TextUtils.isEmpty(servicesOrder))
        {
            // Splits on a literal pipe, so "IM|IP_VOICE_CALL" yields two names, while a name
            // listed twice adds its service twice.
            for (String serviceName : servicesOrder.split("\\|"))
            {
                CapabilityService service = Utils.stringToEnum(CapabilityService.class, serviceName, CapabilityService.IM);
                switch (service)
                {
                    case IM:
                        // IM stays blockable while either chat or SMS is available, because it
                        // covers both kinds of messaging.
                        if (SelfCapabilities.isChatAvailable() || SelfCapabilities.isSMSAvailable())
                        {
                            services.add(service);
                        }
                        break;
                    case IP_VOICE_CALL:
                        if (SelfCapabilities.isVOIPAvailable())
                        {
                            services.add(service);
                        }
                        break;
                    case IP_VIDEO_CALL:
                        if (SelfCapabilities.isVideoOIPAvailable())
                        {
                            services.add(service);
                        }
                        break;
                    case FILE_TRANSFER:
                        if (SelfCapabilities.isFileTransferAvailable())
                        {
                            services.add(service);
                        }
                        break;
                    // Any other service named in the order is logged and left out of the result.
                    default:
                        ReportManagerAPI.warn("BlackListManager", "Service not supported: " + service);
                        break;
                }
            }
        }
        
        return services;
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public void toggleBlocked(final URI number, final CapabilityService service,
                              final BlacklistAPI.BlacklistOperationCallback cb)
    {
        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, "BlackListManager", "Toggling service: " + service + "; number: " + number);
        
        // A service without blacklist tags does nothing, and cb is never handed to BlacklistAPI.
        if (service.hasBlacklistTags())
        {
            // The direction depends only on this service's tags: if they are not set they are
            // added, otherwise they are removed.
            if (!isBlocked(number, service))
            {
                BlacklistAPI.addToBlacklistWithCallback(cb, number, service.getBlacklistTags());
            }
            else
            {
                BlacklistAPI.removeFromBlacklistWithCallback(cb, number, service.getBlacklistTags());
            }
        }
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public void block(URI number, BlacklistAPI.BlacklistOperationCallback cb)
    {
        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, "BlackListManager", "Blocking number: " + number);
        // Sets every tag at once, including tags for services that are not in
        // getBlockableServices.
        BlacklistAPI.addToBlacklistWithCallback(cb,
                number,
                BlackListDefinitions.BlackListTags.BLACKLIST_ALL_TAGS.value());
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public void unblock(URI number, BlacklistAPI.BlacklistOperationCallback cb)
    {
        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, "BlackListManager", "Unblocking number: " + number);
        // Clears every tag, so every per-service block on the number goes in one request.
        BlacklistAPI.removeFromBlacklistWithCallback(cb,
                number,
                BlackListDefinitions.BlackListTags.BLACKLIST_ALL_TAGS.value());
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public void unblock(URI number, CapabilityService service, BlacklistAPI.BlacklistOperationCallback cb)
    {
        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, "BlackListManager", "Unblocking number: " + number + "; service=" + service);
        // Same guard as toggleBlocked: with no tags, no request is sent and cb is never called
        // from here.
        if (service.hasBlacklistTags())
        {
            BlacklistAPI.removeFromBlacklistWithCallback(cb, number, service.getBlacklistTags());
        }
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isBlocked(final URI number)
    {
        boolean blocked = false;
        
        // A null number returns false without reading the blockable services.
        if (number != null)
        {
            // Only services that are blockable now are checked, so a tag left for a service the
            // device no longer offers does not count here.
            for (final CapabilityService service : getBlockableServices())
            {
                if (isBlocked(number, service))
                {
                    blocked = true;
                    break;
                }
            }
        }
        
        return blocked;
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isBlocked(final URI number, final CapabilityService service)
    {
        // Short-circuits, so a null service or one without tags returns false before BlacklistAPI
        // is asked.
        return service != null && service.hasBlacklistTags() &&
               BlacklistAPI.isBlackListed(number, service.getBlacklistTags());
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public boolean hasBlockedContacts(boolean validContactsOnly)
    {
        // Each entry maps a peer URI to a Long tag value.
        Set<Map.Entry<URI, Long>> blacklist = BlacklistAPI.getBlacklist().entrySet();
        for (Map.Entry<URI, Long> entry : blacklist)
        {
            // The Long is unboxed and compared as a number with the ordinal, so only an entry
            // whose value equals the NO_TAGS ordinal is treated as not blocked.
            if (entry.getValue() != BlackListDefinitions.BlackListTags.BLACKLIST_NO_TAGS.ordinal())
            {
                // Without the filter, the first tagged entry gives true. With the filter, only an
                // entry that resolves to a cached contact does.
                if (!validContactsOnly)
                {
                    return true;
                }
                else
                {
                    if (ContactUtils.getCachedContact(entry.getKey()) != null)
                    {
                        return true;
                    }
                }
            }
        }
        return false;
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public Set<Long> getBlockedContactIds()
    {
        Set<Long> contactIds = new HashSet<>();
        Set<Map.Entry<URI, Long>> blacklist = BlacklistAPI.getBlacklist().entrySet();
        for (Map.Entry<URI, Long> entry : blacklist)
        {
            if (entry.getValue() != BlackListDefinitions.BlackListTags.BLACKLIST_NO_TAGS.ordinal())
            {
                // The URI is turned into its international username before the cache lookup. A
                // number shared by several contacts adds all of their IDs, and the set keeps each
                // ID once.
                String internationalNumber = ChatUtils.getInternationalUsername(entry.getKey());
                Set<Contact> contacts = ContactManager.getInstance().getCachedContactsByNumber(internationalNumber);
                for (Contact contact : contacts)
                {
                    contactIds.add(contact.getId());
                }
            }
        }
        return contactIds;
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public Set<Contact> getUnknownBlockedContacts()
    {
        Set<Contact> contacts = new HashSet<>();
        Set<Map.Entry<URI, Long>> blacklist = BlacklistAPI.getBlacklist().entrySet();
        for (Map.Entry<URI, Long> entry : blacklist)
        {
            if (entry.getValue() != BlackListDefinitions.BlackListTags.BLACKLIST_NO_TAGS.ordinal())
            {
                // Entries that resolve to a cached contact are skipped. The rest are wrapped as
                // VolatileContact built from the raw URI, so they can be shown like contacts.
                Contact contact = ContactUtils.getCachedContact(entry.getKey());
                if (contact == null)
                {
                    PhoneNumber number = new PhoneNumber(entry.getKey());
                    VolatileContact volatileContact = new VolatileContact(number);
                    contacts.add(volatileContact);
                }
            }
        }
        return contacts;
    }
}
