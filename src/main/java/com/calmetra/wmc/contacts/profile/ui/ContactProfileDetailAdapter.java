/*
 * Builds each row of the contact profile details list from a ContactProfileDetail. getView
 * inflates one shared row layout, caches its child views in a ViewHolder stored as the row's tag,
 * and then fills it either as a ringtone row (label and ringtone name, no icons) or as a contact
 * point row with a call or email icon. Phone rows can also show an SMS icon, whose click goes to
 * the owning fragment's startAction. Because rows are recycled, the contact point branch
 * explicitly resets the enabled, clickable and visibility state that a previous item may have
 * left.
 */
package com.calmetra.wmc.contacts.profile.ui;

import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.calmetra.wmc.BaseActivity;
import com.calmetra.wmc.capabilities.CapabilityService;
import com.calmetra.wmc.capabilities.SelfCapabilities;
import com.calmetra.wmc.modules.ModuleManager;
import com.calmetra.wmc.utils.DeviceUtils;
import com.calmetra.wmc.utils.Utils;

import it.fastweb.tryllo.R;

import java.util.List;

public class ContactProfileDetailAdapter extends AbstractContactProfileDetailAdapter {

    /**
     * Receives the SMS icon clicks through startAction and also supplies the activity used for the
     * inflater.
     */
    private AbstractContactProfile mFragment;

    /**
     * Constructor
     *
     * @param fragment the contact profile fragment
     * @param contactDetails the contact details
     */
    public ContactProfileDetailAdapter(AbstractContactProfile fragment,
                                       List<ContactProfileDetail> contactDetails) {
        super(fragment.getActivity(), contactDetails);
        mFragment = fragment;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // Position indexes straight into the list given to the constructor or to the last
        // updateActions call.
        ContactProfileDetail detail = mContactDetails.get(position);

        // Views are looked up only when a row is first inflated, and setTag keeps the holder so
        // recycled rows skip findViewById.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.contact_profile_details_row, parent, false);
            holder = new ViewHolder();

            holder.header = (TextView) convertView.findViewById(R.id.content_header_tv);
            holder.field = (TextView) convertView.findViewById(R.id.content_field_tv);
            holder.data = (TextView) convertView.findViewById(R.id.content_data_tv);
            holder.icon1 = (ImageView) convertView.findViewById(R.id.content_icon_main_iv);
            holder.icon2 = (ImageView) convertView.findViewById(R.id.content_icon_second_iv);
            holder.icon2Container = convertView.findViewById(R.id.content_icon_second_fl);
            holder.iconSeparator = convertView.findViewById(R.id.content_icon_separator_view);

            // findViewById returns null when the layout has no header view, so the header is
            // hidden only when it exists.
            if (holder.header != null) {
                holder.header.setVisibility(View.GONE);
            }

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Ringtone rows skip the contact point logic because newRingtone stores a null contact
        // point.
        if (detail.getType() == ContactProfileDetail.DetailType.RINGTONE) {
            convertView = getRingtoneView(convertView, holder, detail);
        } else {
            // they should not be able to do a call when the service is inactive, so disables the
            // onclicklisteners
            if (detail.isPhoneNumber() && !SelfCapabilities.isCSCallAvailable()) {
                // With circuit-switched calling unavailable, the row and each of its children lose
                // their listener and are disabled, so tapping a number does nothing.
                convertView.setOnClickListener(null);
                convertView.setEnabled(false);

                holder.field.setOnClickListener(null);
                holder.field.setEnabled(false);

                holder.data.setOnClickListener(null);
                holder.data.setEnabled(false);

                holder.icon1.setOnClickListener(null);
                holder.icon1.setEnabled(false);
            } else {
                // setOnClickListener(null) above also made the views clickable, which would keep
                // the row's click from reaching the list.
                convertView.setEnabled(true);
                convertView.setClickable(false);
                holder.field.setEnabled(true);
                holder.field.setClickable(false);
                holder.data.setEnabled(true);
                holder.data.setClickable(false);
                holder.icon1.setEnabled(true);
                holder.icon1.setClickable(false);
            }

            // A missing contact point shows as empty text, and that same string is what the SMS
            // action receives.
            String contactPoint = detail.getContactPoint() == null ? "" : detail.getContactPoint()
                    .getValue();
            // Only data rows get sentence capitalisation of the label; getRingtoneView shows its
            // label unchanged.
            holder.field.setText(Utils.capitalize(detail.getLabel(), InputType.TYPE_TEXT_FLAG_CAP_SENTENCES));
            holder.data.setText(contactPoint);

            holder.field.setVisibility(View.VISIBLE);
            holder.data.setVisibility(View.VISIBLE);
            // Email rows use the main icon for email and hide the separator and second icon, since
            // SMS does not apply to them.
            if (detail.isEmail()) {
                holder.icon1.setImageResource(BaseActivity.getAttributeId(R.attr.iconContactProfileNativeEmail));
                holder.iconSeparator.setVisibility(View.GONE);
                holder.icon2Container.setVisibility(View.GONE);
            } else {
                holder.icon1.setVisibility(View.VISIBLE);
                holder.icon1.setImageResource(BaseActivity.getAttributeId(R.attr.iconContactProfileNativeCall));

                if (hasSmsAction()) {
                    holder.iconSeparator.setVisibility(View.VISIBLE);

                    holder.icon2.setImageResource(BaseActivity.getAttributeId(R.attr.iconContactProfileNativeSMS));
                    holder.icon2.setVisibility(View.VISIBLE);
                    // The listener is rebuilt on every bind with the current row's contact point,
                    // so a recycled row never sends SMS to the previous item's number.
                    holder.icon2Container.setOnClickListener(
                            getOnClickAction(CapabilityService.SMS, contactPoint));
                    holder.icon2Container.setVisibility(View.VISIBLE);
                } else {
                    holder.iconSeparator.setVisibility(View.GONE);
                    holder.icon2.setVisibility(View.GONE);
                    holder.icon2Container.setVisibility(View.GONE);
                }
            }
        }

        return convertView;
    }

    /**
     * Sets only text and visibility; the enabled and clickable state of the row is left as it was.
     */
    private View getRingtoneView(View convertView, ViewHolder holder,
                                 ContactProfileDetail detail) {
        holder.field.setText(detail.getLabel());
        holder.data.setText(detail.getRingtoneDetail().getRingtoneName());

        holder.field.setVisibility(View.VISIBLE);
        holder.data.setVisibility(View.VISIBLE);
        holder.icon1.setVisibility(View.GONE);
        holder.icon2.setVisibility(View.GONE);
        holder.icon2Container.setVisibility(View.GONE);
        holder.iconSeparator.setVisibility(View.GONE);

        return convertView;
    }

    /**
     * The returned listener captures the service and contact point and forwards both to the
     * fragment when clicked.
     */
    private View.OnClickListener getOnClickAction(final CapabilityService service,
                                                  final String contactPoint) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mFragment.startAction(service, contactPoint);
            }
        };
    }

    /**
     * Checked on every bind; the module flag is queried only when device telephony is available,
     * because && short-circuits.
     */
    private boolean hasSmsAction() {
        return DeviceUtils.isTelephonyAvailable() && ModuleManager.getInstance()
                .isBoolArgumentEnabled("ContactProfile", "sms_details_enabled");

    }

    /**
     * Holds the views found once per inflated row, so rebinding a recycled row needs no further
     * lookups.
     */
    private static class ViewHolder {
        /** The Header text view */
        TextView header;
        /** The text view of the item type */
        TextView field;
        /** The main data value text view */
        TextView data;
        /** The main icon on the right */
        ImageView icon1;
        /** The second icon on the right */
        ImageView icon2;
        /** The second icon container */
        View icon2Container;
        /** The action separator on the right */
        View iconSeparator;
    }

}
