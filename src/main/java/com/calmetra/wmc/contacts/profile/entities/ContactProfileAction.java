package com.calmetra.wmc.contacts.profile.entities;

import com.calmetra.wmc.capabilities.CapabilitiesValues;
import com.calmetra.wmc.capabilities.CapabilityService;
import com.calmetra.wmc.contacts.entities.IContactPoint;

import java.util.List;

/**
 * An action of the contact profile (chat, call, video call, share...) with the contact points it
 * can be started on.
 */
public class ContactProfileAction {

    private final CapabilityService mService;
    private final String mDescription;
    private final int mIconResId;
    private final CapabilitiesValues.CapabilityState mActionState;
    private final List<IContactPoint> mContactPoints;
    private final long mUnreadCounter;

    /**
     * Constructor.
     *
     * @param service       The service the action starts.
     * @param description   The text shown for the action.
     * @param iconResId     The icon, or -1 without one.
     * @param actionState   Whether the action can be started.
     * @param contactPoints The contact points the action can be started on.
     * @param unreadCounter Unread items shown on the action.
     */
    public ContactProfileAction(CapabilityService service, String description, int iconResId,
                                CapabilitiesValues.CapabilityState actionState,
                                List<IContactPoint> contactPoints, long unreadCounter) {
        mService = service;
        mDescription = description;
        mIconResId = iconResId;
        mActionState = actionState;
        mContactPoints = contactPoints;
        mUnreadCounter = unreadCounter;
    }

    public CapabilityService getService() {
        return mService;
    }

    public String getDescription() {
        return mDescription;
    }

    public int getIconResId() {
        return mIconResId;
    }

    public CapabilitiesValues.CapabilityState getActionState() {
        return mActionState;
    }

    public List<IContactPoint> getContactPoints() {
        return mContactPoints;
    }

    public long getUnreadCounter() {
        return mUnreadCounter;
    }

    @Override
    public String toString() {
        return "ContactProfileAction [service=" + mService + ", state=" + mActionState
                + ", contactPoints=" + mContactPoints + "]";
    }
}
