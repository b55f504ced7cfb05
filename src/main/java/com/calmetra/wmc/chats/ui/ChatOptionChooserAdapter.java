package com.calmetra.wmc.chats.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.calmetra.wmc.dialogs.ICustomDialogAction;

import it.fastweb.tryllo.R;

import java.util.List;

/**
 * This class was created to hold data for each entry on option list view.
 */
public class ChatOptionChooserAdapter extends BaseAdapter {

    private LayoutInflater mInflater;

    private List<ChatOptionChooserItem> mOptionsPoint;

    public ChatOptionChooserAdapter(Context context, List<ChatOptionChooserItem> options) {
        mInflater = LayoutInflater.from(context);
        mOptionsPoint = options;
    }

    /**
     * Return the number of items inside array list
     *
     * @return Returns the number of contacts showed in view
     */
    @Override
    public int getCount() {
        return mOptionsPoint.size();
    }

    /**
     * Get item by position
     *
     * @param position Position in list
     * @return Returns all contact information or null if error
     */
    @Override
    public ChatOptionChooserItem getItem(int position) {
        // Returns null for a position past the end of the list.
        return mOptionsPoint.size() > position ? mOptionsPoint.get(position) : null;
    }

    /**
     * Get item id
     *
     * @return Returns item id
     */
    @Override
    public long getItemId(int position) {
        // The id is the position, so ids are not stable if the options list changes.
        return position;
    }

    /**
     * Set view to contact information
     *
     * @param position    Position in list
     * @param convertView The view
     * @param parent      The parent
     * @return Returns the view
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // Get item
        ChatOptionChooserItem item = getItem(position);

        // Holder
        final ViewHolder viewHolder;

        // Check if convertView is null for reusing the old view to prevent performance issues
        if (convertView == null) {
            // Get mInflater
            convertView = mInflater.inflate(R.layout.chat_option_chooser_row,
                    parent, false);

            // Add all references to holder
            viewHolder = new ViewHolder();

            // The holder keeps the title view, so recycled rows skip findViewById.
            viewHolder.title = (TextView) convertView
                    .findViewById(R.id.option_title);

            // Store holder on convertView
            convertView.setTag(viewHolder);
        } else {
            // A recycled view must come from this adapter and carry a ViewHolder tag.
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // item must not be null, so position has to be within the options list.
        viewHolder.title.setText(item.title);

        return convertView;
    }

    /**
     * The adapter shows only title. action is kept for whoever handles the selection.
     */
    public static class ChatOptionChooserItem {
        public String title;
        public ICustomDialogAction action;

        public ChatOptionChooserItem(String pTitle, ICustomDialogAction pAction) {
            this.title = pTitle;
            this.action = pAction;
        }
    }

    // Holder for speed performance
    static class ViewHolder {
        TextView title;
    }
}
