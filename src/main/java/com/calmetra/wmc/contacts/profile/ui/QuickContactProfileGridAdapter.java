package com.calmetra.wmc.contacts.profile.ui;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.calmetra.wmc.capabilities.CapabilitiesController;
import com.calmetra.wmc.components.HorizontalListView;
import com.calmetra.wmc.contacts.profile.entities.ContactProfileAction;

import it.fastweb.tryllo.R;

/**
 * Class with the custom contact profile grid adapter used by {@link QuickContactProfileDialog}
 * as for the action grid display
 */
public class QuickContactProfileGridAdapter extends ContactProfileGridAdapter {

    /**
     * Default constructor.
     *
     * @param fragment {@link AbstractContactProfile} reference that manages the list.
     * @param capabilitiesController controller providing the contact capabilities.
     */
    public QuickContactProfileGridAdapter(AbstractContactProfile fragment,
                                          CapabilitiesController capabilitiesController) {
        super(fragment, capabilitiesController);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ActionViewHolder viewHolder;
        if (convertView == null) {
            // The width is applied only when a row is inflated. A recycled row keeps the width it
            // was created with.
            convertView = mInflater.inflate(R.layout.quick_contact_profile_grid_item, parent, false);
            viewHolder = new ActionViewHolder();
            viewHolder.container = convertView.findViewById(R.id.action_container);
            viewHolder.ivIcon = (ImageView) convertView.findViewById(R.id.action_icon);
            viewHolder.tvName = (TextView) convertView.findViewById(R.id.action_name);
            viewHolder.tvNotification = (TextView) convertView.findViewById(R.id.action_notification);
            // Set width to respective action width
            ViewGroup.LayoutParams params = convertView.getLayoutParams();
            params.width = mActionWidth;
            convertView.setLayoutParams(params);
            convertView.setTag(R.id.view_holder_tag, viewHolder);
        } else {
            viewHolder = (ActionViewHolder) convertView.getTag(R.id.view_holder_tag);
        }

        // Get action for this position
        ContactProfileAction action = getItem(position);

        // -1 marks an action without an icon, so setting the background is skipped.
        if (action.getIconResId() != -1) {
            viewHolder.ivIcon.setBackgroundResource(action.getIconResId());
        }

        viewHolder.tvName.setText(action.getDescription());

        boolean isEnabled = action.getActionState().isAvailable();
        viewHolder.container.setEnabled(isEnabled);
        viewHolder.ivIcon.setEnabled(isEnabled);
        viewHolder.tvName.setEnabled(isEnabled);

        long notificationCounter = action.getUnreadCounter();
        // The badge appears only for a positive count. Zero or negative hides it.
        if (notificationCounter > 0) {
            viewHolder.tvNotification.setVisibility(View.VISIBLE);
            viewHolder.tvNotification.setText(String.valueOf(notificationCounter));
        } else {
            viewHolder.tvNotification.setVisibility(View.GONE);
        }

        return convertView;
    }

    /**
     * Updates actions to fit the available space.
     */
    public void updateActions(int viewWidth) {
        // Actions are rebuilt first, so getCount in setActionWidth sees the new set.
        setActions();
        setActionWidth(viewWidth);
        notifyDataSetChanged();
    }

    /**
     * Calculates the width of each action so that up to four actions fit the available space.
     * @param viewWidth full width of the current list.
     */
    private void setActionWidth(int viewWidth) {
        // A zero width or a detached fragment leaves mActionWidth unchanged.
        if (mFragment.getActivity() != null && viewWidth > 0) {

            HorizontalListView hlv =
                    (HorizontalListView) mFragment.getActivity().findViewById(R.id.contact_actions_lv);

            int divider = 0;
            // If the list is not found, no divider is subtracted.
            if (hlv != null) {
                divider = hlv.getDividerWidth();
            }
            // At most four items share the width and the rest scroll. Example: width 1000, 6
            // actions, divider 8 gives 1000/4 - 8 = 242. With 3 actions it gives 333 - 8 = 325,
            // using integer division.
            int actionsPerScreen = Math.min(4, getCount());
            // Guards against dividing by zero when there are no actions.
            if (actionsPerScreen == 0) {
                mActionWidth = 0;
            } else {
                mActionWidth = viewWidth / actionsPerScreen - divider;
            }
        }
    }
}
