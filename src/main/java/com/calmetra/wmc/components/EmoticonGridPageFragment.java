/*
 * One page of the emoticon picker: a grid of one emoticon list, with an empty-state message that
 * differs for the recent tab. newInstance fills its position, list, owning pager adapter and
 * selection listener through setters rather than arguments. A tap passes the emoticon to the
 * listener and records it as recent in EmoticonManager. It then notifies the pager adapter, which
 * rebuilds the recent page.
 */
package com.calmetra.wmc.components;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import com.dortatra.wcl.ReportManagerAPI;
import com.calmetra.wmc.utils.EmoticonManager;

import it.fastweb.tryllo.R;

import java.util.List;

public class EmoticonGridPageFragment extends Fragment 
{
    /**
     * -1 means newInstance never set a position; onCreateView then shows nothing.
     */
    private int mPosition = -1;
    private List<Emoticon> mEmoticons;
    private EmoticonGrid.EmoticonsGridAdapter mGridAdapter;

    private IEmoticonSelectedListener mEmoticonSelectedListener;

    /**
     * State is set through plain fields, not a Bundle, so it exists only on instances made here.
     */
    public static EmoticonGridPageFragment newInstance(int pos, List<Emoticon> emoticons,
                                                       EmoticonGrid.EmoticonsGridAdapter emoticonsGridAdapter,
                                                       IEmoticonSelectedListener emoticonSelectedListener)
    {
        EmoticonGridPageFragment pageFragment = new EmoticonGridPageFragment();
        pageFragment.setEmoticons(emoticons);
        pageFragment.setPosition(pos);
        pageFragment.setGridAdapter(emoticonsGridAdapter);
        pageFragment.setEmoticonSelectedListener(emoticonSelectedListener);
        return pageFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // A page created without newInstance has no emoticon list, so no view is returned.
        if (mPosition == -1)
            return null;

        View emoticonsTableView = inflater.inflate(R.layout.emoticons_table, container, false);
        GridView gridView = (GridView) emoticonsTableView.findViewById(R.id.emoticons_table_grid);

        // hint if is recent tab
        TextView tvEmptyMessage = (TextView) emoticonsTableView.findViewById(R.id.emoticons_table_empty);
        // Page 0 is the recent tab and shows its own hint while it has no emoticons.
        tvEmptyMessage.setText(isRecentTab() ? R.string.chat_emoticons_keyboard_recents
            : R.string.chat_emoticons_keyboard);
        gridView.setEmptyView(tvEmptyMessage);

        // The cell adapter shares this fragment's list, so the click handler below indexes the
        // same entries the grid shows.
        gridView.setAdapter(new EmoticonCellGridViewAdapter(mEmoticons));
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int pos, long l)
            {
                // Taps beyond the list, or taps made while no listener is set, are ignored, and
                // the emoticon is not added to the recents either.
                if (pos >= mEmoticons.size() || mEmoticonSelectedListener == null)
                    return;

                Emoticon emoticon = mEmoticons.get(pos);

                ReportManagerAPI.debug(
                    "EmoticonGridPageFragment",
                    "Emoticon selected: " + emoticon.toString());
                mEmoticonSelectedListener.onSelectEmo(emoticon);

                // The listener is notified before the emoticon is recorded as recent.
                EmoticonManager.getInstance().addRecent(emoticon);
                // The pager adapter reports page 0 as POSITION_NONE, so this rebuilds the recent
                // tab with the new entry.
                if (getGridAdapter() != null)
                        getGridAdapter().notifyDataSetChanged();
            }
        });

        return emoticonsTableView;
    }

    private boolean isRecentTab() {
        return getPosition() == 0;
    }

    public void setEmoticons(List<Emoticon> mEmoticons) {
        this.mEmoticons = mEmoticons;
    }

    public void setPosition(int mPosition) {
        this.mPosition = mPosition;
    }

    public void setGridAdapter(EmoticonGrid.EmoticonsGridAdapter mGridAdapter) {
        this.mGridAdapter = mGridAdapter;
    }

    public void setEmoticonSelectedListener(IEmoticonSelectedListener mEmoticonSelectedListener) {
        this.mEmoticonSelectedListener = mEmoticonSelectedListener;
    }

    public int getPosition() {
        return mPosition;
    }

    public EmoticonGrid.EmoticonsGridAdapter getGridAdapter() {
        return mGridAdapter;
    }
}
