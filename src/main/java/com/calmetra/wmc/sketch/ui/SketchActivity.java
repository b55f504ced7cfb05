/*
 * Hosts a SketchFragment in fragment_container and relays a result produced while it runs back to
 * the activity that started the sketch. On first launch the fragment is created fresh; on
 * recreation it is taken from the state bundle key "mFragment". Either way it is replaced into the
 * container without a back-stack entry. Before Jelly Bean the status bar is forced visible through
 * window flags, and from Jelly Bean on the stable-layout system UI flag is set instead.
 */
package com.calmetra.wmc.sketch.ui;

import android.annotation.TargetApi;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.WindowManager;

import com.calmetra.wmc.BaseActivity;

import it.fastweb.tryllo.R;

public class SketchActivity extends BaseActivity
{

	public SketchActivity()
	{
		TAG = "SketchActivity";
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
		else
		{
			// Show Status Bar
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
		}

		Intent intent = getIntent();
		if (intent != null)
		{
			Fragment fragment;

			if (savedInstanceState != null)
			{
				fragment = getSupportFragmentManager().getFragment(savedInstanceState, "mFragment");
			}
			else
			{
				fragment = new SketchFragment();
			}

			replaceFragment(fragment, false);
		}
	}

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
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// Saved under the same key that onCreate reads back on recreation.
		getSupportFragmentManager().putFragment(outState, "mFragment", getSketchFragment());
	}

	private SketchFragment getSketchFragment()
	{
		return (SketchFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_container);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);

		// Only an OK result for request code 19 is handled. Its FILE_PATH extra is copied into a
		// new intent and returned as this activity's OK result, and the activity finishes so the
		// caller receives the path.
		if (requestCode == 19 && resultCode == RESULT_OK)
		{
			String filePath = data.getStringExtra("it.fastweb.tryllo.intent.extra.FILE_PATH");
			Intent returnIntent = new Intent();
			returnIntent.putExtra("it.fastweb.tryllo.intent.extra.FILE_PATH", filePath);
			setResult(RESULT_OK, returnIntent);
			finish();
		}
	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	private void showSystemUI()
	{
		getWindow().getDecorView().setSystemUiVisibility(
				View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
	}
}
