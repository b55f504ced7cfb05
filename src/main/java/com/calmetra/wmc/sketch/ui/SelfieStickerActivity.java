/*
 * Hosts a SelfieStickerFragment in fragment_container. On recreation it takes back the instance
 * saved in the state bundle under "mFragment" instead of creating a new one. Gains of window focus
 * are forwarded to that fragment. From Jelly Bean on, the stable-layout system UI flag is set so
 * the layout does not shift when system bars change.
 */
package com.calmetra.wmc.sketch.ui;

import android.annotation.TargetApi;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.View;

import com.calmetra.wmc.BaseActivity;

import it.fastweb.tryllo.R;

public class SelfieStickerActivity extends BaseActivity
{

	public SelfieStickerActivity()
	{
		TAG = "SelfieStickerActivity";
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sketch_activity);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
		{
			showSystemUI();
		}

		Intent intent = getIntent();
		if (intent != null)
		{
			Fragment fragment;

			// The manager returns the fragment stored by onSaveInstanceState, so the user's
			// fragment state carries over into the new activity.
			if (savedInstanceState != null)
			{
				fragment = getSupportFragmentManager().getFragment(savedInstanceState, "mFragment");
			}
			else
			{
				fragment = new SelfieStickerFragment();
			}

			replaceFragment(fragment, false);
		}
	}

	@Override
	protected void onStop()
	{
		super.onStop();
	}

	/**
	 * Without addToStack the container content is replaced with no back-stack entry, so Back
	 * leaves the activity rather than returning to an earlier fragment.
	 */
	protected void replaceFragment(Fragment fragment, boolean addToStack)
	{
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		transaction.replace(R.id.fragment_container, fragment);
		transaction.show(fragment);
		if (addToStack)
		{
			transaction.addToBackStack(null);
		}
		transaction.commit();
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus)
	{
		super.onWindowFocusChanged(hasFocus);

		if (hasFocus)
		{
			getSelfieStickerFragment().onWindowFocusChanged();
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		getSupportFragmentManager().putFragment(outState, "mFragment", getSelfieStickerFragment());
	}

	/**
	 * Casts whatever sits in fragment_container; onWindowFocusChanged and onSaveInstanceState rely
	 * on it being a SelfieStickerFragment.
	 */
	private SelfieStickerFragment getSelfieStickerFragment()
	{
		return (SelfieStickerFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_container);
	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	private void showSystemUI()
	{
		getWindow().getDecorView().setSystemUiVisibility(
				View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
	}
}
