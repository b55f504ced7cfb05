/*
 * Shows the conversation list, either the normal chats or the spam folder, chosen by a boolean
 * intent extra. setActionBar reads that extra on every creation to pick the icon and title.
 * setUIComponents adds the list fragment only on the first creation, passing the same flag in its
 * arguments.
 */
package com.calmetra.wmc.chats.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.calmetra.wmc.BaseActivity;
import com.calmetra.wmc.components.actionbar.Action;
import com.calmetra.wmc.components.actionbar.ActionBar;

import it.fastweb.tryllo.R;

/**
 * This activity holds the chat list screen elements.
 */
public class ChatListActivity
        extends BaseActivity
{
    /**
     * Screen constructor
     */
    public ChatListActivity()
    {
        // TAG is a field inherited from BaseActivity and is set here for this screen.
        TAG = "ChatListActivity";
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.chat_list_activity);

        // Runs on every creation, because the layout and its action bar are rebuilt even when the
        // fragment is restored.
        setActionBar();

        if (savedInstanceState == null)
        {
            setUIComponents();
        }
    }

    private void setUIComponents() {

        Fragment fragment = ChatListFragment.newInstance();
        Bundle argumentsBundle = new Bundle();
        // Copies the spam-folder flag into the fragment's arguments. A missing extra counts as
        // false, meaning the normal chat list.
        argumentsBundle.putBoolean("it.fastweb.tryllo.intent.extra.IS_SPAM_FOLDER",
                getIntent().getBooleanExtra("it.fastweb.tryllo.intent.extra.IS_SPAM_FOLDER", false));
        fragment.setArguments(argumentsBundle);

        getSupportFragmentManager().beginTransaction()
                .add(R.id.chat_list_fragment, fragment)
                .commit();

        executePendingTransactions(getSupportFragmentManager());
    }

    /**
     * Sets action bar components
     */
    private void setActionBar()
    {
        ActionBar actionBar = (ActionBar) findViewById(R.id.action_bar);

        // Action bar display options
        int displayOptions = 7;

        int titleRes = 0;

        boolean isSpamFolder = getIntent().getBooleanExtra("it.fastweb.tryllo.intent.extra.IS_SPAM_FOLDER", false);
        // Icon and title are chosen from the same flag, so the spam icon always comes with the
        // spam inbox title.
        if(!isSpamFolder) {
            actionBar.setIcon(BaseActivity.getAttributeId(R.attr.actionBarChatsIcon));
        } else {
            actionBar.setIcon(BaseActivity.getAttributeId(R.attr.actionBarSpamIcon));
        }

        if(isSpamFolder){
            titleRes = R.string.setting_spam_inbox_title;
        } else   {
            titleRes = R.string.tab_chat;
        }

        actionBar.setDisplayOptions(displayOptions);

        // The back action shows the chosen title and closes the activity when executed.
        actionBar.setBackAction(new Action("Back")

                .setTitle(titleRes).setAction(new Action.IAction()
                {
                    @Override
                    public void execute()

                    {
                        finish();
                    }
                }));
    }
}
