package com.calmetra.wmc.calls.ui;

import android.content.Context;
import android.support.v4.app.FragmentActivity;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calmetra.wmc.ITab;
import com.calmetra.wmc.components.TabUtils;
import com.calmetra.wmc.utils.DeviceUtils;

import it.fastweb.tryllo.R;

/**
 * Implements the Calls tab.
 */
public class CallsTab extends RelativeLayout implements ITab {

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
        if (!DeviceUtils.isTablet()) {
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 0.5f);
            setLayoutParams(params);
        }

        TextView tabText = (TextView) findViewById(R.id.tab_title);
        tabText.setText(R.string.tab_calls);
        ImageView tabIcon = (ImageView) findViewById(R.id.tab_icon);
        tabIcon.setImageResource(R.drawable.calls_tab_icon);
    }

    @Override
    public void subscribe() {
    }

    @Override
    public void unsubscribe() {
    }

    @Override
    public void show() {
        TabUtils.showFragment((FragmentActivity) getContext(), "Calls");
    }
}
