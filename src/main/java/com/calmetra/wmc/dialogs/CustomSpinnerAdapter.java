package com.calmetra.wmc.dialogs;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.dortatra.wcl.ServiceProvider;
import com.calmetra.wmc.WmcApplication;

import it.fastweb.tryllo.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Spinner adapter that shows each provider's country name or network name, chosen by mIsCountry.
 */
public class CustomSpinnerAdapter extends ArrayAdapter<ServiceProvider> {

	private LayoutInflater mInflater;

	private ArrayList<ServiceProvider> mServices;

	/** Boolean used to specify if the list is the country or service provider list (will be used to populate the list on the right place) */
	private boolean mIsCountry;

	/**
	 * Spinner adapter constructor
	 * 
	 * @param inflater
	 *            the LayoutInflater to be used
	 * @param textViewResourceId
	 *            the Id of the resource to use for the item view
	 * @param services
	 *            the list of items (service providers)
	 * @param isCountry
	 *            the boolean value indicating if the list is the country or service provider list
	 */
	public CustomSpinnerAdapter(LayoutInflater inflater, int textViewResourceId, List<ServiceProvider> services, boolean isCountry) {
		super(WmcApplication.getContext(), textViewResourceId, services);
		mInflater = inflater;
		// The list must be an ArrayList; any other List type throws ClassCastException here.
		mServices = (ArrayList<ServiceProvider>) services;
		mIsCountry = isCountry;
	}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		return getCustomView(position, parent);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return getCustomView(position, parent);
	}

	@Override
	public int getCount() {
		int count = super.getCount();
		// The last element is never shown. Example: 5 providers give 4 rows; an empty list stays
		// 0.
		return count > 0 ? count - 1 : count;
	}

	private View getCustomView(int position, ViewGroup parent) {
		// convertView is ignored, so every call inflates a new row.
		View row = mInflater.inflate(R.layout.custom_dialog_spinner_list, parent, false);
		TextView label = (TextView) row.findViewById(R.id.list_item);

		label.setText(mIsCountry ? mServices.get(position).getCountryName() : mServices.get(position).getNetworkName());
		return row;
	}
}
