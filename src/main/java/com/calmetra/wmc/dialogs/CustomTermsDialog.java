/*
 * Shows a terms dialog whose message appears in 1500-character chunks as the user scrolls to the
 * bottom, with up to three typed buttons. onCreateView sets the window and cancel behaviour,
 * title, background and first chunk. For long messages it registers itself as the scroll listener,
 * and scrollViewOnBottom appends the next chunk each time the bottom is reached. mCurrentOffset is
 * the state shared by these two methods, and links are reapplied after each text change.
 */
package com.calmetra.wmc.dialogs;

import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.dortatra.wcl.ReportManagerAPI;
import com.calmetra.wmc.BaseActivity;
import com.calmetra.wmc.components.CustomScrollView;
import com.calmetra.wmc.components.ICustomScrollViewListener;
import com.calmetra.wmc.components.linkify.IWMCLinkifyAction;
import com.calmetra.wmc.components.linkify.WMCLinkify;
import com.calmetra.wmc.themes.ThemesManager;

import it.fastweb.tryllo.R;

public class CustomTermsDialog extends CustomDialogFragment implements ICustomScrollViewListener
{
	public CustomTermsDialog()
	{
		TAG = "CustomTermsDialog";
	}

	/**
	 * Number of 1500-character chunks already shown; -1 means the whole message is displayed and
	 * no further chunks are appended.
	 */
	private int mCurrentOffset = 1;

	public CustomTermsDialog(DialogParams params)
	{
		super(params);

		TAG = "CustomTermsDialog";

		// Frameless style with the app's current theme, applied in the constructor so it takes
		// effect before the dialog is created.
		if(mDialogParams.hasStyleFrame())
		{
			setStyle(STYLE_NO_FRAME, ThemesManager.getInstance().getApplicationThemeId());
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		ReportManagerAPI.debug(TAG, "start creating terms dialog");

		if(mDialogParams != null)
		{
			ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "Dialog | type=" + mDialogParams.getViewType());
		}
		else
		{
			ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "Dialog | mDialogParams=null");
		}

		mDialogView = inflater.inflate(R.layout.custom_dialog_terms, container, false);

		// Without params the bare layout is returned, with no title, body or buttons.
		if(mDialogParams == null)
		{
			return mDialogView;
		}

		if(mDialogParams.isFitScreenDialog())
		{
			setDialogSizeToFitScreen();
		}

		// With no dialog, the fragment is shown embedded and all window settings are skipped.
		if(getDialog() == null)
		{
			setShowsDialog(false);
		}
		else
		{
			getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
			getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			// The window is dimmed to half; the fading-off option then removes dim and blur
			// entirely.
			getDialog().getWindow().setDimAmount(0.5f);
			getDialog().setCanceledOnTouchOutside(!mDialogParams.isPersistent());

			if(mDialogParams.isFadingOff())
			{
				// Remove the dim and blur effects from the window
				getDialog().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND);
				getDialog().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
			}

		}

		// Persistent dialogs cannot be cancelled by back either, in addition to outside touches.
		setCancelable(mDialogParams.isPersistent() ? false : true);

		// Set the dialog title according to the parameters
		setDialogTitle(mDialogView);

		// Set dialog background drawable
		setDialogBackground(mDialogView);

		String termsMessage = mDialogParams.getMessage();
		if(!TextUtils.isEmpty(termsMessage))
		{
			TextView tvMessage = (TextView) mDialogView.findViewById(R.id.terms_dialog_body);
			tvMessage.setVisibility(View.VISIBLE);
			// Under 1500 characters the full text is set at once. Longer text starts with the
			// first 1500, and the rest arrives through scrollViewOnBottom.
			if(termsMessage.length() < 1500 || mCurrentOffset == -1)
			{
				// Set the message
				tvMessage.setText(termsMessage);
			}
			else
			{
				// Get the first part of the message
				tvMessage.setText(termsMessage.substring(0, mCurrentOffset * 1500));

				// Set the specific listener for the scrollview in order to know when the user has reached the bottom
				CustomScrollView scrollView = (CustomScrollView) mDialogView.findViewById(R.id.layout_scroll);
				if(scrollView != null)
				{
					scrollView.setScrollViewListener(this);
				}
			}
			setLinkifyText(tvMessage);
		}

		// Set dialog button (if any) and actions
		if(mDialogParams.getButtons() != null)
		{
			for(final CustomDialogMenuButton button : mDialogParams.getButtons())
			{
				TextView textButton = null;
				// Each button type maps to its own fixed view, so two buttons of the same type
				// reuse and overwrite the same view.
				switch(button.getButtonType())
				{
					case BUTTON_POSITIVE:
						textButton = (TextView) mDialogView.findViewById(R.id.terms_dialog_positive_btn);
						break;
					case BUTTON_NEUTRAL:
						textButton = (TextView) mDialogView.findViewById(R.id.terms_dialog_neutral_btn);
						break;
					case BUTTON_NEGATIVE:
						textButton = (TextView) mDialogView.findViewById(R.id.terms_dialog_negative_btn);
						break;
					default:
						break;
				}

				textButton.setVisibility(View.VISIBLE);
				textButton.setText(button.getText());
				textButton.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						// Clicking only runs the action; any dismissal is up to the action.
						button.getAction().onSelection(CustomTermsDialog.this);
					}
				});
			}
		}

		return mDialogView;
	}

	@Override
	protected void setDialogBackground(View dialogView)
	{
		// The themed background goes on the inner container rather than the root view, and nothing
		// is set if that view is missing.
		View container = dialogView.findViewById(R.id.terms_dialog_container);
		if(container != null)
		{
			container.setBackgroundResource(BaseActivity.getAttributeId(R.attr.customDialogTermsBackground));
		}
	}

	@Override
	public void scrollViewOnBottom()
	{
		TextView tvMessage = (TextView) mDialogView.findViewById(R.id.terms_dialog_body);

		if(tvMessage != null && mDialogParams != null && mCurrentOffset != -1)
		{
			// For a 4000-character message: offset 1 appends 1500–3000 and becomes 2; offset 2
			// wants 4500, so it is capped at 4000, appends 3000–4000 and sets -1 to stop further
			// calls.
			int initialValue = mCurrentOffset * 1500;
			int pretendedFinalValue = mCurrentOffset * 1500 + 1500;
			int finalValue;
			if(pretendedFinalValue >= mDialogParams.getMessage().length())
			{
				finalValue = mDialogParams.getMessage().length();
				mCurrentOffset = -1;
			}
			else
			{
				finalValue = pretendedFinalValue;
				mCurrentOffset++;
			}
			String stringToAppend = mDialogParams.getMessage().substring(initialValue, finalValue);
			if(mDialogView != null)
			{
				// deactivate the scrollView in order to avoid an unwanted scroll effect
				mDialogView.findViewById(R.id.layout_scroll).setEnabled(false);
				// deactivate the textview in order to avoid linkify interference
				tvMessage.setEnabled(false);
				tvMessage.append(stringToAppend);
				// Links are reapplied over the whole text because the appended part is plain text.
				setLinkifyText(tvMessage);
				// return the textview to its usual state
				tvMessage.setEnabled(true);
				// return the scrollView to its usual state
				mDialogView.findViewById(R.id.layout_scroll).setEnabled(true);
			}
		}
	}

	/**
	 * Key events are not consumed by this dialog
	 */
	@Override
	protected DialogInterface.OnKeyListener getKeyEvent()
	{
		// Returning false leaves every key, including back, to the default dialog handling.
		return new DialogInterface.OnKeyListener()
		{
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
			{
				return false;
			}
		};
	}

	/**
	 * Applies the link mode and a callback that only logs the clicked URL and link type.
	 */
	private void setLinkifyText(TextView messageView)
	{
		// linkify message
		WMCLinkify.addLinks(messageView, 1, new IWMCLinkifyAction()
		{
			@Override
			public boolean onLinkActionClick(String url, int linkType)
			{
				ReportManagerAPI.debug(TAG, "on link url: " + url + " link type: " + linkType);
				return false;
			}
		});
	}
}
