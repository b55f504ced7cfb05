package com.calmetra.wmc.chats.ui;

/**
 * Screen that hosts the one-to-one chat; the fragment reads the intent's action and extras.
 */
public class SingleChatActivity extends BaseChatActivity {

    public SingleChatActivity() {
        TAG = "SingleChatActivity";
    }

    @Override
    protected BaseChatFragment createChatFragment() {
        return SingleChatFragment.newInstance(getIntent().getAction(), getIntent().getExtras());
    }
}
