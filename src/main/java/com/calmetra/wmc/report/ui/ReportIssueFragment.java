/*
 * Lets the user write an issue report of up to 500 characters, optionally attach phone data, and
 * send it by email, over HTTP, or by a choice between the two, as the feedback mode read from
 * configuration decides. The text field, the attach checkbox and the top action bar's Send action
 * are linked: a change in the text or the checkbox re-evaluates whether Send is enabled, and a
 * text watcher keeps a character counter current. The last counted length is saved with the
 * instance state and restored before the views are set up. The watcher is attached only while the
 * fragment is resumed.
 */
package com.calmetra.wmc.report.ui;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.calmetra.wmc.BaseActivity;
import com.calmetra.wmc.BaseFragment;
import com.calmetra.wmc.components.actionbar.Action;
import com.calmetra.wmc.components.actionbar.ActionBar;
import com.calmetra.wmc.debugtools.LogHttpReportIssueTask;
import com.calmetra.wmc.debugtools.LogSenderTask;
import com.calmetra.wmc.dialogs.DialogManager;
import com.calmetra.wmc.dialogs.DialogParams;
import com.calmetra.wmc.dialogs.ICustomDialogAction;
import com.calmetra.wmc.utils.Utils;

import it.fastweb.tryllo.R;

public class ReportIssueFragment extends BaseFragment
{
  /**
   * Assigned in setUIComponents; getUserInput and the watcher calls made from onResume and onPause
   * rely on it being set by then.
   */
  private EditText mEtUserInput;

  /**
   * Written as a side effect of every onTextChanged call and saved in onSaveInstanceState, so the
   * counter can be redrawn after recreation before the watcher is attached again.
   */
  private int mMessageActualLength = 0;

  private TextWatcher mTextWatcher;

  /**
   * Read only when Send is pressed, so the mode loaded in onActivityCreated decides which sender
   * runs.
   */
  private SendFeedbackUtils.SendFeedbackMode mMode;

  public static ReportIssueFragment newInstance()
  {
    return new ReportIssueFragment();
  }

  public ReportIssueFragment()
  {
    TAG = "ReportIssueFragment";
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    return inflater.inflate(R.layout.report_issue, container, false);
  }

  @Override
  public void onActivityCreated(Bundle bundle)
  {
    super.onActivityCreated(bundle);

    // Get feedback mode
    mMode = SendFeedbackUtils.SendFeedbackMode.fromConfig("Feedback",
                                                          "send_feedback_mode");

    // Create text watcher to present the number of characters that the user has writen
    mTextWatcher = new TextWatcher()
    {
      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after)
      {
      }

      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count)
      {
        // Send enabled state is refreshed only on pure insertions (before is 0) or pure deletions
        // (count is 0); a replacement of some characters by others skips it. Typing "a" into an
        // empty field gives before 0, count 1, so the button is refreshed and the counter then
        // shows 1 of 500.
        if ((before == 0) || (count == 0))
        {
          updateSendButton();
        }

        updateCharCounter(mMessageActualLength = s.length());
      }

      @Override
      public void afterTextChanged(Editable s)
      {

      }
    };

    // Check if UI is supposed to be restored
    if (bundle != null)
    {
      // Restores the saved length so setUIComponents can draw the counter right away; the field
      // text itself is not restored here.
      mMessageActualLength = bundle.getInt("message_actual_length", 0);
    }

    setUIComponents();
  }

  @Override
  public void onResume()
  {
    super.onResume();

    // Registered only from here to onPause, so text changes made before onResume do not pass
    // through the watcher; the saved length covers the counter for that case.
    mEtUserInput.addTextChangedListener(mTextWatcher);
    // The Send action is built again, its view too, now that any restored message is in place.
    ((ReportIssueActivity) getActivity()).getTopActionBar().newActionsTransaction()
            .addAction(getSendAction())
            .commit();
  }

  @Override
  public void onPause()
  {
    // Removed before super.onPause to mirror the add in onResume; without it each resume would add
    // another copy of the same watcher.
    mEtUserInput.removeTextChangedListener(mTextWatcher);

    super.onPause();
  }

  @Override
  public void onSaveInstanceState(Bundle outState)
  {
    // Remember the last counted message state
    outState.putInt("message_actual_length", mMessageActualLength);

    super.onSaveInstanceState(outState);
  }

  private void setUIComponents()
  {
    if (getView() != null)
    {
      // Filled only when the view exists; later methods call getView() without a check and expect
      // this to have run.
      mEtUserInput = (EditText) getView().findViewById(R.id.rate_and_report_report_issue_et_feedback);
      // The filter cap must equal the 500 shown by updateCharCounter, or the counter would show a
      // limit the field does not enforce.
      mEtUserInput.setFilters(new InputFilter[]{
              new InputFilter.LengthFilter(500)
      });

      setupActionBar();

      CheckBox cbAttachPhoneData = (CheckBox) getView().findViewById(R.id.rate_and_report_report_issue_cb_attach);
      cbAttachPhoneData.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
      {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
        {
          updateSendButton();
        }
      });

      // Uses the restored length, which stays 0 on a first creation.
      updateCharCounter(mMessageActualLength);
    }
  }

  private void updateCharCounter(int characters)
  {
    // Shows the count against the fixed 500 limit, formatted by the send_feedback_char_counter
    // string.
    TextView tvCharCounter = (TextView) getView().findViewById(R.id.rate_and_report_report_issue_et_char_counter);
    tvCharCounter.setText(getString(R.string.send_feedback_char_counter,
                                    characters,
                                    500));
  }

  private void setupActionBar()
  {
    // The cast requires the fragment to be hosted by ReportIssueActivity.
    ActionBar actionBar = ((ReportIssueActivity) getActivity()).getTopActionBar();
    actionBar.setDisplayOptions(35);
    actionBar.setBackAction(
            getBackAction().setTitle(getString(R.string.rate_and_report_report_issue)));
    // Send starts enabled or disabled by the current text and checkbox state, through
    // getSendAction.
    actionBar.newActionsTransaction()
            .addAction(getSendAction())
            .commit();
  }

  private void updateSendButton()
  {
    ActionBar actionBar = ((ReportIssueActivity) getActivity()).getTopActionBar();
    final boolean enabled = isSendButtonEnabled();
    // Finds the view by the "Send" id given in getSendAction; the two strings must match.
    actionBar.getActionView("Send").setEnabled(enabled);
  }

  private Action getBackAction()
  {
    return new Action("Back")
            .setAction(new Action.IAction()
            {
              @Override
              public void execute()
              {
                getActivity().finish();
              }
            });
  }

  /**
   * Builds a fresh Action on each call; onResume and setupActionBar both add one, each taking the
   * enabled state current at that moment.
   */
  private Action getSendAction()
  {
    final boolean enabled = isSendButtonEnabled();
    return new Action("Send")
            .setTitle(R.string.dialog_send)
            .setEnabled(enabled)
            .setIcon(BaseActivity.getAttributeId(R.attr.actionBarReportIssueSendIcon))
            .setAction(new Action.IAction()
            {
              @Override
              public void execute()
              {
                // EMAIL and HTTP send straight away; HTTP_AND_EMAIL leaves the choice to the user
                // through showSendLogsDialog.
                switch (mMode)
                {
                  case EMAIL:
                    // Send email
                    new LogSenderTask(getActivity())
                            .subject(getSubject())
                            .userText(getUserInput())
                            .includeAppInfo(true)
                            .attachLogs(attachPhoneData())
                            .finishCurrentActivity(true)
                            .execute();
                    break;
                  case HTTP:
                    // Send logs over HTTP
                    new LogHttpReportIssueTask(getActivity(),
                                               getUserInput(),
                                               attachPhoneData())
                            .execute();
                    break;
                  case HTTP_AND_EMAIL:
                    showSendLogsDialog();
                    break;
                }
              }
            });
  }

  private void showSendLogsDialog()
  {
    // A high priority list dialog whose two items repeat the EMAIL and HTTP branches of the Send
    // action.
    DialogParams.Builder builder = new DialogParams.Builder(DialogParams.CustomDialogType.DIALOG_LIST,
                                                            DialogParams.PriorityLevel.PRIORITY_HIGH)
            .dialogId("dialog_fragment_send_logs")
            .title(getString(R.string.setting_email_logs_title))
            .addItem(getString(R.string.social_email), new ICustomDialogAction()
            {
              @Override
              public void onSelection(final DialogFragment dialog)
              {
                // Send email
                new LogSenderTask(getActivity())
                        .subject(getSubject())
                        .userText(getUserInput())
                        .includeAppInfo(true)
                        .attachLogs(attachPhoneData())
                        .finishCurrentActivity(true)
                        .execute();
              }
            })
            .addItem(getString(R.string.dialog_sms_inputmode_auto), new ICustomDialogAction()
            {
              @Override
              public void onSelection(final DialogFragment dialog)
              {
                // Send logs over HTTP
                new LogHttpReportIssueTask(getActivity(),
                                           getUserInput(),
                                           attachPhoneData())
                        .execute();
              }
            });

    DialogManager.createDialog(builder.build());
  }

  private boolean isSendButtonEnabled()
  {
    // True when the trimmed text is non-empty or the attach box is ticked; "   " with the box
    // clear gives false, so Send is disabled.
    return !TextUtils.isEmpty(getUserInput()) || attachPhoneData();
  }

  private String getSubject()
  {
    // Joins the report label, the app name and the version, for example "<label>: <app name>
    // v<version name>".
    return getString(R.string.rate_and_report_report_issue)
            + ": "
            + getString(R.string.app_name)
            + " v"
            + Utils.getAppVersionName();
  }

  private String getUserInput()
  {
    // Trimmed, so text made only of whitespace counts as empty for the Send check and is sent
    // without its outer spaces.
    return mEtUserInput.getText().toString().trim();
  }

  private boolean attachPhoneData()
  {
    // Looked up on every call, so it needs the fragment's view to exist.
    CheckBox cbAttachPhoneData = (CheckBox) getView().findViewById(R.id.rate_and_report_report_issue_cb_attach);
    return cbAttachPhoneData.isChecked();
  }
}
