/*
 * Sets up the in-call dialer keypad. It inflates the dialer layout and picks which of two
 * containers hosts the keypad, based on device type and orientation. Each key press becomes a DTMF
 * tone sent to the current call's peer, not a local sound.
 */
package com.calmetra.wmc.calls.ui;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dortatra.wcl.ReportManagerAPI;
import com.calmetra.wmc.calls.CallsManager;
import com.calmetra.wmc.calls.entities.WmcCall;
import com.calmetra.wmc.utils.DeviceUtils;

import it.fastweb.tryllo.R;

public class CallsOngoingCallFragmentDialer extends CallsBaseDialerFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_INFO, TAG, "Entered onCreateView");
        final View layoutView = inflater.inflate(R.layout.call_incall_dialer, container, false);

        return layoutView;
    }

    @Override
    protected void setUIComponents() {
        View dialerBg;
        // Phones swap containers with orientation: landscape shows the panel and hides the
        // background, and portrait does the reverse. Tablets always use the background and hide
        // the panel.
        boolean isLandscape =
                (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE);

        // Choose the dialer container according to device type and orientation
        if (DeviceUtils.isTablet()) {
            getView().findViewById(R.id.ongoing_dialer_panel).setVisibility(View.GONE);
            dialerBg = getView().findViewById(R.id.ongoing_dialer_background);
        } else {
            getView().findViewById(
                    isLandscape ? R.id.ongoing_dialer_background : R.id.ongoing_dialer_panel)
                     .setVisibility(View.GONE);
            dialerBg = getView().findViewById(
                    isLandscape ? R.id.ongoing_dialer_panel : R.id.ongoing_dialer_background);
        }
        dialerBg.setVisibility(View.VISIBLE);
        setUIDialer(dialerBg, isLandscape);
        disableNumberFormat();
    }

    /**
     * Does nothing when no call is current, so keys pressed after the call has ended are dropped.
     */
    @Override protected void playSound(String key) {
        WmcCall call = CallsManager.getInstance().getCurrentCall();
        if (null != call) {
            CallsManager.getInstance().dialDTMF(call.getPeer(), key);
        }
    }
}
