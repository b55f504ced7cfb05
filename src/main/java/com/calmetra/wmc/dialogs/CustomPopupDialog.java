package com.calmetra.wmc.dialogs;

import android.app.Activity;
import android.graphics.Point;
import android.graphics.Rect;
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
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.calmetra.wmc.utils.Utils;

import it.fastweb.tryllo.R;

/**
 * List popup placed above or below an anchor view, horizontally centred on it.
 */
public class CustomPopupDialog extends CustomDialogFragment {

	// Dialog adapter to be used to populate the list view
	private static BaseAdapter sAdapter;

	// Dialog listener to be used to handle user interaction with the selector views
	private static AdapterView.OnItemClickListener sClickListener;

	/**
	 * Static, so the most recently constructed instance sets the adapter, listener and anchor for
	 * every instance. The anchor is null unless the external view has an Activity context.
	 */
	private static Rect mAnchorShape;

	/**
	 * Class constructor
	 */
	public CustomPopupDialog() {
		TAG = "CustomPopupDialog";
	}

	/**
	 * Class constructor with params
	 * 
	 * @param params
	 *            The dialog parameters
	 * @param adapter
	 *            The adapter used to populate the list view
	 * @param listener
	 *            The listener for clicks on the list items
	 */
	public CustomPopupDialog(DialogParams params, BaseAdapter adapter, AdapterView.OnItemClickListener listener) {
		super(params);
		TAG = "CustomPopupDialog";

		int[] location = { 0, 0 };

		int statusBarHeightForPreKitkat = 0;
		int statusBarHeightForPostKitkat = 0;
		mAnchorShape = null;
		if (mDialogParams.getExternalView() != null && mDialogParams.getExternalView().getContext() instanceof Activity) {

			Activity mActivity = (Activity) mDialogParams.getExternalView().getContext();

			View contentView = mActivity.getWindow().getDecorView();
			if (contentView != null) {
				contentView.getLocationInWindow(location);
				// The decor view's y offset within its window is taken as the height above the
				// content, usually the status bar.
				statusBarHeightForPreKitkat = location[1];
				Point point = Utils.getDisplayDimensions(mActivity);
				statusBarHeightForPostKitkat = point.y - statusBarHeightForPreKitkat - contentView.getHeight();
				if (statusBarHeightForPostKitkat < 0) {
					statusBarHeightForPostKitkat = 0;
				}

			}

			int[] location2 = { 0, 0 };

			mDialogParams.getExternalView().getLocationOnScreen(location2);

			int left = location2[0];
			// Screen coordinates are shifted up by that offset so they match the dialog window's y
			// origin. Example: an anchor at screen y 300, 100 tall, with a 50 offset gives top 250
			// and bottom 350.
			int top = location2[1] - statusBarHeightForPreKitkat;
			int right = location2[0] + mDialogParams.getExternalView().getWidth();
			int bottom = location2[1] + mDialogParams.getExternalView().getHeight() - statusBarHeightForPreKitkat;

			mAnchorShape = new Rect(left, top, right, bottom);
		}

		sAdapter = adapter;
		sClickListener = listener;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View dialog = inflater.inflate(R.layout.custom_popup_dialog, container);

		// Unlike the other dialogs there is no null check; this dialog must be shown as a real
		// dialog.
		getDialog().setCanceledOnTouchOutside(!mDialogParams.isPersistent());
		getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
		getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(0));
		getDialog().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		getDialog().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND);

		// -1 marks an absent title part; the container is hidden only when both parts are -1.
		boolean hasTitle = !(mDialogParams.getTitleFirst() == -1 && mDialogParams.getTitleSecond() == -1);

		if (!hasTitle) {
			dialog.findViewById(R.id.cd_title_container).setVisibility(View.GONE);
		} else {
			// Set title
			if (mDialogParams.getTitleFirst() != -1)
				((TextView) (dialog.findViewById(R.id.cd_title_first))).setText(mDialogParams.getTitleFirst());
			if (mDialogParams.getTitleSecond() != -1)
				((TextView) (dialog.findViewById(R.id.cd_title_second))).setText(mDialogParams.getTitleSecond());
		}

		setDialogBackground(mDialogView);

		// Setup list view
		ListView listView = (ListView) dialog.findViewById(R.id.cd_listview);
		listView.setAdapter(sAdapter);
		listView.setOnItemClickListener(sClickListener);

		// -1.0f keeps the layout width; any other value is in dp and is converted to pixels.
		if (mDialogParams.getDialogWidth() != -1.0f) {
			LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) listView.getLayoutParams();
			params.width = (int) Utils.convertDpToPixel(mDialogParams.getDialogWidth());
			listView.setLayoutParams(params);
		}

		// Sizes are known only after the layout pass, so positioning is deferred until then.
		listView.post(new Runnable() {
			@Override
			public void run() {
				View view = getView();
				// The fragment may already be detached or not yet laid out, or no anchor may be
				// known; the popup is dismissed rather than placed from zero sizes.
				if (getActivity() == null || view == null || view.getHeight() == 0 || mAnchorShape == null) {
					dismiss();
					return;
				}
				View layout = view.findViewById(R.id.cd_container);
				WindowManager.LayoutParams wmlf = CustomPopupDialog.this.getDialog().getWindow().getAttributes();

				int dialogWidth = layout.getWidth();
				int dialogHeight = layout.getHeight();
				// Centres on the anchor. Example: anchor 100..300 with a dialog 120 wide gives x =
				// 200 - 60 = 140.
				int datumX = (mAnchorShape.right + mAnchorShape.left) / 2;

				wmlf.x = datumX - dialogWidth / 2;

				Point point = Utils.getDisplayDimensions(getActivity());
				int screenHeight = point.y;

				// When preferring above, it goes above if the space over the anchor exceeds the
				// dialog height, otherwise below. Example: top 250 with height 300 places it at y
				// = bottom.
				if (mDialogParams.isOnTop()) {
					int dyTop = mAnchorShape.top;
					if (dyTop > dialogHeight)
						wmlf.y = mAnchorShape.top - dialogHeight;
					else
						wmlf.y = mAnchorShape.bottom;
				} else {
					// When preferring below, the space under the anchor is reduced by the bottom
					// offset before comparing with the dialog height.
					int dyBottom = screenHeight - mAnchorShape.bottom - mDialogParams.getOffsetBottom();

					if (dyBottom > dialogHeight)
						wmlf.y = mAnchorShape.bottom;
					else
						wmlf.y = mAnchorShape.top - dialogHeight;
				}

				CustomPopupDialog.this.getDialog().getWindow().setAttributes(wmlf);
				// TOP|LEFT gravity makes x and y absolute offsets from the window's top-left
				// corner.
				CustomPopupDialog.this.getDialog().getWindow().setGravity(Gravity.TOP | Gravity.LEFT);
				// The container is made visible only after it has been positioned.
				layout.setVisibility(View.VISIBLE);
			}

		});

		return dialog;
	}
}
