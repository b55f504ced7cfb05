/*
 * Drives the calls tab button on the tablet navigation bar, showing a dialer, incoming, outgoing
 * or running-call state through an icon, a text, a text colour, an indicator and a missed-call
 * count. The constructor resolves theme values once, setCallIconLayout binds the views, and the
 * state methods then go through updateCallIconInfo and updateCallIconAndText, which post view
 * changes to the activity's UI thread. Once started, a Timer polls CallsManager every second on a
 * background thread and picks the state from the current call's state, direction and hold status
 * until stopTimer cancels it.
 */
package com.calmetra.wmc.calls.ui.tablet;

import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.dortatra.wcl.COMLib;
import com.dortatra.wcl.CallDefinitions;
import com.calmetra.wmc.TabNavActivity;
import com.calmetra.wmc.calls.CallsManager;
import com.calmetra.wmc.calls.entities.WmcCall;
import com.calmetra.wmc.calls.utils.CallUtils;
import com.calmetra.wmc.components.FontTextView;
import com.calmetra.wmc.utils.CompatibilityUtils;
import com.calmetra.wmc.utils.Utils;

import it.fastweb.tryllo.R;

import java.util.Timer;
import java.util.TimerTask;

public class CallsTabletCallButton {
    /**
     * Null when no polling is active; startTimer and stopTimer use this to avoid stacking timers.
     */
    private Timer mDurationTimer;
    private TabNavActivity mTabNavActivity;
    private RelativeLayout mCallLayout;
    private ImageView mCallIcon, mCallIconIndicator;
    private FontTextView mCallIconText, mCallIconNotifications;
    private int mCallDefaultIcon, mCallVideoIcon, mDialerIcon;
    private int mDialerColorResourceId, mCallsColorResourceId;

    public CallsTabletCallButton(TabNavActivity tabNav) {
        // One TypedValue is reused for every lookup; each resourceId is read right after its
        // resolveAttribute call, before the next lookup overwrites it.
        TypedValue typedValue = new TypedValue();
        mTabNavActivity = tabNav;
        mTabNavActivity.getTheme().resolveAttribute(R.attr.tabCallVoice, typedValue, true);
        mCallDefaultIcon = typedValue.resourceId;
        mTabNavActivity.getTheme().resolveAttribute(R.attr.tabCallVideo, typedValue, true);
        mCallVideoIcon = typedValue.resourceId;
        mTabNavActivity.getTheme().resolveAttribute(R.attr.tabCallDialer, typedValue, true);
        mDialerIcon = typedValue.resourceId;
        mTabNavActivity.getTheme().resolveAttribute(R.attr.callTabDialerColor, typedValue, true);
        // Despite the field names, the two colour fields hold what CompatibilityUtils.getColor
        // returns and are passed straight to setTextColor.
        mDialerColorResourceId = CompatibilityUtils.getColor(typedValue.resourceId);
        mTabNavActivity.getTheme().resolveAttribute(R.attr.callColorTabDialerColor, typedValue, true);
        mCallsColorResourceId = CompatibilityUtils.getColor(typedValue.resourceId);
    }

    /**
     * Creates the call layout associated to the tab.
     *
     * @param callLayout {@link RelativeLayout}
     */
    public void setCallIconLayout(RelativeLayout callLayout) {
        mCallLayout = callLayout;
        // Views are looked up only when both the layout and the activity exist; the later UI
        // runnables dereference these views, so this method has to run before the other update
        // methods.
        if (mCallLayout != null && mTabNavActivity != null) {
            mCallIcon = (ImageView) mCallLayout.findViewById(R.id.call_icon);
            mCallIconText = (FontTextView) mCallLayout.findViewById(R.id.call_time);
            mCallIconIndicator = (ImageView) mCallLayout.findViewById(R.id.call_icon_indicator);
            mCallIconNotifications = (FontTextView) mCallLayout.findViewById(R.id.call_icon_notification);
        }
        // Binding always ends by putting the button into the dialer state with the indicator
        // hidden.
        updateCallIconInfo(CallUtils.TimerState.stateToString(CallUtils.TimerState.DIALER), mDialerIcon, false, mDialerColorResourceId, CallUtils.TimerState.DIALER);
    }

    /**
     * Updates call layout components.
     *
     * @param text Text to be set
     * @param icon Icon to be set
     * @param indicator Visibility indicator state
     * @param color Font color to be set
     */
    private void updateCallIconInfo(final String text, final int icon, final boolean indicator, final int color,
                                    final CallUtils.TimerState currentCallState) {
        if (mTabNavActivity != null) {
            // Callers include the Timer thread, so every view change here is posted to the UI
            // thread.
            mTabNavActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    updateCallIconAndText(icon, text, color, currentCallState);
                    if (indicator) {
                        mCallIconIndicator.setVisibility(View.VISIBLE);
                    } else {
                        mCallIconIndicator.setVisibility(View.INVISIBLE);
                    }
                    mCallLayout.setVisibility(View.VISIBLE);
                }
            });
        }
    }

    private void updateCallIconInfo(int icon, boolean indicator, int color, CallUtils.TimerState currentCallState) {
        // Passes empty text; updateCallIconAndText ignores the text for every state except
        // ONGOING, so the incoming and outgoing labels still appear.
        updateCallIconInfo("", icon, indicator, color, currentCallState);
    }

    /**
     * Resets call tab indicator info to its initial state.
     */
    public void resetCallIconInfo() {
        // Same dialer state as after binding, except that the indicator is left visible.
        updateCallIconInfo(CallUtils.TimerState.stateToString(CallUtils.TimerState.DIALER), mDialerIcon, true, mDialerColorResourceId, CallUtils.TimerState.DIALER);
    }

    /**
     * Hides the tab indicator.
     */
    public void hideTabIndicator() {
        if (mTabNavActivity != null) {
            mTabNavActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mCallIconIndicator.setVisibility(View.INVISIBLE);
                    mCallIcon.setSelected(false);
                    mCallIconText.setTextColor(mDialerColorResourceId);
                }
            });
        }
    }

    /**
     * Shows the tab indicator.
     */
    public void showTabIndicator() {
        if (mTabNavActivity != null) {
            mTabNavActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mCallIconIndicator.setVisibility(View.VISIBLE);
                    mCallIcon.setSelected(true);
                    mCallIconText.setTextColor(mCallsColorResourceId);
                }
            });
        }
    }

    /**
     * Checks if the tab is shown.
     *
     * @return true if tab is shown, false otherwise
     */
    public boolean isTabShown() {
        // The tab counts as shown only when the indicator is visible and the icon is selected, the
        // pair that showTabIndicator sets and hideTabIndicator clears.
        return mCallIcon != null && mCallIconIndicator != null && mCallIconIndicator.getVisibility() == View.VISIBLE && mCallIcon.isSelected();
    }

    /**
     * Updates call tab indicator components.
     *
     * @param duration Duration currently showed
     * @param icon Call icon to be showed
     */
    private void updateCallIconAndText(final int icon, final String duration, final int textColor, final CallUtils.TimerState currentCallState) {
        // Also runs on the Timer thread, so a finishing activity stops the update before anything
        // is posted.
        if (mTabNavActivity == null || mTabNavActivity.isFinishing()) {
            return;
        }
        String text = "";
        // Only ONGOING shows the caller's text (the duration or a hold label); INCOMING and
        // OUTGOING show their state label, and any other state falls back to the dialer label.
        switch (currentCallState) {
            case INCOMING:
                text = CallUtils.TimerState.stateToString(CallUtils.TimerState.INCOMING);
                break;
            case ONGOING:
                text = duration;
                break;
            case OUTGOING:
                text = CallUtils.TimerState.stateToString(CallUtils.TimerState.OUTGOING);
                break;
            default:
                text = CallUtils.TimerState.stateToString(CallUtils.TimerState.DIALER);
                break;
        }
        // Copied into a final local so the posted runnable can capture it.
        final String displayText = text;
        mTabNavActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mCallIconText.setText(displayText);
                mCallIconText.setTextColor(textColor);
                mCallIcon.setImageResource(icon);
            }
        });
    }

    /**
     * Updates the call tab number of notifications.
     *
     * @param notifications Number of missed calls
     */
    public void updateCallNotifications(long notifications) {
        // Touches the view directly instead of posting, so it needs to be called on the UI thread;
        // a count of zero or less hides the badge, and 3 shows "3".
        if (mCallIconNotifications != null) {
            if (notifications > 0) {
                mCallIconNotifications.setText(Long.toString(notifications));
                mCallIconNotifications.setVisibility(View.VISIBLE);
            } else {
                mCallIconNotifications.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Updates call tab indicator on incoming calls.
     *
     * @param callType Type of the incoming call
     */
    public void onIncomingCall(CallDefinitions.CallType callType) {
        updateCallIconInfo(getTabIndicatorCallIcon(callType), false, mCallsColorResourceId, CallUtils.TimerState.INCOMING);
    }

    /**
     * Updates call tab indicator on outgoing calls.
     *
     * @param callType Type of the outgoing call
     */
    public void onOutgoingCall(CallDefinitions.CallType callType) {
        updateCallIconInfo(getTabIndicatorCallIcon(callType), false, mCallsColorResourceId, CallUtils.TimerState.OUTGOING);
    }

    /**
     * Updates call tab indicator timer.
     *
     * @param callType Type of the call
     * @param time Duration of the current call
     */
    private void setCurrentTime(CallDefinitions.CallType callType, String time, CallUtils.TimerState currentCallState) {
        // The icon depends only on the call type; the state picks the colour and, in
        // updateCallIconAndText, the text.
        int callIcon = getTabIndicatorCallIcon(callType);
        switch (currentCallState) {
            // Every active state uses the calls colour; only other states get the dialer colour.
            case INCOMING:
            case ONGOING:
            case OUTGOING:
            updateCallIconAndText(callIcon, time, mCallsColorResourceId, currentCallState);
                break;
            default:
                updateCallIconAndText(callIcon, time, mDialerColorResourceId, currentCallState);
                break;
        }
    }

    /**
     * Returns the image to be used on call button.
     *
     * @param callType Type of the call
     * @return Image associated to the call type
     */
    private int getTabIndicatorCallIcon(CallDefinitions.CallType callType) {
        // Call types that are neither video nor voice keep the dialer icon.
        int icon = mDialerIcon;
        switch (callType) {
            case CALLTYPE_VIDEO_BREAKOUT:
            case CALLTYPE_VIDEO_ONLY_BREAKOUT:
            case CALLTYPE_VIDEO_ONLY:
            case CALLTYPE_VIDEO:
                icon = mCallVideoIcon;
                break;
            case CALLTYPE_VOICE_ONLY:
            case CALLTYPE_VOICE:
                icon = mCallDefaultIcon;
                break;
            default:
                break;
        }
        return icon;
    }

    /**
     * Starts call tab indicator timer.
     */
    public void startTimer() {
        // Calling this again while a timer exists has no effect.
        if (mDurationTimer == null) {
            mDurationTimer = new Timer();
            // Runs first with no delay and then every 1000 ms on the Timer's own thread.
            mDurationTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // When there is no current call, the tick changes nothing and leaves the last
                    // shown state in place.
                    final WmcCall call = CallsManager.getInstance().getCurrentCall();
                    if (call != null) {
                        switch (call.getCall().getState()) {
                            // States before the call is connected show the incoming or outgoing
                            // label, chosen by the call's direction.
                            case STATE_CALLING:
                            case STATE_CONNECTING:
                            case STATE_RINGING:
                                if (call.getDirection() == WmcCall.Direction.OUTGOING) {
                                    onOutgoingCall(call.getCallType());
                                } else {
                                    onIncomingCall(call.getCallType());
                                }
                                break;
                            default:
                                // Once connected, a non-empty hold label takes the place of the
                                // duration; without one, the running time from durationToString is
                                // shown.
                                String callOnHoldState = getCallOnHoldState();
                                if (callOnHoldState != null && !TextUtils.isEmpty(callOnHoldState)) {
                                    if (call.getCall().getId() == -1) {
                                        onOutgoingCall(call.getCallType());
                                    } else {
                                        setCurrentTime(call.getCallType(), callOnHoldState, CallUtils.TimerState.ONGOING);
                                    }
                                } else {
                                    setCurrentTime(call.getCallType(), Utils.durationToString(call.getCallTime()), CallUtils.TimerState.ONGOING);
                                }
                                break;
                        }
                    }
                }
            }, 0L, 1000L);
        }
    }

    /**
     * Stops call tab indicator timer.
     */
    public void stopTimer() {
        if (mDurationTimer != null) {
            // Cancelling stops further ticks, and clearing the field lets the next startTimer
            // create a new Timer.
            mDurationTimer.cancel();
            mDurationTimer = null;
        }
    }

    /**
     * Method used to return the current call hold state.
     *
     * @return The current call hold state
     */
    private String getCallOnHoldState() {
        String callOnHoldState = null;
        final WmcCall call = CallsManager.getInstance().getCurrentCall();
        // A call id of -1 yields null, so no hold label is shown for it.
        if (call != null && call.getCall().getId() != -1) {
            // Remote hold gets its own label, while local hold and MEDIASTATUS_NONE share the
            // on-hold label; any other audio status yields null, so the caller falls back to the
            // duration.
            switch (call.getAudioStatus()) {
                case MEDIASTATUS_REMOTE_HOLD:
                    callOnHoldState = COMLib.getContext().getString(R.string.call_remote_hold);
                    break;
                case MEDIASTATUS_LOCAL_HOLD:
                    callOnHoldState = COMLib.getContext().getString(R.string.call_on_hold);
                    break;
                case MEDIASTATUS_NONE:
                    callOnHoldState = COMLib.getContext().getString(R.string.call_on_hold);
                    break;
                default:
                    break;
            }
        }
        return callOnHoldState;
    }
}
