/*
 * Flattens a list of phone numbers into list rows. Each number that has a URI becomes one header
 * row followed by one row per blockable service. The blocked state of each row is read from the
 * blacklist manager every time the row is drawn. Service rows hold no reference to their number,
 * so getNumber recovers it by scanning upward to the nearest number row, and the fragment uses the
 * same method for clicks. Rows are built once in the constructor, so only redraws after
 * notifyDataSetChanged show new lock states.
 */
package com.calmetra.wmc.blacklist.ui;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dortatra.wcl.URI;
import com.calmetra.wmc.BaseActivity;
import com.calmetra.wmc.blacklist.BlackListManager;
import com.calmetra.wmc.capabilities.CapabilitiesManager;
import com.calmetra.wmc.capabilities.CapabilityService;
import com.calmetra.wmc.contacts.entities.PhoneNumber;

import it.fastweb.tryllo.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter listing each phone number followed by its blockable services.
 */
public class BlockedServicesAdapter extends BaseAdapter {

    /**
     * Flat list of rows in display order; the index here is both the adapter position and the item
     * id.
     */
    private List<RowData> mRows = new ArrayList<>();
    private LayoutInflater mInflater;

    public BlockedServicesAdapter(Activity activity, List<PhoneNumber> numbers) {
        setData(numbers);
        mInflater = LayoutInflater.from(activity);
    }

    /**
     * A number whose getUri() is null gets no rows at all. Example: two numbers with URIs and
     * three blockable services give eight rows: 0 is number A, 1 to 3 are A's services, 4 is
     * number B, and 5 to 7 are B's services.
     */
    private void setData(List<PhoneNumber> numbers) {
        if (numbers.isEmpty()) {
            return;
        }

        for (PhoneNumber number : numbers) {

            URI peer = number.getUri();
            if (peer != null) {

                mRows.add(new RowData(RowData.RowType.NUMBER, number));

                // The whole blockable-service list is added under each number, in the order the
                // manager returns it.
                for (CapabilityService capabilityService : BlackListManager.getInstance().getBlockableServices()) {
                    mRows.add(new RowData(RowData.RowType.SERVICE, capabilityService));
                }

                // Capabilities are requested once for each number that received rows.
                CapabilitiesManager.getInstance().fetchCapabilities(peer);
            }

        }

    }

    @Override
    public int getCount() {
        return mRows.size();
    }

    @Override
    public RowData getItem(int pos) {
        return mRows.get(pos);
    }

    @Override
    public int getViewTypeCount() {
        return RowData.RowType.values().length;
    }

    @Override
    public long getItemId(int pos) {
        return pos;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        final RowData data = getItem(position);
        Object tag = null;
        // getItemViewType is not overridden, so the list can hand over a recycled view of the
        // other layout. Each branch compares the row_type tag before reusing the view and inflates
        // its own layout otherwise.
        switch (data.type) {
            case NUMBER:
                final NumberViewHolder numberViewHolder;
                boolean isNumberBlocked;
                // Check to see if the view received can be reused
                if (convertView != null && convertView.getTag(R.id.row_type) == data.type) {
                    tag = convertView.getTag(R.id.tag);
                    numberViewHolder = (NumberViewHolder) tag;
                } else {
                    // Inflate a new view layout
                    convertView = mInflater.inflate(R.layout.blacklist_blocked_services_row_number, parent, false);
                    // Save a reference to this row
                    numberViewHolder = new NumberViewHolder();
                    numberViewHolder.tvLabel = (TextView) convertView.findViewById(
                            R.id.tv_number_label);
                    numberViewHolder.tvNumber = (TextView) convertView.findViewById(
                            R.id.tv_number_number);
                    numberViewHolder.vLockAll = convertView.findViewById(
                            R.id.v_number_lock_all);
                    convertView.setTag(R.id.tag, numberViewHolder);
                }
                // NUMBER rows always hold a PhoneNumber as data, as built in setData.
                final PhoneNumber number = (PhoneNumber) data.data;

                // Set number label
                numberViewHolder.tvLabel.setText(number.getLabel().toUpperCase());

                // Set number value
                numberViewHolder.tvNumber.setText(number.getValue());

                // Set view as selected if the number is blocked
                URI numberUri = number.getUri();
                // A number row shows the whole-number block state, looked up by the number's
                // getUri(), as the selected state of the lock-all view.
                isNumberBlocked = BlackListManager.getInstance().isBlocked(numberUri);
                numberViewHolder.vLockAll.setSelected(isNumberBlocked);
                break;
            case SERVICE:

                final ServiceViewHolder serviceViewHolder;
                if (convertView != null && convertView.getTag(R.id.row_type) == data.type) {
                    tag = convertView.getTag(R.id.tag);
                    serviceViewHolder = (ServiceViewHolder) tag;
                } else {
                    // Inflate a new view layout
                    convertView = mInflater.inflate(R.layout.blacklist_blocked_services_row_service, parent, false);
                    // Save a reference to this row
                    serviceViewHolder = new ServiceViewHolder();
                    serviceViewHolder.ivIcon = (ImageView) convertView.findViewById(
                            R.id.iv_service_icon);
                    serviceViewHolder.tvName = (TextView) convertView.findViewById(
                            R.id.tv_service_name);
                    serviceViewHolder.ivStatus = (ImageView) convertView.findViewById(
                            R.id.iv_service_status);
                    convertView.setTag(R.id.tag, serviceViewHolder);
                }

                final CapabilityService capabilityService = (CapabilityService) data.data;

                // The blocked check for a service uses a URI built from the raw number value found
                // above this row, not from getUri(); the fragment's click handler builds it the
                // same way.
                PhoneNumber serviceNumber = getNumber(position);
                URI serviceUri = new URI(serviceNumber.getValue());
                boolean isServiceBlocked = serviceUri != null && BlackListManager.getInstance().isBlocked(serviceUri, capabilityService);

                int attrId = BaseActivity.getAttributeId(capabilityService.getIconAttr(true));
                serviceViewHolder.ivIcon.setImageResource(attrId);

                String serviceSummary = capabilityService.getSummaryText(true);
                serviceViewHolder.tvName.setText(serviceSummary);
                serviceViewHolder.ivStatus.setSelected(isServiceBlocked);
                break;
            default:
                break;
        }
        // This is set after either branch so the next getView call can tell which layout this view
        // holds before reusing it.
        convertView.setTag(R.id.row_type, data.type);

        return convertView;
    }

    private static class NumberViewHolder {
        public TextView tvLabel;
        public TextView tvNumber;
        public View vLockAll;
    }

    private static class ServiceViewHolder {
        public ImageView ivIcon;
        public TextView tvName;
        public ImageView ivStatus;
    }

    /**
     * type decides how data is cast: PhoneNumber for NUMBER and CapabilityService for SERVICE.
     */
    public static class RowData {
        public RowType type;
        public Object data;

        public RowData(RowType type, Object data) {
            this.type = type;
            this.data = data;
        }

        public enum RowType {
            NUMBER,
            SERVICE
        }
    }

    /**
     * Returns the number row at or above the given position.
     */
    public PhoneNumber getNumber(int position) {
        // The scan walks backward from position to index 0. With the eight-row example, position 6
        // checks 6 and 5, both services, then 4, which is number B, so it returns B. It returns
        // null only if no number row is at or above position, and rows from setData always begin
        // with a number row.
        int i = position;
        do {
            RowData rowData = getItem(i);
            if (rowData.type == RowData.RowType.NUMBER) {
                return (PhoneNumber) rowData.data;
            }
        } while (--i >= 0);

        return null;
    }
}
