package com.calmetra.wmc.chats.object;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.calmetra.wmc.chats.ui.BaseChatFragment;
import com.calmetra.wmc.chats.ui.ChatAdapter;
import com.calmetra.wmc.modules.ModuleManager;
import com.calmetra.wmc.utils.Utils;
import com.calmetra.wmc.utils.ViewHolder;

import it.fastweb.tryllo.R;

import java.util.Date;

/**
 * List row that asks the fragment for older recents, either on bind or on tap.
 */
public class MessageEntryLoadMore extends MessageEntry {

	/**
	 * The mode is read once from "load_more_mode" when the class loads, with AUTO passed as the
	 * fallback.
	 */
	private enum LoadMoreMode {
		BUTTON, AUTO
	}

	// Cast string param to the enum type
	private static LoadMoreMode sLoadMoreMode = Utils.stringToEnum(LoadMoreMode.class,
			ModuleManager.getInstance().getStringArgument("Recent",
					"load_more_mode"), LoadMoreMode.AUTO);

	/**
	 * Constructor
	 * 
	 * @param chatFragment Instance of the chat fragment
	 */
	public MessageEntryLoadMore(BaseChatFragment chatFragment) {
		super(chatFragment);
		TAG = "MessageLoadMore";
	}

	@Override
	public View getEntryView(int position, View view, ViewGroup container, LayoutInflater inflater, ChatAdapter chatAdapter) {
		if (view == null) {
			view = inflater.inflate(R.layout.recent_load_more_item, container, false);
		}

		View progressBar = ViewHolder.get(view, R.id.load_more_progress);
		TextView loadMoreText = ViewHolder.get(view, R.id.load_more_text);

		// In AUTO mode every call to getEntryView issues a request, including rebinds of a
		// recycled row.
		switch (sLoadMoreMode) {
			case AUTO:
				loadMoreAuto(loadMoreText, progressBar);
				break;
			case BUTTON:
				loadMoreButton(view, loadMoreText, progressBar);
				break;
		}
		return view;
	}

	@Override
	protected View getBalloonWrapperView(View mView) {
		// No wrapper view for Load More =)
		return  null;
	}

	/**
	 * Set click listener that will call load more recents method
	 */
	private void loadMoreButton(View view, final TextView loadMoreText, final View progressBar) {
		// Each bind shows the idle label without the spinner (a recycled row may still show the
		// loading state) and sets the listener, replacing the previous one. A tap shows the
		// loading state and then requests more.
		if (loadMoreText != null) {
			loadMoreText.setText(R.string.recent_load_more);
		}
		if (progressBar != null) {
			progressBar.setVisibility(View.GONE);
		}
		view.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				loadMoreAuto(loadMoreText, progressBar);
			}
		});
	}

	/**
	 * Call load more recents method auto mode
	 */
	private void loadMoreAuto(TextView loadMoreText, View progressBar) {
		// These null checks let the request still go out when the layout lacks the text or
		// progress view.
		if (loadMoreText != null) {
			loadMoreText.setText(mChatFragment.getString(R.string.recent_loading_more));
		}
		if (progressBar != null) {
			progressBar.setVisibility(View.VISIBLE);
		}
		loadMoreRecents();
	}

	private void loadMoreRecents() {
		if (mChatFragment != null)
			mChatFragment.loadMoreRecents();
	}

	@Override
	public int getViewType() {
		return MESSAGE_ENTRY_TYPE.MESSAGE_ENTRY_LOAD_MORE.ordinal();
	}

	@Override
	public Date getTimestampAccordingToConfig() {
		return  getSingleChatTimestampAccordingToConfig();
	}
}
