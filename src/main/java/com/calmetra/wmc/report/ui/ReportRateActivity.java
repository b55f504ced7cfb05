/*
 * Screen that shows the rate and report options, hosting a ReportRateFragment under a top action
 * bar; on phones the bar shows a Back action titled with the screen name, and on tablets it is
 * hidden.
 */
package com.calmetra.wmc.report.ui;

import android.os.Bundle;
import android.view.View;

import com.calmetra.wmc.BaseActivity;
import com.calmetra.wmc.components.actionbar.Action;
import com.calmetra.wmc.components.actionbar.ActionBar;
import com.calmetra.wmc.utils.DeviceUtils;

import it.fastweb.tryllo.R;

public class ReportRateActivity extends BaseActivity
{
  public ReportRateActivity()
  {
    TAG = "ReportRateActivity";
  }

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.report_activity);

    setupActionBar();

    // On recreation the fragment manager restores the fragment it already had, so adding one only
    // when there is no saved state avoids a second copy.
    if (savedInstanceState == null)
    {
      ReportRateFragment fragment = new ReportRateFragment();
      // Passes the launching intent's extras on as the fragment's arguments.
      fragment.setArguments(getIntent().getExtras());
      getSupportFragmentManager()
              .beginTransaction()
              .replace(R.id.activity_report_fragment_container, fragment)
              .commit();
    }
  }

  private void setupActionBar()
  {
    ActionBar actionBar = (ActionBar) findViewById(R.id.activity_report_action_bar);

    // Only show the action bar when in non tablet mode
    if (!DeviceUtils.isTablet())
    {
      actionBar.setDisplayOptions(35);
      actionBar.setBackAction(new Action("Back").setTitle(getString(R.string.rate_and_report_activity)).setAction(
              new Action.IAction()
              {
                @Override
                public void execute()
                {
                  // Back closes only this activity.
                  finish();
                }
              }));
    }
    else
    {
      actionBar.setVisibility(View.GONE);
    }
  }
}
