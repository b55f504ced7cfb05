package com.calmetra.wmc.chats.ui;

/**
 * Screen that hosts the group chat; the fragment reads the intent's action and extras.
 */
public class GroupChatActivity extends BaseChatActivity {

    public GroupChatActivity() {
        TAG = "GroupChatActivity";
    }

    @Override
    protected BaseChatFragment createChatFragment() {
        return GroupChatFragment.newInstance(getIntent().getAction(), getIntent().getExtras());
    }
}
