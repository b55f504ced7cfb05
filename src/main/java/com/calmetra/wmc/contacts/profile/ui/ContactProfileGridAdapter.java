/*
 * Lists the actions shown on a contact's profile grid and draws each one as a grid item. The
 * constructor builds the list at once, reading the contact from the fragment's mContact;
 * setActions asks SelfCapabilities which services this device offers, and makeAction checks,
 * through the capabilities controller, which of the contact's numbers have each service. getView
 * then draws each action, enabled only when its state is available. Call updateActions after the
 * contact or the capabilities change, since nothing here watches for those changes.
 */
package com.calmetra.wmc.contacts.profile.ui;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dortatra.wcl.URI;
import com.calmetra.wmc.BaseActivity;
import com.calmetra.wmc.capabilities.CapabilitiesController;
import com.calmetra.wmc.capabilities.CapabilitiesValues;
import com.calmetra.wmc.capabilities.CapabilityService;
import com.calmetra.wmc.capabilities.SelfCapabilities;
import com.calmetra.wmc.contacts.entities.Contact;
import com.calmetra.wmc.contacts.entities.IContactPoint;
import com.calmetra.wmc.contacts.entities.PhoneNumber;
import com.calmetra.wmc.contacts.profile.entities.ContactProfileAction;

import it.fastweb.tryllo.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter of the contact profile actions: one per service this device offers, available when at
 * least one of the contact's numbers has the service.
 */
public class ContactProfileGridAdapter extends BaseAdapter {

    protected AbstractContactProfile mFragment;

    protected CapabilitiesController mCapabilitiesController;

    protected LayoutInflater mInflater;

    /**
     * Width of each action view.
     */
    protected int mActionWidth = ViewGroup.LayoutParams.WRAP_CONTENT;

    /**
     * Replaced as a whole by setActions and never changed in place, so getCount and getItem always
     * read one complete list.
     */
    private List<ContactProfileAction> mActions = new ArrayList<>();

    /**
     * Default constructor.
     *
     * @param fragment               {@link AbstractContactProfile} reference that manages the list.
     * @param capabilitiesController controller providing the contact capabilities.
     */
    public ContactProfileGridAdapter(AbstractContactProfile fragment, CapabilitiesController capabilitiesController) {
        mFragment = fragment;
        mCapabilitiesController = capabilitiesController;
        // The fragment's activity is the context used to inflate rows, so the fragment is expected
        // to be attached when the adapter is built.
        mInflater = LayoutInflater.from(fragment.getActivity());
        // Built here so that getCount has a list before the grid first asks for rows.
        setActions();
    }

    /**
     * Rebuilds the actions from the current contact and capabilities.
     */
    protected void setActions() {
        List<ContactProfileAction> actions = new ArrayList<>();
        Contact contact = mFragment.mContact;
        // With no contact, or a contact without numbers, the list stays empty and the grid shows
        // no actions.
        if (contact != null && contact.getNumbersCount() > 0) {
            // The order of these checks fixes the grid order: chat, voice call, video call, file
            // transfer.
            if (SelfCapabilities.isChatAvailable()) {
                actions.add(makeAction(CapabilityService.IM, contact));
            }
            if (SelfCapabilities.isVOIPAvailable()) {
                actions.add(makeAction(CapabilityService.IP_VOICE_CALL, contact));
            }
            if (SelfCapabilities.isVideoOIPAvailable()) {
                actions.add(makeAction(CapabilityService.IP_VIDEO_CALL, contact));
            }
            if (SelfCapabilities.isFileTransferAvailable()) {
                actions.add(makeAction(CapabilityService.FILE_TRANSFER, contact));
            }
        }
        mActions = actions;
    }

    /**
     * Collects the contact's numbers whose URI is among the controller's peers for the service,
     * and marks the action available when at least one matches. For example, if a contact has
     * numbers A and B and only B's URI is in the peer list, the points are [B] and the state is
     * AVAILABLE.
     */
    private ContactProfileAction makeAction(CapabilityService service, Contact contact) {
        // A null controller leaves peers null, so no number matches and the action is UNAVAILABLE.
        List<URI> peers = mCapabilitiesController == null ? null : mCapabilitiesController.getPeersWithService(service);
        List<IContactPoint> points = new ArrayList<>();
        for (PhoneNumber number : contact.getNumbers()) {
            if (peers != null && peers.contains(number.getUri())) {
                points.add(number);
            }
        }
        CapabilitiesValues.CapabilityState state = points.isEmpty()
                ? CapabilitiesValues.CapabilityState.UNAVAILABLE : CapabilitiesValues.CapabilityState.AVAILABLE;
        int iconAttr = service.getSelectorAttr();
        // -1 marks "no icon": an attribute of 0, or one that resolves to 0 on the next line, both
        // become -1, and getView then leaves the icon background as it is.
        int icon = iconAttr != 0 ? BaseActivity.getAttributeId(iconAttr) : -1;
        return new ContactProfileAction(service, service.getSummaryText(true), icon == 0 ? -1 : icon, state, points, 0);
    }

    /**
     * Rebuilds the actions and redraws them.
     */
    public void updateActions() {
        setActions();
        // The list is rebuilt before the notify, so the grid redraws from the new actions.
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mActions.size();
    }

    @Override
    public ContactProfileAction getItem(int position) {
        return position >= 0 && position < mActions.size() ? mActions.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ActionViewHolder viewHolder;
        // A new row is inflated only when there is no view to recycle; its holder is stored under
        // view_holder_tag, and recycled rows read it back from that tag.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.quick_contact_profile_grid_item, parent, false);
            viewHolder = new ActionViewHolder();
            viewHolder.container = convertView.findViewById(R.id.action_container);
            viewHolder.ivIcon = (ImageView) convertView.findViewById(R.id.action_icon);
            viewHolder.tvName = (TextView) convertView.findViewById(R.id.action_name);
            viewHolder.tvNotification = (TextView) convertView.findViewById(R.id.action_notification);
            convertView.setTag(R.id.view_holder_tag, viewHolder);
        } else {
            viewHolder = (ActionViewHolder) convertView.getTag(R.id.view_holder_tag);
        }

        ContactProfileAction action = getItem(position);
        if (action.getIconResId() != -1) {
            viewHolder.ivIcon.setBackgroundResource(action.getIconResId());
        }
        viewHolder.tvName.setText(action.getDescription());

        // The container, icon and name all get the same enabled flag, so an unavailable action
        // looks disabled as a whole.
        boolean isEnabled = action.getActionState().isAvailable();
        viewHolder.container.setEnabled(isEnabled);
        viewHolder.ivIcon.setEnabled(isEnabled);
        viewHolder.tvName.setEnabled(isEnabled);
        // The unread counter is hidden on every row.
        viewHolder.tvNotification.setVisibility(View.GONE);
        return convertView;
    }
}
