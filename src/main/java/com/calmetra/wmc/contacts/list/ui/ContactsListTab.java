/*
 * A tab view for contacts whose initView fills in its title and icon, and whose show asks TabUtils
 * to display the fragment known as "Contacts". Subscribing and unsubscribing do nothing here.
 */
package com.calmetra.wmc.contacts.list.ui;

import android.content.Context;
import android.support.v4.app.FragmentActivity;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calmetra.wmc.BaseActivity;
import com.calmetra.wmc.ITab;
import com.calmetra.wmc.components.TabUtils;
import com.calmetra.wmc.utils.DeviceUtils;

import it.fastweb.tryllo.R;

/**
 * 
 * Implements the Contacts tab.
 * 
 */
public class ContactsListTab extends RelativeLayout implements ITab {

	public ContactsListTab(Context context) {
		this(context, null, 0);
	}

	public ContactsListTab(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public ContactsListTab(Context context, AttributeSet attrs, int defStyle) {

		super(context, attrs, defStyle);
	}

	@Override
	public void initView() {

		// Only on phones does the tab get LinearLayout params with weight 0.5; on tablets its
		// existing layout params are kept.
		if (!DeviceUtils.isTablet()) {
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 0.5f);
			setLayoutParams(params);
		}

		// The child views tab_title and tab_icon must already exist in this layout when initView
		// runs, or these lookups return null and the calls after them throw.
		TextView tabText = (TextView) findViewById(R.id.tab_title);
		tabText.setText(R.string.tab_contacts);
		ImageView tabIcon = (ImageView) findViewById(R.id.tab_icon);
		tabIcon.setImageResource(BaseActivity.getAttributeId(R.attr.tabContacts));
	}

	@Override
	public void subscribe() {
	}

	@Override
	public void unsubscribe() {
	}

	@Override
	public void show() {

		// The cast needs this view's context to be a FragmentActivity; any other context throws
		// ClassCastException.
		TabUtils.showFragment((FragmentActivity) getContext(), "Contacts");
	}
}
