/*
 * Shows the issue-report screen: it lays out report_activity, and on a first creation places a new
 * ReportIssueFragment in the layout's fragment container, while getTopActionBar gives the fragment
 * the layout's action bar.
 */
package com.calmetra.wmc.report.ui;

import android.os.Bundle;

import com.calmetra.wmc.BaseActivity;
import com.calmetra.wmc.components.actionbar.ActionBar;

import it.fastweb.tryllo.R;

/**
 * Hosts ReportIssueFragment, which sets up this activity's action bar itself.
 */
public class ReportIssueActivity extends BaseActivity
{
  public ReportIssueActivity()
  {
    TAG = "ReportIssueActivity";
  }

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    // Set before the transaction because this layout holds the container the fragment goes into.
    setContentView(R.layout.report_activity);

    // On recreation the fragment manager restores the fragment itself.
    if (savedInstanceState == null)
    {
      ReportIssueFragment fragment = new ReportIssueFragment();
      // The caller's intent extras become the fragment's arguments, so the fragment sees what the
      // screen was opened with.
      fragment.setArguments(getIntent().getExtras());
      getSupportFragmentManager()
              .beginTransaction()
              .replace(R.id.activity_report_fragment_container, fragment)
              .commit();
    }
  }

  public ActionBar getTopActionBar()
  {
    return (ActionBar) findViewById(R.id.activity_report_action_bar);
  }
}
