/*
 * Builds the Calls entry of the tab bar and keeps its badge showing how many call history entries
 * are unread. initView sets the title, the icon and the first count. subscribe registers for the
 * history's unread-count events and reads the count again, and unsubscribe stops those events.
 * Each event reads the call count once more and posts the badge change to the view. show opens the
 * Calls fragment.
 */
package com.calmetra.wmc.calls.ui;

import android.content.Context;
import android.support.v4.app.FragmentActivity;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calmetra.wmc.ITab;
import com.calmetra.wmc.components.TabUtils;
import com.calmetra.wmc.utils.DeviceUtils;
import com.dortatra.wcl.HistoryAPI;
import com.dortatra.wcl.HistoryDefinitions;

import it.fastweb.tryllo.R;

/**
 * Implements the Calls tab.
 */
public class CallsTab extends RelativeLayout implements ITab, HistoryAPI.EventUnreadCountCallback {

    /** The history's entry type of calls. */
    private static final long CALL_ENTRIES = 4L;

    public CallsTab(Context context) {
        this(context, null, 0);
    }

    public CallsTab(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CallsTab(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void initView() {
        // On phones the tab's width comes from a 0.5 layout weight in its LinearLayout parent. On
        // tablets the parameters from the layout file are kept.
        if (!DeviceUtils.isTablet()) {
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 0.5f);
            setLayoutParams(params);
        }

        TextView tabText = (TextView) findViewById(R.id.tab_title);
        tabText.setText(R.string.tab_calls);
        ImageView tabIcon = (ImageView) findViewById(R.id.tab_icon);
        tabIcon.setImageResource(R.drawable.calls_tab_icon);
        // Only entries of type CALL_ENTRIES are counted, so the badge is right before any event
        // arrives.
        updateMissedCount(HistoryAPI.getEntryTypeUnreadCounter(HistoryDefinitions.UnreadCountType.ALL, CALL_ENTRIES));
    }

    @Override
    public void subscribe() {
        HistoryAPI.subscribeFilteredEventUnreadCount(this, HistoryDefinitions.UnreadCountType.ALL);
        // The count may have changed while unsubscribed.
        updateMissedCount(HistoryAPI.getEntryTypeUnreadCounter(HistoryDefinitions.UnreadCountType.ALL, CALL_ENTRIES));
    }

    @Override
    public void unsubscribe() {
        HistoryAPI.unsubscribeFilteredEventUnreadCount(this);
    }

    @Override
    public void onEventUnreadCount(HistoryDefinitions.UnreadCountType type, long count) {
        // The count told is of every entry type: the calls' own is read again.
        final long missed = HistoryAPI.getEntryTypeUnreadCounter(HistoryDefinitions.UnreadCountType.ALL, CALL_ENTRIES);
        // The count is read where the event arrives, and only the badge change is posted to the
        // view's message queue, which runs it on the UI thread.
        post(new Runnable() {
            @Override
            public void run() {
                updateMissedCount(missed);
            }
        });
    }

    /** Shows the missed calls not yet seen in the tab's badge; no badge when there is none. */
    private void updateMissedCount(long count) {
        TextView badge = (TextView) findViewById(R.id.tab_unread_count);
        if (count > 0) {
            // For example, a count of 7 shows "7" and a count of 150 shows "99+", so the badge
            // text is never longer than three characters.
            badge.setText(count > 99 ? "99+" : String.valueOf(count));
            badge.setVisibility(View.VISIBLE);
        } else {
            badge.setVisibility(View.GONE);
        }
    }

    @Override
    public void show() {
        // The context must be a FragmentActivity; in any other context this cast throws
        // ClassCastException.
        TabUtils.showFragment((FragmentActivity) getContext(), "Calls");
    }
}
