/*
 * Builds a login dialog where the user picks a service provider from a country spinner and types
 * an MSISDN. The provider list comes from the dialog params and is shown through
 * CustomSpinnerAdapter. Picking a provider stores it, shows its "+prefix" and enables the number
 * field. A TextChangeObserver then enables the send button only while the field holds text. The
 * send button runs the first positive button's action with this dialog, and that action can read
 * getMsisdn() and getSelectedServiceProvider().
 */
package com.calmetra.wmc.dialogs;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import com.dortatra.wcl.ReportManagerAPI;
import com.dortatra.wcl.ServiceProvider;
import com.calmetra.wmc.BaseActivity;
import com.calmetra.wmc.components.FontButton;
import com.calmetra.wmc.components.FontEditText;
import com.calmetra.wmc.components.FontTextView;
import com.calmetra.wmc.themes.ThemesManager;

import it.fastweb.tryllo.R;

public class CustomLoginACSDialog extends CustomDialogFragment {

	/** The send button */
	private FontButton btnSend;

	/** The selected service provider */
	private ServiceProvider mSelectedServiceProvider;

	/**
	 * Class constructor
	 */
	public CustomLoginACSDialog() {
		TAG = "CustomLoginACSDialog";
	}

	/**
	 * Class constructor with params
	 * 
	 * @param params
	 *            The dialog parameters
	 */
	public CustomLoginACSDialog(DialogParams params) {
		super(params);
		TAG = "CustomLoginACSDialog";

		// A frame style in the params switches to the no-frame style with the application theme.
		if (mDialogParams.hasStyleFrame()) {
			setStyle(STYLE_NO_FRAME, ThemesManager.getInstance().getApplicationThemeId());
		}
	}

	/**
	 * Return the entered MSISDN
	 * 
	 * @return The registered network MSISDN
	 */
	public String getMsisdn() {
		// Only works after onCreateView has inflated mDialogView; it returns the typed digits
		// without the "+prefix", which is shown in a separate view.
		return ((TextView) mDialogView.findViewById(R.id.cd_input_msisdn))
				.getText().toString();
	}

	/**
	 * Return the selected service provider
	 * 
	 * @return The selected service provider
	 */
	public ServiceProvider getSelectedServiceProvider() {
		// Stays null until the user picks a spinner item.
		return mSelectedServiceProvider;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		if (mDialogParams != null) {
			ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG,
					"Dialog | type=" + mDialogParams.getViewType());
		} else {
			ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG,
					"Dialog | mDialogParams=null");
		}

		mDialogView = inflater.inflate(R.layout.custom_dialog_login_acs,
				container, false);

		// Without params only the bare layout is returned, so no button, spinner or help text is
		// wired.
		if (mDialogParams == null) {
			return mDialogView;
		}

		if (mDialogParams.isFitScreenDialog()) {
			setDialogSizeToFitScreen();
		}

		// getDialog() is null when the fragment is embedded rather than shown as a dialog, so it
		// is told not to show one.
		if (getDialog() != null) {

			getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
			// A transparent window background lets the themed background from setDialogBackground
			// show through, dimmed behind at 0.5.
			getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(0));
			getDialog().getWindow().setDimAmount(0.5f);
			// A persistent dialog ignores outside touches here and, through setCancelable below,
			// the back key too.
			getDialog().setCanceledOnTouchOutside(!mDialogParams.isPersistent());

			// Fading off clears both dim and blur flags, so the dim amount set above has no
			// effect.
			if (mDialogParams.isFadingOff()) {
				getDialog().getWindow().clearFlags(
						WindowManager.LayoutParams.FLAG_DIM_BEHIND);
				getDialog().getWindow().clearFlags(
						WindowManager.LayoutParams.FLAG_BLUR_BEHIND);
			}

		} else {
			super.setShowsDialog(false);
		}

		// Show the help text
		FontTextView helpText = (FontTextView) mDialogView
				.findViewById(R.id.cd_help_text);
		helpText.setVisibility(View.VISIBLE);
		helpText.setText(R.string.provisioning_joyn_phone_text);

		setCancelable(!mDialogParams.isPersistent());

		setDialogBackground(mDialogView);

		// Check if the buttons where added to the params
		if (mDialogParams.getButtons() != null) {
			for (final CustomDialogMenuButton button : mDialogParams
					.getButtons()) {
				if (button.getButtonType() == CustomDialogMenuButton.ButtonType.BUTTON_POSITIVE) {
					btnSend = ((FontButton) mDialogView
							.findViewById(R.id.cd_button_send));
					btnSend.setVisibility(View.VISIBLE);
					// Kept disabled until TextChangeObserver sees a non-empty number.
					btnSend.setEnabled(false);
					btnSend.setText(button.getText());
					btnSend.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							button.getAction().onSelection(
									CustomLoginACSDialog.this);
						}
					});
					// Only the first positive button is used; if there is none, btnSend stays null
					// and the observer skips it.
					break;
				}
			}
		}

		// Setup the service provider UI components
		setServiceProviderUIComponents(inflater);

		return mDialogView;
	}

	/**
	 * Setup the service provider UI components
	 */
	private void setServiceProviderUIComponents(LayoutInflater inflater) {
		// Setup the spinner
		Spinner countrySpinner = (Spinner) mDialogView
				.findViewById(R.id.cd_country_spinner);
		// The adapter shows country names and reports one fewer item than the list, so with 5
		// providers only positions 0 to 3 appear.
		CustomSpinnerAdapter adapter = new CustomSpinnerAdapter(inflater,
				R.layout.custom_dialog_spinner_list, mDialogParams
						.getListProviders(), true);
		countrySpinner.setAdapter(adapter);
		countrySpinner
				.setOnItemSelectedListener(countrySpinnerOnItemSelectedListener());
	}

	/**
	 * Create a spinner onSelectedListener
	 * 
	 * @return The OnItemSelectedListener for the service provider country
	 *         spinner
	 */
	private AdapterView.OnItemSelectedListener countrySpinnerOnItemSelectedListener() {
		return new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {

				// A position equal to the list size returns without changing any state.
				if (position == mDialogParams.getListProviders().size()) {
					return;
				}

				// Store the selected SP
				mSelectedServiceProvider = mDialogParams.getListProviders()
						.get(position);

				// Change the text on the token prefix
				TextView countryCode = (TextView) mDialogView
						.findViewById(R.id.cd_input_msisdn_country_code);
				countryCode.setVisibility(View.VISIBLE);
				countryCode.setText("+"
						+ mSelectedServiceProvider.getInternationalPrefix());

				FontEditText inputNumber = (FontEditText) mDialogView
						.findViewById(R.id.cd_input_msisdn);
				// The number field becomes editable only once a provider is chosen.
				inputNumber.setEnabled(true);

				// To enable the send button after a text change event
				inputNumber.addTextChangedListener(new TextChangeObserver(
						inputNumber, btnSend));

			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		};
	}

	/*
	 * (non-Javadoc)
	 * @see
	 * com.calmetra.wmc.dialogs.CustomDialogFragment#setDialogBackground(android.view.View)
	 */
	@Override
	protected void setDialogBackground(View dialogView) {
		// The layout may lack cd_bg, in which case no background is applied; otherwise it is taken
		// from the theme attribute.
		View bg = dialogView.findViewById(R.id.cd_bg);
		if (bg != null) {
			bg.setBackgroundResource(BaseActivity
					.getAttributeId(R.attr.customDialogTermsBackground));
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * This class is used to observe input of message in an editBox
	 */
	private static class TextChangeObserver implements TextWatcher {

		private FontEditText mInputMessage;

		private Button mSendButton;

		public TextChangeObserver(FontEditText inputMessage, Button sendButton) {
			mInputMessage = inputMessage;
			mSendButton = sendButton;
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
		}

		@Override
		public void afterTextChanged(Editable s) {
			// mSendButton is null when the params had no positive button.
			if (mSendButton != null) {
				mSendButton
						.setEnabled(!TextUtils.isEmpty(mInputMessage.getText()));
			}
		}
	}
}
