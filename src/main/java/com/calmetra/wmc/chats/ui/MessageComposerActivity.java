package com.calmetra.wmc.chats.ui;

import android.os.Bundle;

import com.calmetra.wmc.BaseActivity;
import com.calmetra.wmc.components.actionbar.ActionBar;

import it.fastweb.tryllo.R;

/**
 * Screen that hosts the new message composer; the fragment reads the intent's action and extras.
 */
public class MessageComposerActivity extends BaseActivity {

    public MessageComposerActivity() {
        TAG = "MessageComposerActivity";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.chat_activity);

        if (savedInstanceState == null) {
            MessageComposerFragment fragment =
                    MessageComposerFragment.newInstance(getIntent().getAction(), getIntent().getExtras());
            getSupportFragmentManager().beginTransaction().replace(R.id.chat_screen_container, fragment, TAG).commit();
        }
    }

    /**
     * Get the action bar object in order to change some of its properties
     *
     * @return The {@link ActionBar} instance
     */
    public ActionBar getActionbar() {
        return (ActionBar) findViewById(R.id.action_bar);
    }
}
