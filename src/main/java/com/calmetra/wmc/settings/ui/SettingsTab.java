/*
 * Acts as the "More" tab button, whose label, icon and enabled state follow device, Wi-Fi and
 * session state. subscribe attaches it to session registration, connectivity and VoWifi events and
 * applies the current registration state at once, and unsubscribe detaches all three. Every UI
 * update is posted to the hosting activity, so the view's context must be an Activity. When a
 * registration update finds the session registered while the master switch is off, it asks the
 * control manager to unregister.
 */
package com.calmetra.wmc.settings.ui;

import android.app.Activity;
import android.content.Context;
import android.support.v4.app.FragmentActivity;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dortatra.wcl.ReportManagerAPI;
import com.dortatra.wcl.Session;
import com.dortatra.wcl.SessionAPI;
import com.calmetra.wmc.BaseActivity;
import com.calmetra.wmc.ITab;
import com.calmetra.wmc.components.TabUtils;
import com.calmetra.wmc.control.ControlManager;
import com.calmetra.wmc.utils.DeviceUtils;
import com.calmetra.wmc.utils.Preferences;
import com.calmetra.wmc.vowifi.VoWifiManager;
import com.calmetra.wmc.vowifi.cb.IVoWifiEvent;

import it.fastweb.tryllo.R;

/**
 * Class to control the Settings tab view properties and actions to make it have
 * a valid tab behaviour
 */
public class SettingsTab extends RelativeLayout implements SessionAPI.EventRegistrationCallback,
        ITab, DeviceUtils.IConnectivityListener, IVoWifiEvent {


    /**
     * True is the device has connectivity, false otherwise
     */
    private boolean mHasConnectivity = true;

    /**
     * Class constructor
     *
     * @param context         Context instance
     * @param attrs           Attributes
     * @param defStyleAttr    Def style attribute
     */
    public SettingsTab(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Class constructor
     *
     * @param context Context instance
     */
    public SettingsTab(Context context) {
        this(context, null, 0);
    }

    /**
     * Class constructor
     *
     * @param context Context instance
     * @param attrs   Attributes
     */
    public SettingsTab(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        // Refreshes the icon each time the tab becomes visible, since Wi-Fi state may have changed
        // while it was hidden.
        if (visibility == View.VISIBLE) {
            updateIcon();
        }
    }

    @Override
    public void initView() {
        // On phones the tab takes half-weight width inside its LinearLayout parent, and on tablets
        // the existing layout parameters are kept.
        if (!DeviceUtils.isTablet()) {
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, 0.5f);
            setLayoutParams(lp);
        }

        TextView tvName = (TextView) findViewById(R.id.bubble_text);
        int name = getName();
        tvName.setText(name);

        ImageView ivIcon = (ImageView) findViewById(R.id.icon);
        ivIcon.setImageResource(getIcon());
    }

    /**
     * Updates the icon in the UI thread
     */
    private void updateIcon() {
        // The context is cast to Activity to post to the UI thread. Nothing is posted once that
        // activity is finishing.
        if (getContext() != null && !((Activity) getContext()).isFinishing()) {
            ((Activity) getContext()).runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    ImageView ivIcon = (ImageView) findViewById(R.id.icon);
                    ivIcon.setImageResource(getIcon());
                }
            });
        }
    }

    /**
     * Getter method for the name of the setting tab
     *
     * @return Name of the tab
     */
    private int getName() {
        return R.string.tab_more;
    }

    /**
     * Getter method for the icon of the setting tab
     *
     * @return Icon of the tab
     */
    private int getIcon() {
        // Chooses from three icons: a phone on a known enabled Wi-Fi gets the VoWifi icon, a
        // tablet gets the tab icon, and any other phone gets the status icon. Each is resolved
        // through a theme attribute.
        if (!DeviceUtils.isTablet() && VoWifiManager.getInstance().isDeviceConnectedToKnownEnabledWifi()) {
            return BaseActivity.getAttributeId(R.attr.statusVoWifiIcon);
        } else {
            return BaseActivity.getAttributeId(DeviceUtils.isTablet() ? R.attr.tabMore : R.attr.statusIcon);
        }
    }

    @Override
    public void show() {
        // Shows the fragment tagged "More" in the hosting activity.
        TabUtils.showFragment((FragmentActivity) getContext(), "More");
    }

    @Override
    public void subscribe() {
        // Register events callbacks
        SessionAPI.subscribeRegistrationEvent(this);
        DeviceUtils.subscribeConnectivityEvents(this);

        // Applies the current state right away instead of waiting for the next registration event.
        Session.SessionState currentState = SessionAPI.getSessionState();
        updateRegistrationState(currentState);

        VoWifiManager.getInstance().subscribe(this);
    }

    @Override
    public void unsubscribe() {
        // Unregister events callbacks
        SessionAPI.unsubscribeRegistrationEvent(this);
        VoWifiManager.getInstance().unsubscribe(this);
        DeviceUtils.unsubscribeConnectivityEvents(this);
    }

    /*********************************************************************************************
     * SessionAPI callback implementation
     ********************************************************************************************/

    @Override
    public void onEventRegistration(Session.SessionState sessionState, Session.SessionRegistrationError sessionRegistrationError,
                                    int reasonCause) {
        ReportManagerAPI.debug("SettingsTab", "onEventRegistration. state=" + sessionState + "; errorCode=" + sessionRegistrationError +
                "; reasonCause=" + reasonCause);
        // Only the state is used, and the error and reason are only logged.
        updateRegistrationState(sessionState);
    }

    /**
     * Update the registration state, in the right thread
     *
     * @param sessionState SessionState
     */
    private void updateRegistrationState(final Session.SessionState sessionState) {
        ReportManagerAPI.debug("SettingsTab", "updateRegistrationState. state=" + sessionState);
        if (getContext() != null) {

            // Update UI
            ((Activity) getContext()).runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    // Reads the state again when the runnable runs, so a state change between
                    // posting and running is not missed.
                    Session.SessionState currentState = SessionAPI.getSessionState();

                    // A registered session with the master switch off is unregistered here, and
                    // the tab then shows itself as disabled.
                    if (currentState == Session.SessionState.REG_STATE_REGISTERED &&
                            !Preferences.isMasterSwitchEnabled()) {
                        ReportManagerAPI.debug("SettingsTab", "SettingsTab.updateRegistrationState request unregister session");
                        ControlManager.getInstance().unregisterSession();
                    }

                    // Name:
                    TextView tvName = (TextView) findViewById(R.id.bubble_text);
                    int name = getName();
                    tvName.setText(name);

                    // Icon:
                    ImageView ivIcon = (ImageView) findViewById(R.id.icon);
                    // The icon is enabled only while the session is registered, and any other
                    // state shows it as disabled.
                    ivIcon.setEnabled(currentState == Session.SessionState.REG_STATE_REGISTERED);
                }

            });
        }
    }

    @Override
    public void onDisconnect() {
        updateIcon();
    }

    @Override
    public void onConnectionEstablishedToKnownWifi() {
        updateIcon();
    }

    @Override
    public void onKnownWifiStateUpdate() {
        updateIcon();
    }

    @Override
    public void onConnectivityChanged(boolean connected, boolean reconnecting) {
        mHasConnectivity = DeviceUtils.isConnected();
        // Rebuilds the whole view, which resets the layout parameters, the label and the icon.
        initView();
    }
}
