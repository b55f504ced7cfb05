package com.calmetra.wmc.contacts.profile.ui;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Caches the child views of a recycled contact profile action.
 */
public class ActionViewHolder {
    /** The whole action */
    public View container;
    /** The action icon */
    public ImageView ivIcon;
    /** The action name */
    public TextView tvName;
    /** The unread counter */
    public TextView tvNotification;
}
