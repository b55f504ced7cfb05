/*
 * Hosts a chat screen whose fragment comes from the subclass, and forwards activity events to that
 * fragment. The fragment sits in R.id.chat_screen_container and is read back with getFragment.
 * Call updates are received only between onResume and onPause. An upgrade to video opens the call
 * screen and closes this one. The other call callbacks do nothing. Activity results are split
 * between the social callback manager, the share state and the superclass.
 */
package com.calmetra.wmc.chats.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;

import com.dortatra.wcl.ReportManagerAPI;
import com.dortatra.wcl.URI;
import com.calmetra.wmc.BaseActivity;
import com.calmetra.wmc.BaseFragment;
import com.calmetra.wmc.calls.CallsManager;
import com.calmetra.wmc.calls.cb.ICallUpdate;
import com.calmetra.wmc.calls.entities.WmcCall;
import com.calmetra.wmc.components.actionbar.ActionBar;
import com.calmetra.wmc.social.SocialUtils;
import com.calmetra.wmc.social.SocialValues;
import com.calmetra.wmc.utils.IntentCreator;

import it.fastweb.tryllo.R;

/**
 * This base class aggregates the operations shared by the chat screens.
 */
public abstract class BaseChatActivity extends BaseActivity implements ICallUpdate {

    /**
     * Called on the first creation and again on every new intent, so each call should return a
     * fresh instance.
     */
    protected abstract BaseChatFragment createChatFragment();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.chat_activity);

        // On recreation the fragment manager restores the existing fragment; replacing it here
        // would throw away its restored state.
        if (savedInstanceState == null) {
            BaseFragment fragment = createChatFragment();
            getSupportFragmentManager().beginTransaction().replace(R.id.chat_screen_container, fragment, TAG).commit();
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        // register calls update event
        CallsManager.getInstance().subscribeCallUpdateEvent(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // unregister calls update event
        CallsManager.getInstance().unsubscribeCallUpdateEvent(this);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        // The commit in onCreate is asynchronous, so the container may not hold a fragment yet.
        if (getFragment() != null)
            getFragment().setFragmentHasFocus(hasFocus);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {

        boolean handled = getFragment().handleKeyUp(keyCode);
        // The fragment gets the key first; the superclass sees only keys the fragment did not
        // handle.
        return handled ? true : super.onKeyUp(keyCode, event);
    }

    public BaseChatFragment getFragment() {
        // Returns null if the container holds no fragment.
        return (BaseChatFragment) getSupportFragmentManager().findFragmentById(R.id.chat_screen_container);
    }

    /**
     * Get the action bar object in order to change some of its properties
     *
     * @return The {@link ActionBar} instance
     */
    public ActionBar getActionbar() {
        return (ActionBar) findViewById(R.id.action_bar);
    }

    /**
     * Get the bottom action bar
     *
     * @return The {@link ActionBar} instance
     */
    public ActionBar getBottomActionbar() {
        return (ActionBar) findViewById(R.id.bottom_action_bar);
    }

    /**
     * Default on activity result
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Check if activity execution was successful
        if (resultCode != Activity.RESULT_OK) {
            // Results other than OK are only logged; none reach the superclass or the share state.
            ReportManagerAPI.warn(TAG, "onActivityResult. resultCode= " + resultCode);
        } else {
            switch (requestCode) {
                case 50: {
                    // Request code 50 goes only to the social callback manager and skips the
                    // superclass.
                    SocialUtils.getCallbackManager().onActivityResult(requestCode, resultCode, data);
                    break;
                }
                default: {
                    if (data != null) {
                        String action = data.getAction();

                        // Check if request executed was the Dropbox
                        if (action != null && action.equals("com.dropbox.android.file_added")) {
                            SocialUtils.sLastShareState.state = SocialValues.ShareState.SHARE_STATE_SUCCESS;
                            // A Dropbox file-added result marks the last share as successful and
                            // breaks out, so the superclass is not called for it.
                            break;
                        } else {
                            // Any other returned data resets the last share to no id and no state
                            // before reaching the superclass. Null data skips this reset.
                            SocialUtils.sLastShareState.id = -1;
                            SocialUtils.sLastShareState.state = SocialValues.ShareState.SHARE_STATE_NONE;
                        }
                    }
                    super.onActivityResult(requestCode, resultCode, data);
                }
            }
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // Must come before the log and the fragment creation, so both see the new intent through
        // getIntent().
        setIntent(intent);

        ReportManagerAPI.debug(TAG, "onNewIntent action:" + getIntent().getAction() + ". Extras: " + getIntent().getExtras());
        BaseChatFragment fragment = createChatFragment();

        getSupportFragmentManager().beginTransaction().replace(R.id.chat_screen_container, fragment).commit();
    }

    @Override
    public void onUpgradeToVideoCall() {
        ReportManagerAPI.debug(TAG, "on upgrade to video call while in chat screen, dismiss activity");

        WmcCall call = CallsManager.getInstance().getCurrentCall();
        // Without a current call or peer, the method returns and the chat screen stays open.
        if (call == null) {
            ReportManagerAPI.warn(TAG, "invalid call");
            return;
        }

        URI uri = call.getPeer();
        if (uri == null) {
            ReportManagerAPI.warn(TAG, "invalid call peer");
            return;
        }

        ReportManagerAPI.info(TAG, "open call screen with current call: " + uri);

        Intent intentCallScreen = IntentCreator.Calls.ongoingCallIntent(uri);
        startActivity(intentCallScreen);
        // Finishing after starting the call screen takes the chat off the back stack.
        finish();
    }

    @Override
    public void onDowngradeToVoiceCall() {
        // not applicable
    }

    @Override
    public void onUpdateCall() {
        // not applicable
    }

    @Override
    public void onUpdateCallFailed() {
        // not applicable
    }

    @Override
    public void onMuteToggled() {
        // not applicable
    }

}
