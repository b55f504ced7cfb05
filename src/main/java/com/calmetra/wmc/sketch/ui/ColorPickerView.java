/*
 * Builds a color grid for a picker by handing the boxed values of the colors_vals_array resource
 * to a DialogPickerAdapter. The adapter also receives the column count, the background-picker flag
 * and the preselected color, and it later reports the user's choice.
 */
package com.calmetra.wmc.sketch.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.calmetra.wmc.components.CustomGridView;
import com.calmetra.wmc.sketch.adapters.DialogPickerAdapter;

import it.fastweb.tryllo.R;

import java.util.ArrayList;

public class ColorPickerView extends View
{

	private DialogPickerAdapter mDialogPickerAdapter;

	public ColorPickerView(Context context)
	{
		super(context);
	}

	public View getView(int numberColumns, boolean isBackgroundPicker, int selectedColor)
	{
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View layoutBase = inflater.inflate(R.layout.sketch_color_picker, (ViewGroup) getParent());
		CustomGridView colorList = (CustomGridView) layoutBase.findViewById(R.id.colorList);
		colorList.setExpanded(true);

		int[] values = getResources().getIntArray(R.array.colors_vals_array);

		ArrayList<Integer> intList = new ArrayList<Integer>();

		for (int i : values)
		{
			intList.add(Integer.valueOf(i));
		}
		mDialogPickerAdapter = new DialogPickerAdapter(getContext(), R.layout.dialog_color_picker,
				intList, numberColumns, colorList, isBackgroundPicker, selectedColor);
		colorList.setAdapter(mDialogPickerAdapter);

		return layoutBase;
	}

	/**
	 * getView must have run first, because the adapter is created there and mDialogPickerAdapter
	 * is null before that.
	 */
	public Integer getSelectedColor()
	{
		return mDialogPickerAdapter.getSelectedColor();
	}

}
