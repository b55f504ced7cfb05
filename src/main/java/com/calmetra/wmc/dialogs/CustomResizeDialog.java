/*
 * Shows a menu dialog that lists the items from the dialog params in a ListView. An optional title
 * and file preview thumbnail sit above key/value info rows, the external view is added as a
 * non-selectable footer, and the window can be anchored top-right. Clicking a row dismisses the
 * dialog and then runs that item's action with this dialog. The adapter gets a context in
 * onActivityCreated before the views load, and it is cleared in onDestroy.
 */
package com.calmetra.wmc.dialogs;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Pair;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.dortatra.wcl.ReportManagerAPI;
import com.calmetra.wmc.WmcApplication;
import com.calmetra.wmc.filetransfer.FileTransferManager;
import com.calmetra.wmc.themes.ThemesManager;
import com.calmetra.wmc.utils.BitmapUtils;

import it.fastweb.tryllo.R;

import java.io.File;

public class CustomResizeDialog extends CustomDialogFragment implements AdapterView.OnItemClickListener {

	// Dialog adapter to be used to populate the list view
	private CustomDialogMenuAdapter mAdapter;

	/**
	 * Class constructor
	 */
	public CustomResizeDialog() {
		TAG = "CustomResizeDialog";
		// The adapter is created even without params, so onActivityCreated and onDestroy never see
		// a null adapter.
		mAdapter = new CustomDialogMenuAdapter();
	}

	/**
	 * Class constructor with params
	 * 
	 * @param params
	 *            The dialog parameters
	 */
	public CustomResizeDialog(DialogParams params) {
		super(params);
		TAG = "CustomResizeDialog";

		if (mDialogParams.hasStyleFrame()) {
			setStyle(STYLE_NO_FRAME, ThemesManager.getInstance().getApplicationThemeId());
		}

		// Create the adapter and populate the options list
		mAdapter = new CustomDialogMenuAdapter();

		// Check if the options where added to the params
		if (mDialogParams.getItems() == null || mDialogParams.getItems().isEmpty()) {
			// With no items the adapter stays empty, but the title and info rows are still shown.
			return;
		}

		// Add each option to the adapter
		for (CustomDialogMenuItem item : mDialogParams.getItems()) {
			mAdapter.addOption(item);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Without params (re-created by the system), the bare layout is returned and onResume
		// dismisses the dialog.
		if (mDialogParams == null) {
			return inflater.inflate(R.layout.custom_dialog_resize, container, false);
		}
		ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "Dialog | type=" + mDialogParams.getViewType());

		View dialogView = inflater.inflate(R.layout.custom_dialog_resize, container, false);

		if (getDialog() != null) {

			// The dialog has no title bar and a transparent window, and the content behind is
			// dimmed at 0.5.
			getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
			getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(0));
			getDialog().getWindow().setDimAmount(0.5f);
			getDialog().setCanceledOnTouchOutside(!mDialogParams.isPersistent());

		} else {
			super.setShowsDialog(false);
		}

		// A persistent dialog cannot be closed by the back key or, through the call above, by an
		// outside touch.
		setCancelable(!mDialogParams.isPersistent());

		// Set if present the dialog title
		setDialogTitle(dialogView);

		if (mDialogParams.getInfoRows() != null && !mDialogParams.getInfoRows().isEmpty()) {
			LinearLayout infoWindow = (LinearLayout) dialogView.findViewById(R.id.cd_info_window);
			LinearLayout llInfoRow;
			for (Pair<String, String> detail : mDialogParams.getInfoRows()) {
				// Each info row is inflated on its own and appended to cd_info_window in list
				// order, with the pair's first value as key and second as value.
				llInfoRow = (LinearLayout) inflater.inflate(R.layout.custom_dialog_info_row, null);

				TextView tvKey = (TextView) llInfoRow.findViewById(R.id.cd_info_key);
				tvKey.setText(detail.first);

				TextView tvValue = (TextView) llInfoRow.findViewById(R.id.cd_info_value);
				tvValue.setText(detail.second);

				infoWindow.addView(llInfoRow);
			}
		}

		ListView listView = (ListView) dialogView.findViewById(R.id.cd_listView);
		listView.setVisibility(View.VISIBLE);
		if (mDialogParams.getExternalView() != null) {
			// Passing false makes the footer non-selectable, so clicks on it never reach
			// onItemClick and positions map straight to adapter items.
			listView.addFooterView(mDialogParams.getExternalView(), null, false);
		}

		listView.setAdapter(mAdapter);
		listView.setOnItemClickListener(this);

		// The gravity is only changed when a real dialog window exists; the offset from
		// getOffsetRight is applied as the vertical offset y from the top.
		if (mDialogParams.isOnRight() && getDialog() != null) {
			WindowManager.LayoutParams wmlf = getDialog().getWindow().getAttributes();
			wmlf.gravity = Gravity.TOP | Gravity.RIGHT;
			wmlf.y = mDialogParams.getOffsetRight();
			getDialog().getWindow().setAttributes(wmlf);
		}

		return dialogView;
	}

	@Override
	protected void setDialogTitle(View dialogView) {
		TextView tvTitle = (TextView) dialogView.findViewById(R.id.cd_title);
		ImageView ivThumb = (ImageView) dialogView.findViewById(R.id.cd_icon);
		// The title and divider are hidden only when both the title is empty and the icon is not
		// positive; the icon value itself is not set here.
		if (TextUtils.isEmpty(mDialogParams.getTitle()) && mDialogParams.getIcon() <= 0) {
			tvTitle.setVisibility(View.GONE);
			dialogView.findViewById(R.id.cd_divider).setVisibility(View.GONE);
		} else {
			// create Dialog title
			if (!TextUtils.isEmpty(mDialogParams.getTitle())) {
				tvTitle.setText(mDialogParams.getTitle());
			}

			// When a file path is given, its preview is decoded at the file-transfer preview size,
			// with -1 passed as the other size argument.
			if (mDialogParams.getFilePath() != null && !TextUtils.isEmpty(mDialogParams.getFilePath())) {
				// Display the preview
				int size = FileTransferManager.getInstance().getFileTransferPreviewSize(WmcApplication.getContext());
				ivThumb.setImageBitmap(BitmapUtils.decodeFile(new File(mDialogParams.getFilePath()), size, -1));
			}
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		// Since we do not have a context before onActivityCreated is called,
		// provide it to the adapter before loading of view
		mAdapter.setContext(WmcApplication.getContext());
		// The context is set before super, so the adapter has it when the list starts loading
		// rows.
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onDestroy() {
		// The adapter's options are cleared before the fragment is destroyed.
		mAdapter.clear();
		super.onDestroy();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

		// dismiss this dialog
		super.dismiss();

		// There are no header views, so a click position indexes the adapter directly.
		CustomDialogMenuItem option = mAdapter.getItem(position);

		// An item without an action only dismisses the dialog.
		if (option.getAction() != null) {
			option.getAction().onSelection(this);
		}
	}
}
