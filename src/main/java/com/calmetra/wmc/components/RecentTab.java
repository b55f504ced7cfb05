/*
 * A home screen tab view that opens the Recent fragment and keeps an unread badge in step with
 * history events. initView needs the tab's children already inflated, and it fills in the title,
 * the icon and the badge. subscribe and unsubscribe attach the tab to HistoryAPI's unread count
 * events and detach it. Each event is moved to the UI thread, where it only triggers a fresh count
 * taken through the chat history filter, so the badge never uses the count the event carries.
 */
package com.calmetra.wmc.components;

import android.content.Context;
import android.support.v4.app.FragmentActivity;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calmetra.wmc.BaseActivity;
import com.calmetra.wmc.ITab;
import com.calmetra.wmc.chats.ChatManager;
import com.calmetra.wmc.utils.DeviceUtils;
import com.dortatra.wcl.HistoryAPI;
import com.dortatra.wcl.HistoryDefinitions;

import it.fastweb.tryllo.R;

/**
 * The Recent tab of the home screen: opens the module "Recent" and shows how many of the
 * entries Recent lists are unread.
 */
public class RecentTab extends RelativeLayout implements ITab, HistoryAPI.EventUnreadCountCallback {

    public RecentTab(Context context) {
        this(context, null, 0);
    }

    public RecentTab(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RecentTab(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void initView() {
        // On phones the tab takes weight 0.5 in a horizontal LinearLayout; on tablets its layout
        // params are left as they are.
        if (!DeviceUtils.isTablet()) {
            setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, 0.5f));
        }
        ((TextView) findViewById(R.id.tab_title)).setText(R.string.tab_recent);
        ((ImageView) findViewById(R.id.tab_icon)).setImageResource(BaseActivity.getAttributeId(R.attr.actionBarChatsIcon));
        updateUnreadCount();
    }

    @Override
    public void subscribe() {
        HistoryAPI.subscribeFilteredEventUnreadCount(this, HistoryDefinitions.UnreadCountType.ALL);
        // The count may have changed while unsubscribed.
        updateUnreadCount();
    }

    @Override
    public void unsubscribe() {
        HistoryAPI.unsubscribeFilteredEventUnreadCount(this);
    }

    @Override
    public void show() {
        // The view's context must be a FragmentActivity, or the cast fails.
        TabUtils.showFragment((FragmentActivity) getContext(), "Recent");
    }

    @Override
    public void onEventUnreadCount(HistoryDefinitions.UnreadCountType type, final long count) {
        // post runs the update on the view's UI thread, the only thread where the badge may be
        // changed.
        post(new Runnable() {
            @Override
            public void run() {
                updateUnreadCount();
            }
        });
    }

    /** Shows the unread count of what Recent lists in the tab's badge; no badge when nothing is unread. */
    private void updateUnreadCount() {
        long count = HistoryAPI.getEntryTypeUnreadCounter(HistoryDefinitions.UnreadCountType.ALL,
                ChatManager.getInstance().getHistoryFilter(false));
        TextView badge = (TextView) findViewById(R.id.tab_unread_count);
        // A layout without the badge view shows no count.
        if (badge == null) {
            return;
        }
        if (count > 0) {
            // Counts above 99 show as "99+": 150 shows "99+", 7 shows "7".
            badge.setText(count > 99 ? "99+" : String.valueOf(count));
            badge.setVisibility(View.VISIBLE);
        } else {
            badge.setVisibility(View.GONE);
        }
    }
}
