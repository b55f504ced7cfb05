/*
 * Hosts the chat participants fragment in fragment_container and, when closing, turns that
 * fragment's group chat info into a result. onCreate adds the fragment only on a fresh start, and
 * finish looks it up by the same container id. When the fragment returns group chat info, its URI
 * goes back with RESULT_OK and the group chat is opened before the activity closes.
 */
package com.calmetra.wmc.chats.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;

import com.dortatra.wcl.GroupChatInfo;
import com.calmetra.wmc.BaseActivity;
import com.calmetra.wmc.utils.IntentCreator;

import it.fastweb.tryllo.R;

public class ChatParticipantsActivity extends BaseActivity
{
	public ChatParticipantsActivity()
	{
		TAG = "ChatParticipantsActivity";
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.chat_participants_activity);

		// A restored state already holds the fragment, so adding it again would stack a second
		// copy in the container.
		if (savedInstanceState == null)
		{
			setFragment();
		}
	}

	@Override
	public void finish()
	{
		Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
		if (fragment != null && fragment instanceof ChatParticipantsFragment)
		{
			GroupChatInfo gcInfo = ((ChatParticipantsFragment) fragment).getGroupChatInfo();
			if (gcInfo != null)
			{
				// Create intent with group chat uri
				Intent intent = new Intent();
				intent.putExtra("it.fastweb.tryllo.intent.extra.GROUP_CHAT_INFO_URI", gcInfo.getUri());
				setResult(Activity.RESULT_OK, intent);
				startActivity(IntentCreator.Chat.openGroupChat(getApplicationContext(), gcInfo));
			}
		}
		super.finish();
	}

	private void setFragment()
	{
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		ft.add(R.id.fragment_container, ChatParticipantsFragment.newInstance());
		ft.commit();

		executePendingTransactions(getSupportFragmentManager());
	}
}
