/*
 * Shows a two-entry list, report an issue and send feedback, through the shared
 * SettingsListAdapter, each entry being a CustomSetting whose press opens its own screen. Each
 * entry's action is subscribed to this fragment and the adapter while the fragment is resumed and
 * released on pause. When the host activity is a SettingsListActivity, pressing an entry also
 * closes that host after starting the new screen.
 */
package com.calmetra.wmc.report.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.calmetra.wmc.BaseFragment;
import com.calmetra.wmc.settings.entities.BaseSetting;
import com.calmetra.wmc.settings.entities.CustomSetting;
import com.calmetra.wmc.settings.ui.SettingsListActivity;
import com.calmetra.wmc.settings.ui.SettingsListAdapter;
import com.calmetra.wmc.utils.IntentCreator;

import it.fastweb.tryllo.R;

import java.util.LinkedList;
import java.util.List;

public class ReportRateFragment extends BaseFragment
{
  /**
   * Created in setUiComponents from onActivityCreated, which runs before onResume and onPause, so
   * both can loop over it.
   */
  private SettingsListAdapter mAdapter;

  public ReportRateFragment()
  {
    TAG = "ReportRateFragment";
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    return inflater.inflate(R.layout.report_rate_layout, container, false);
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState)
  {
    super.onActivityCreated(savedInstanceState);

    setUiComponents();
  }

  @Override
  public void onResume()
  {
    super.onResume();
    // Each item's action gets this fragment and the adapter as subscribers for the time the
    // fragment is resumed.
    for (int i = 0; i < mAdapter.getCount(); i++)
    {
      mAdapter.getItem(i).getAction().setSubscribers(this, mAdapter);
    }
  }

  @Override
  public void onPause()
  {
    super.onPause();
    // Releases what onResume subscribed; the two loops must stay paired, or actions would keep
    // references to a paused fragment.
    for (int i = 0; i < mAdapter.getCount(); i++)
    {
      mAdapter.getItem(i).getAction().releaseSubscribers();
    }
  }

  private void setUiComponents()
  {
    ListView lvSettings = (ListView) getView().findViewById(R.id.rate_and_report_lv_settings);
    mAdapter = new SettingsListAdapter(this);
    lvSettings.setAdapter(mAdapter);

    setSettings();
  }

  private void setSettings()
  {
    // Order here is the list order: report issue first, send feedback second.
    List<BaseSetting> settings = new LinkedList<>();
    settings.add(getSettingRateReportIssue());
    settings.add(getSettingRateSendFeedback());

    // The adapter is told to redraw after its data is replaced.
    mAdapter.setData(settings);
    mAdapter.notifyDataSetChanged();
  }

  private CustomSetting getSettingRateReportIssue()
  {
    return new CustomSetting().setId("setting_report_issue")
                              .setTitle(R.string.rate_and_report_report_issue)
                              .setSubTitle(R.string.rate_and_report_report_issue_hint)
                              .setAction(new CustomSetting.CustomSettingAction()
                              {
                                @Override
                                public void onPress(Fragment fragment, BaseAdapter adapter, CustomSetting setting)
                                {
                                  // Uses the fragment passed to onPress, not the enclosing
                                  // instance, to start the screen and reach its activity.
                                  fragment.startActivity(IntentCreator.Report.openReportIssue(fragment.getActivity()));

                                  // Close the settings screen when opened from it
                                  if (fragment.getActivity() instanceof SettingsListActivity)
                                  {
                                    fragment.getActivity().finish();
                                  }
                                }
                              });
  }

  private CustomSetting getSettingRateSendFeedback()
  {
    return new CustomSetting().setId("setting_send_report")
                              .setTitle(R.string.rate_and_report_send_report)
                              .setSubTitle(R.string.rate_and_report_send_report_hint)
                              .setAction(new CustomSetting.CustomSettingAction()
                              {
                                @Override
                                public void onPress(Fragment fragment, BaseAdapter adapter, CustomSetting setting)
                                {
                                  // Same flow as the report issue entry, but opens the send
                                  // feedback screen.
                                  fragment.startActivity(IntentCreator.Report.openSendFeedback(fragment.getActivity()));

                                  // Close the settings screen when opened from it
                                  if (fragment.getActivity() instanceof SettingsListActivity)
                                  {
                                    fragment.getActivity().finish();
                                  }
                                }
                              });
  }
}
