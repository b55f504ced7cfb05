/*
 * Shows a list-style submenu dialog, which can have one extra button, placed against a screen edge
 * according to DialogParams. The constructor chooses the adapter: either the one given in the
 * params, or a CustomDialogMenuAdapter filled from the params' items. onCreateView picks one of
 * two layouts depending on whether buttons exist. It positions the window twice, first with a
 * fixed preset and then with setDialogPosition's explicit offsets, and wires up list clicks. When
 * the adapter is a CustomDialogMenuAdapter, it gets its context in onActivityCreated, is cleared
 * in onDestroy and is refilled by update.
 */
package com.calmetra.wmc.dialogs;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.dortatra.wcl.ReportManagerAPI;
import com.calmetra.wmc.TabNavActivity;
import com.calmetra.wmc.utils.DeviceUtils;
import com.calmetra.wmc.utils.Utils;

import it.fastweb.tryllo.R;

import java.util.List;

public class CustomSubMenuDialog extends CustomDialogFragment implements AdapterView.OnItemClickListener
{
	/**
	 * Either the caller's adapter from DialogParams or a CustomDialogMenuAdapter built here; only
	 * the latter is touched by the lifecycle methods and update.
	 */
	private BaseAdapter mAdapter;

	public CustomSubMenuDialog()
	{
		TAG = "CustomSubMenuDialog";
	}

	public CustomSubMenuDialog(DialogParams params)
	{
		super(params);

		TAG = "CustomSubMenuDialog";

		// A caller-supplied adapter wins; the params' items, choice mode and text style are then
		// ignored.
		if(mDialogParams.getAdapter() != null)
		{
			mAdapter = mDialogParams.getAdapter();
		}
		else
		{
			CustomDialogMenuAdapter adapter = new CustomDialogMenuAdapter(mDialogParams.getChoiceMode());
			adapter.setTextStyle(mDialogParams.getMaxLines(), mDialogParams.getEllipsize());

			// With null or empty items the built adapter stays empty and the list shows no rows.
			if(mDialogParams.getItems() != null && !mDialogParams.getItems().isEmpty())
			{
				for(CustomDialogMenuItem item : mDialogParams.getItems())
				{
					adapter.addOption(item);
				}
			}

			mAdapter = adapter;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		boolean hasButton = false;
		final View dialogView;
		// Any non-empty button list switches to the layout with a button row, but only the first
		// button is used below.
		if(mDialogParams.getButtons() != null && !mDialogParams.getButtons().isEmpty())
		{
			dialogView = inflater.inflate(R.layout.custom_dialog_submenu_button, container);
			hasButton = true;
		}
		else
		{
			dialogView = inflater.inflate(R.layout.custom_dialog_submenu, container);
		}

		// Touching outside dismisses the dialog unless it is persistent.
		getDialog().setCanceledOnTouchOutside(!mDialogParams.isPersistent());
		getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
		getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		getDialog().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);

		// Position the dialog
		WindowManager.LayoutParams wParams = getDialog().getWindow().getAttributes();
		// Checks run in this order, so top-left wins over plain top or plain left, and
		// bottom-right is the fallback when no flag is set.
		if(mDialogParams.isOnTop() && mDialogParams.isOnLeft())
		{
			wParams.gravity = Gravity.TOP | Gravity.LEFT;
			wParams.y = getResources().getDimensionPixelOffset(R.dimen.general_dialog_offset_margin);
			wParams.x = getResources().getDimensionPixelOffset(R.dimen.general_dialog_offset_submenu);
		}
		else if(mDialogParams.isOnTop())
		{
			wParams.gravity = Gravity.TOP | Gravity.RIGHT;
			int marginOffset = getResources().getDimensionPixelOffset(R.dimen.general_dialog_offset_margin);
			// On phones with the tab bar visible, the top-right dialog is pushed down by the tab
			// bar height so it does not cover it.
			wParams.y = marginOffset
					+ ((TabNavActivity.isVisible() && !DeviceUtils.isTablet()) ?
							TabNavActivity.getTabNavigationHeight() : 0);
		}
		else if(mDialogParams.isOnLeft())
		{
			wParams.gravity = Gravity.BOTTOM | Gravity.LEFT;
			wParams.y = getResources().getDimensionPixelOffset(R.dimen.general_dialog_offset_margin);
			wParams.x = getResources().getDimensionPixelOffset(R.dimen.general_dialog_offset_submenu);
		}
		else if(mDialogParams.isOnMiddle())
		{
			wParams.gravity = Gravity.BOTTOM | Gravity.CENTER;
		}
		else
		{
			wParams.gravity = Gravity.BOTTOM | Gravity.RIGHT;
			wParams.y = getResources().getDimensionPixelOffset(R.dimen.general_dialog_offset_margin);
		}

		// No alignment needed if button is visible
		if(hasButton)
		{
			// With a button, the preset x and y are replaced by 0 and the margin;
			// setDialogPosition can still override them afterwards.
			wParams.x = 0;
			wParams.y = getResources().getDimensionPixelSize(R.dimen.general_dialog_offset_margin);
		}

		getDialog().getWindow().setAttributes(wParams);

		ListView lvOptions = (ListView) dialogView.findViewById(R.id.lv_custom_dialog_options);
		lvOptions.setVisibility(View.VISIBLE);
		lvOptions.setAdapter(mAdapter);
		// A listener from the params replaces this class's onItemClick, so item actions are then
		// not run automatically and the dialog is not dismissed here.
		lvOptions.setOnItemClickListener(mDialogParams.getItemClickListener() != null ? mDialogParams.getItemClickListener() : this);

		LinearLayout button = (LinearLayout) dialogView.findViewById(R.id.ll_custom_dialog_button);
		if(hasButton)
		{
			TextView text = (TextView) dialogView.findViewById(R.id.tv_custom_dialog_button_text);
			ImageView icon = (ImageView) dialogView.findViewById(R.id.iv_custom_dialog_button_icon);

			final CustomDialogMenuButton dialogButton = mDialogParams.getButtons().get(0);
			text.setText(dialogButton.getText().toUpperCase());
			icon.setBackgroundResource(dialogButton.getResourceId());

			// Without an action the button row is shown but does nothing on click; with one,
			// dismissal is left to the action.
			if(dialogButton.getAction() != null)
			{
				button.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						dialogButton.getAction().onSelection(CustomSubMenuDialog.this);
					}
				});
			}
		}

		// Runs after the preset above, so explicit offsets and side flags from the params take
		// precedence.
		setDialogPosition();

		// Set dialog background drawable
		setDialogBackground(dialogView);

		return dialogView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		// The context is set before super.onActivityCreated and only for the adapter type built
		// here.
		if(mAdapter instanceof CustomDialogMenuAdapter)
		{
			((CustomDialogMenuAdapter) mAdapter).setContext(getActivity());
		}

		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onDestroy()
	{
		if(mAdapter instanceof CustomDialogMenuAdapter)
		{
			((CustomDialogMenuAdapter) mAdapter).clear();
		}

		super.onDestroy();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		// Rows from a custom adapter that are not CustomDialogMenuItem give null, so the click is
		// ignored and the dialog stays open.
		CustomDialogMenuItem menuItem = mAdapter.getItem(position) instanceof CustomDialogMenuItem ? (CustomDialogMenuItem) mAdapter.getItem(position) : null;
		if(menuItem != null && menuItem.getAction() != null)
		{
			menuItem.getAction().onSelection(this);
			// The action runs before the dismiss, so it still sees the dialog attached.
			super.dismiss();
		}
	}

	/**
	 * Set the dialog's position based on the provided {@link DialogParams}
	 */
	private void setDialogPosition()
	{
		// Position the dialog
		WindowManager.LayoutParams wParams = getDialog().getWindow().getAttributes();
		// Gravity is reassigned, not combined, so the edge chosen in onCreateView is replaced when
		// a side flag is set; with neither flag the earlier gravity is kept and TOP or BOTTOM is
		// ORed into it.
		if(mDialogParams.isOnRight())
		{
			wParams.gravity = Gravity.RIGHT;
			// A value of -1 means the offset is not set; the x position, when set, overrides the
			// offset.
			if(mDialogParams.getOffsetRight() != -1)
			{
				wParams.x = mDialogParams.getOffsetRight();
			}
			if(mDialogParams.getDialogXPosition() != -1)
			{
				wParams.x = mDialogParams.getDialogXPosition();
			}
		}
		else if(mDialogParams.isOnLeft())
		{
			wParams.gravity = Gravity.LEFT;
			if(mDialogParams.getOffsetLeft() != -1)
			{
				wParams.x = mDialogParams.getOffsetLeft();
			}
			if(mDialogParams.getDialogXPosition() != -1)
			{
				// On the left the x position marks the dialog's right edge, so the width is
				// subtracted: if convertDpToPixel returns 400 for the width, an x position of 500
				// gives x = 100.
				wParams.x = (mDialogParams.getDialogXPosition() - (int)Utils.convertDpToPixel(mDialogParams.getDialogWidth()));
			}
		}

		if(mDialogParams.isOnTop())
		{
			wParams.gravity |= Gravity.TOP;
			if(mDialogParams.getOffsetTop() != -1)
			{
				wParams.y = mDialogParams.getOffsetTop();
			}
		}
		else if(mDialogParams.isOnBottom())
		{
			wParams.gravity |= Gravity.BOTTOM;
			if(mDialogParams.getOffsetBottom() != -1)
			{
				wParams.y = mDialogParams.getOffsetBottom();
			}
		}

		getDialog().getWindow().setAttributes(wParams);
	}

	@Override
	public void update(DialogParams newParams)
	{
		super.update(newParams);

		// super.update has already run at this point; only the list refresh is skipped for a
		// dialog that is not attached.
		if((!isAdded() || isDetached()))
		{
			ReportManagerAPI.warn(TAG, "invalid dialog state");
			return;
		}

		// The list is only refreshed when the new item count matches the current one; updates with
		// a different count are ignored.
		if(newParams != null && newParams.getItems() != null && mAdapter instanceof CustomDialogMenuAdapter
				&& newParams.getItems().size() == mAdapter.getCount())
		{
			List<CustomDialogMenuItem> itemList = newParams.getItems();
			new CustomDialogMenuAdapter(mDialogParams.getChoiceMode());

			((CustomDialogMenuAdapter) mAdapter).clear();
			for(CustomDialogMenuItem item : itemList)
			{
				((CustomDialogMenuAdapter) mAdapter).addOption(item);
			}

			((CustomDialogMenuAdapter) mAdapter).setContext(getActivity());
			mAdapter.notifyDataSetChanged();

			ReportManagerAPI.debug(TAG, "update dialog options");
		}
	}
}
