/*
 * Lets the user pick one of the encrypted configuration XML files bundled under the assets folder
 * "comlib", edit the values of its placeholder parameters, and save the filled-in result as the
 * app's configuration. onActivityCreated reads the last chosen file name from Preferences, parses
 * the configuration returned by ConfigUtils.getConfigStream for prefill values, lists the bundled
 * files into the spinner, then builds one input row per placeholder. mViews holds those rows in
 * placeholder-position order, and ConfigBuilder.build receives this fragment as its value
 * provider, whose getValue and getOverwrite answer by index into mViews. Choosing another spinner
 * entry clears the rows and rebuilds them for that file.
 */
package com.calmetra.wmc.login.ui;

import android.annotation.SuppressLint;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.dortatra.wcl.ReportManagerAPI;
import com.calmetra.wmc.BaseActivity;
import com.calmetra.wmc.BaseFragment;
import com.calmetra.wmc.components.FontEditText;
import com.calmetra.wmc.components.FontTextView;
import com.calmetra.wmc.components.FontUtils;
import com.calmetra.wmc.debugtools.ui.ManualConfigurationActivity;
import com.calmetra.wmc.login.ConfigBuilder;
import com.calmetra.wmc.login.ConfigParser;
import com.calmetra.wmc.login.entities.BaseConfigParamPlaceholder;
import com.calmetra.wmc.login.entities.Config;
import com.calmetra.wmc.login.entities.ConfigCharacteristic;
import com.calmetra.wmc.login.entities.ConfigParam;
import com.calmetra.wmc.login.entities.ConfigParamOverwritePlaceholder;
import com.calmetra.wmc.login.entities.ConfigParamPlaceholder;
import com.calmetra.wmc.utils.CipherUtils;
import com.calmetra.wmc.utils.ConfigUtils;
import com.calmetra.wmc.utils.Preferences;

import it.fastweb.tryllo.R;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * This fragment is responsible for replacing the configuration file.
 */
public class ManualLoginFragment extends BaseFragment implements View.OnClickListener, AdapterView.OnItemSelectedListener, ConfigBuilder.IPlaceHolderValuesProvider {

	/**
	 * Placeholder names are lowercased and matched against these entries to decide whether a text
	 * field gets masked password input.
	 */
	private static final List<String> sPasswordDescriptions = Arrays.asList("password", "pwd");

	/**
	 * Asset file name of the selected configuration, starting from Preferences.getLastServer and
	 * replaced by the filename of the chosen spinner entry.
	 */
	private String mXmlName;
	/**
	 * Parsed selected asset; it supplies the placeholder rows and is the template handed to
	 * ConfigBuilder on save.
	 */
	private Config mParsedXML;
	/**
	 * Parsed configuration used to prefill rows; stays null when parseDefaultXML fails, which
	 * getDefaultText treats as no saved values.
	 */
	private Config mDefaultXml;
	/**
	 * After loadServers, entry 0 is the "None" entry; spinner positions index this list directly.
	 */
	private List<Server> mServers = new ArrayList<>();
	/**
	 * One holder per input row, in placeholder-position order, so the list index is the idx used
	 * by getValue and getOverwrite; it must be cleared whenever the rows are removed or the
	 * indices shift.
	 */
	private List<ParamHolder> mViews = new ArrayList<>();


	/**
	 * the fragment's constructor.
	 */
	public ManualLoginFragment() {
		TAG = "ManualLoginFragment";
	}

	/**
	 * Constructs an instance of {@link ManualLoginFragment}
	 *
	 * @return the created instance of {@link ManualLoginFragment}.
	 */
	public static ManualLoginFragment newInstance() {
		return new ManualLoginFragment();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	                         Bundle savedInstanceState) {
		return inflater.inflate(R.layout.manual_login_layout, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		mXmlName = Preferences.getLastServer();
		ReportManagerAPI.debug(TAG, "onActivityCreated. mXmlName=" + mXmlName);

		// Order matters: mDefaultXml must exist before setUIComponents builds rows that read
		// prefills from it, and mServers before the spinner adapter is filled.
		parseDefaultXML();
		loadServers();
		setUIComponents();
	}

	private void parseDefaultXML() {
		try {
			InputStream configStream = ConfigUtils.getConfigStream(getActivity());
			mDefaultXml = ConfigParser.parse(configStream);

		} catch (Exception e) {
			ReportManagerAPI.warn(TAG, "Failed reading the default config file: " + e.getLocalizedMessage());
		}
	}

	private void parseXMLFile(String xmlName) {
		try {
			// The asset is decrypted by CipherUtils before parsing; only IOException is caught,
			// and on it the user sees a toast besides the log entry.
			InputStream configStream = ConfigUtils.getConfigStreamFromAssets(getActivity(), "comlib/" + xmlName);
			mParsedXML = ConfigParser.parse(CipherUtils.decryptStream(configStream));
			configStream.close();
		} catch (IOException e) {
			ReportManagerAPI.error(TAG, "Failed reading the config (" + xmlName + "): " + e.getLocalizedMessage());
			Toast.makeText(getActivity(), R.string.dialog_configuration_message, Toast.LENGTH_LONG).show();
		}
	}

	private void loadServers() {
		if (getActivity() == null)
			return;

		// Rebuilt from scratch on each call so repeated calls, such as from
		// onConfigurationChanged, do not duplicate entries.
		mServers = new ArrayList<>();
		mServers.add(new Server("None", "None"));
		try {
			// find() with a greedy group: "config_test.xml" gives the name "test" with filename
			// "config_test.xml"; files that do not match are left out.
			Pattern pattern = Pattern.compile("config_(.*)\\.xml");
			String[] files = getActivity().getAssets().list("comlib");
			for (String file : files) {
				Matcher matcher = pattern.matcher(file);
				if (matcher.find())
					mServers.add(new Server(matcher.group(1), file));
			}
		} catch (IOException e) {
			ReportManagerAPI.warn(TAG, "Failed trying to list configuration files on: " + "comlib");
		}
	}

	private void setUIComponents() {
		if (getActivity() == null || getView() == null)
			return;

		// Rows and the Apply and Cancel buttons are shown only when a real file is selected.
		boolean showInputs = false;
		if (!mServers.isEmpty()) {
			final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_dropdown_item, getServerNames());
			final Spinner spinner = (Spinner) getView().findViewById(R.id.manual_login_xml_spinner);
			spinner.setAdapter(arrayAdapter);
			// The selection is set to the current file so that onItemSelected, once the spinner
			// reports it, sees no change and does not rebuild.
			int position = findSpinnerPosition();
			spinner.setSelection(position);
			spinner.setOnItemSelectedListener(this);
		}

		// An empty name or "None" skips parsing and row creation, so the header stays hidden.
		if (!TextUtils.isEmpty(mXmlName) && !"None".equalsIgnoreCase(mXmlName)) {
			parseXMLFile(mXmlName);
			addInputViews();
			showInputs = !mXmlName.equalsIgnoreCase("None");
		}

		getView().findViewById(R.id.fragment_manual_login_linear_layout_header).setVisibility(showInputs ? View.VISIBLE : View.GONE);
		if (showInputs) {
			final View btnApply = getView().findViewById(R.id.fragment_manual_login_btn_apply);
			btnApply.setOnClickListener(this);
			FontUtils.setCustomFont(btnApply, getActivity(), FontUtils.FONT_STYLES.REGULAR.ordinal());

			final View btnCancel = getView().findViewById(R.id.fragment_manual_login_btn_cancel);
			btnCancel.setOnClickListener(this);
			FontUtils.setCustomFont(btnCancel, getActivity(), FontUtils.FONT_STYLES.REGULAR.ordinal());
		}
	}

	private List<String> getServerNames() {
		List<String> servers = new ArrayList<>();
		for (Server server : mServers) {
			servers.add(server.name);
		}

		return servers;
	}

	/**
	 * Compares filenames case-insensitively with mXmlName; no match, including a null mXmlName,
	 * falls back to position 0, the "None" entry.
	 */
	private int findSpinnerPosition() {
		int position = 0;
		for (Server server : mServers) {
			if (server.filename.equalsIgnoreCase(mXmlName))
				return position;
			position++;
		}
		return 0;
	}

	private List<ConfigParam> getPlaceholderParams(Config config) {
		List<ConfigParam> configParamList;
		// A null config gives an empty list, so no rows are built.
		if (config == null) {
			configParamList = new ArrayList<>();
		} else {
			Collection<ConfigParam> configParams = getPlaceholderParams(config.getCharacteristics()).values();
			configParamList = new ArrayList<>(configParams);
			Collections.sort(configParamList, new Comparator<ConfigParam>() {
				@Override
				public int compare(ConfigParam configParam1, ConfigParam configParam2) {
					// Ascending by placeholder position, e.g. positions 3, 1, 2 become 1, 2, 3;
					// this is the order rows are added to mViews.
					return configParam1.getPlaceholder().getPosition() - configParam2.getPlaceholder().getPosition();
				}
			});
		}

		return configParamList;
	}

	@SuppressLint("UseSparseArrays")
	private Map<Integer, ConfigParam> getPlaceholderParams(List<ConfigCharacteristic> configCharacteristicList) {
		Map<Integer, ConfigParam> configParamList = new HashMap<>();

		for (ConfigCharacteristic characteristic : configCharacteristicList) {
			for (ConfigParam configParam : characteristic.getParams()) {
				if (configParam.hasPlaceholder())
					configParamList.put(configParam.getPlaceholder().getPosition(), configParam);
			}

			if (characteristic.hasCharacteristics()) {
				Map<Integer, ConfigParam> map = getPlaceholderParams(characteristic.getCharacteristics());
				configParamList.putAll(map);
			}
		}

		return configParamList;
	}

	private void addInputViews() {
		final ViewGroup rootViewGroup = (ViewGroup) getView().findViewById(R.id.fragment_manual_login_linear_layout_inputs);
		List<ConfigParam> mPlaceholderParams = getPlaceholderParams(mParsedXML);
		for (final ConfigParam config : mPlaceholderParams) {
			// Margin in dip, converted to pixels below; at a display density of 2.0, 15 dip
			// becomes 30 px.
			int margin = 15;
			final ConfigParamPlaceholder currConfig = config.getPlaceholder();
			final LinearLayout rootContainer = new LinearLayout(getActivity());
			rootContainer.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

			final FontTextView currentConfigText = new FontTextView(getActivity());
			currentConfigText.setText(currConfig.getName());
			final String helpText = currConfig.getHint();
			if (!TextUtils.isEmpty(helpText)) {
				currentConfigText.setOnLongClickListener(new View.OnLongClickListener() {
					@Override
					public boolean onLongClick(View v) {
						Toast.makeText(getActivity(), helpText, Toast.LENGTH_LONG).show();
						return true;
					}
				});
			}
			rootContainer.addView(currentConfigText);
			String defaultText = null;
			String overwriteDefaultValue = null;
			// Saved values prefill the row only when the shown file is the one last saved; a newly
			// chosen file starts from the placeholder defaults.
			String oldServer = Preferences.getLastServer();
			if (oldServer.equalsIgnoreCase(mXmlName)) {
				defaultText = getDefaultText(config);
				if (config.hasOverwritePlaceholder()) {
					overwriteDefaultValue = getOverWriteDefaultValue(config);
				}
			}

			// Created only when the param has an overwrite placeholder; for BOOLEAN rows the box
			// is shown but not kept in the ParamHolder, so getOverwrite reports false for them.
			final CheckBox overWriteCheckbox = config.hasOverwritePlaceholder() ? new CheckBox(getActivity()) : null;
			LinearLayout.LayoutParams checkboxParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			checkboxParams.setMargins((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, margin, getResources().getDisplayMetrics()), 0,
					(int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, margin, getResources().getDisplayMetrics()), 0);
			checkboxParams.weight = 1;
			LinearLayout.LayoutParams containerParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			containerParams.gravity = Gravity.CENTER_HORIZONTAL;
			containerParams.setMargins(0, 0, 0, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, margin, getResources().getDisplayMetrics()));
			switch (currConfig.getType()) {
				case BOOLEAN:
					final ToggleButton toggleButton = new ToggleButton(getActivity());
					toggleButton.setTextOn("True");
					toggleButton.setTextOff("False");
					toggleButton.setLayoutParams(checkboxParams);
					// The saved value wins over the placeholder default; parseBoolean makes "TRUE"
					// true and "1" or null false.
					toggleButton.setChecked(Boolean.parseBoolean(defaultText != null ? defaultText : currConfig.getDefaultValue()));
					rootContainer.addView(toggleButton);
					rootViewGroup.addView(rootContainer, containerParams);
					mViews.add(new ParamHolder(toggleButton, config));
					break;
				case STRING:
				case INTEGER:
					EditText editText = new FontEditText(getActivity());
					editText.setSingleLine();
					editText.setGravity(Gravity.CENTER);
					// For example, a placeholder named "PWD" lowercases to "pwd" and matches.
					if (sPasswordDescriptions.contains(currConfig.getName().toLowerCase())) {
						editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
						String fontFamily = BaseActivity.getAttributeString(R.attr.fontPasswordProvisioning);
						editText.setTypeface(FontUtils.getFont(getActivity(), fontFamily));
					}
					editText.setLayoutParams(checkboxParams);
					// An empty saved value falls back to the placeholder default; if both are
					// empty the field stays blank and shows only the hint.
					if (!TextUtils.isEmpty(defaultText)) {
						editText.setText(defaultText);
					} else {
						if (!TextUtils.isEmpty(currConfig.getDefaultValue())) {
							editText.setText(currConfig.getDefaultValue());
						}
					}

					if (currConfig.getType() == BaseConfigParamPlaceholder.DataType.STRING) {
						editText.setHint(getString(R.string.setting_external_hint_string));
					} else {
						editText.setHint(getString(R.string.setting_external_hint_integer));
					}

					rootContainer.addView(editText);
					rootViewGroup.addView(rootContainer, containerParams);
					mViews.add(new ParamHolder(editText, overWriteCheckbox, config));
					break;
			}

			if (overWriteCheckbox != null) {
				ConfigParamOverwritePlaceholder overwrite = config.getOverwritePlaceholder();
				// With no saved overwrite value the placeholder's own flag is used; otherwise
				// "true" in any case or "1" checks the box and anything else, such as "0", leaves
				// it unchecked.
				if (overwriteDefaultValue == null) {
					overWriteCheckbox.setChecked(overwrite.overwrite());
				} else {
					overWriteCheckbox.setChecked("true".equalsIgnoreCase(overwriteDefaultValue) || "1".equals(overwriteDefaultValue));
				}

				final String checkboxHelpText = overwrite.getHint();
				if (!TextUtils.isEmpty(checkboxHelpText)) {
					overWriteCheckbox.setOnLongClickListener(new View.OnLongClickListener() {
						@Override
						public boolean onLongClick(View v) {
							Toast.makeText(getActivity(), checkboxHelpText, Toast.LENGTH_LONG).show();
							return true;
						}
					});
				}

				rootContainer.addView(overWriteCheckbox);
			}
		}
	}

	/**
	 * Searches only the top-level characteristics of mDefaultXml, stopping at the first one
	 * holding a param of the same name, and extracts the value with getPlaceholderValue against
	 * the template param; null when there is no default config or no match.
	 */
	private String getDefaultText(ConfigParam configParam) {
		String newText = null;

		if (mDefaultXml == null || mDefaultXml.getCharacteristics().isEmpty())
			return newText;

		for (ConfigCharacteristic characteristic : mDefaultXml.getCharacteristics()) {
			ConfigParam param = characteristic.getParam(configParam.getName());
			if (param != null) {
				newText = param.getPlaceholderValue(configParam);
				break;
			}
		}
		return newText;
	}

	/**
	 * Same lookup as getDefaultText, but returns the matching param's raw overwrite string.
	 */
	private String getOverWriteDefaultValue(ConfigParam configParam) {
		String newText = null;
		if (mDefaultXml == null || mDefaultXml.getCharacteristics().isEmpty())
			return newText;

		for (ConfigCharacteristic characteristic : mDefaultXml.getCharacteristics()) {
			ConfigParam param = characteristic.getParam(configParam.getName());
			if (param != null) {
				newText = param.getOverwrite();
				break;
			}
		}

		return newText;
	}

	private boolean getOverwriteValue(CheckBox overWriteCheckbox) {
		// A null box, for rows without an overwrite placeholder or BOOLEAN rows, counts as false.
		return null != overWriteCheckbox && overWriteCheckbox.isChecked();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Only mServers is rebuilt; the spinner and the input rows are left as they are.
		loadServers();
	}

	@Override
	public void onClick(View v) {
		if (getActivity() == null) {
			return;
		}

		switch (v.getId()) {
			case R.id.fragment_manual_login_btn_apply:
				// The save runs on a worker thread, so processSave reports back through toast,
				// which switches to the UI thread.
				new Thread(new Runnable() {
					public void run() {
						processSave();
					}
				}).start();

				break;
			case R.id.fragment_manual_login_btn_cancel:
				getActivity().finish();
				break;
		}
	}

	private void processSave() {
		if (getActivity() == null) {
			return;
		}

		// The hosting activity is flagged before the save is attempted, whatever its outcome.
		if (getActivity() instanceof ManualConfigurationActivity) {
			((ManualConfigurationActivity) getActivity()).setConfigChanged(true);
		}

		if (storeToXML()) {
			// The last server is stored only after a successful save, so the next opening selects
			// and prefills this file.
			Preferences.setLastServer(mXmlName);
			toast(R.string.setting_external_config_success, false);
			getActivity().finish();
		} else {
			toast(R.string.error_code_registration, true);
		}
	}

	private boolean storeToXML() {
		// Stays true unless building or saving the configuration throws.
		boolean protect = true;
		try {
			String config = ConfigBuilder.build(mParsedXML, this);
			ConfigUtils.saveConfig(getActivity(), config);
		} catch (Exception e) {
			ReportManagerAPI.error(TAG, "Error storing new local config: " + e.getLocalizedMessage());
			protect = false;
		}

		return protect;
	}

	private void toast(final int text, final boolean isLong) {
		if (getActivity() == null) {
			return;
		}
		// The Toast is posted to the UI thread because processSave calls this from its worker
		// thread.
		getActivity().runOnUiThread(new Runnable() {
			public void run() {
				Toast.makeText(getActivity(), text, isLong ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
			}
		});
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		String xmlName = mServers.get(position).filename;
		// Skips the rebuild when the spinner reports the already active file, as after the initial
		// selection and after setUIComponents re-selects the new file, which avoids an endless
		// rebuild.
		if (!mXmlName.equalsIgnoreCase(xmlName)) {
			ReportManagerAPI.debug(TAG, "onItemSelected. xmlName=" + xmlName);
			mXmlName = xmlName;
			final ViewGroup rootContainer = (ViewGroup) getView().findViewById(R.id.fragment_manual_login_linear_layout_inputs);
			// Removing the views and clearing mViews together keeps row indices aligned with
			// mViews.
			rootContainer.removeAllViews();
			mViews.clear();
			setUIComponents();
		}
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {

	}

	@Override
	public String getValue(int idx) {
		String value = null;
		if (mViews.size() > idx) {
			ParamHolder paramHolder = mViews.get(idx);
			switch (paramHolder.paramEntry.getPlaceholder().getType()) {
				case STRING:
				case INTEGER:
					value = paramHolder.editView.getText().toString();
					break;
				case BOOLEAN:
					value = paramHolder.toggleButton.isChecked() ? "true" : "false";
					break;
			}
		}

		return value;
	}

	@Override
	public boolean getOverwrite(int idx) {
		boolean overwriteValue = false;
		if (mViews.size() > idx) {
			ParamHolder paramHolder = mViews.get(idx);
			overwriteValue = getOverwriteValue(paramHolder.overWriteCheckbox);
		}

		return overwriteValue;
	}

	/**
	 * Exactly one of editView and toggleButton is set, chosen by the placeholder type of
	 * paramEntry, which getValue reads to pick the right view.
	 */
	private static class ParamHolder {
		public EditText editView;
		public CheckBox overWriteCheckbox;
		public ToggleButton toggleButton;
		public ConfigParam paramEntry;

		ParamHolder(EditText editText, CheckBox overWriteCheckbox, ConfigParam configParam) {
			editView = editText;
			this.overWriteCheckbox = overWriteCheckbox;
			paramEntry = configParam;
		}

		ParamHolder(ToggleButton toggleButton, ConfigParam configParam) {
			this.toggleButton = toggleButton;
			paramEntry = configParam;
		}
	}

	/**
	 * name is the text shown in the spinner; filename is the asset name that becomes mXmlName and
	 * is stored in Preferences on save.
	 */
	private static class Server {
		public String name;
		public String filename;

		public Server(String name, String filename) {
			this.name = name;
			this.filename = filename;
		}
	}
}
