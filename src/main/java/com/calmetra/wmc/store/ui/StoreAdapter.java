/*
 * Backs a ListView with one BaseEntry per package, built by EntryFactory, and lets each entry
 * supply its own view and view type. It also tells entries when they leave the screen through
 * onEntryDisappeared. That happens for all old entries when setItems replaces the list, for the
 * visible range in onPause, and for an entry whose view the ListView sends to its scrap heap. The
 * constructor registers the adapter as the list's recycler listener for that last case.
 */
package com.calmetra.wmc.store.ui;

import android.os.Looper;
import android.os.NetworkOnMainThreadException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.dortatra.wcl.ReportManagerAPI;
import com.calmetra.wmc.store.entities.BasePackage;
import com.calmetra.wmc.store.ui.entries.BaseEntry;
import com.calmetra.wmc.store.ui.entries.EntryFactory;

import java.util.ArrayList;
import java.util.List;

public class StoreAdapter extends BaseAdapter implements AbsListView.RecyclerListener {
    // List of content items
    private List<BaseEntry<? extends BasePackage>> mItems = new ArrayList<BaseEntry<? extends BasePackage>>();
    private StoreFragment mFragment;
    private final LayoutInflater mInflater;
    private ListView mListView;
    
    public StoreAdapter(StoreFragment aFragment, ListView aListView) {
        mFragment = aFragment;
        mInflater = LayoutInflater.from(mFragment.getActivity());
        mListView = aListView;
        mListView.setRecyclerListener(this);
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public BaseEntry<? extends BasePackage> getItem(int position) {
        // A position at or past the end gives null instead of throwing.
        return (mItems.size() > position ? mItems.get(position) : null);
    }

    @Override
    public long getItemId(int position) {
        // Ids equal positions, so they change whenever setItems reorders or drops entries.
        return position;
    }

    @Override
    public View getView(int position, View aConvertView, ViewGroup aParent) {
        View aView;
        // A position past the end gives a null view.
        if (position >= mItems.size()) {
            aView =  null;
        } else {
            BaseEntry<? extends BasePackage> aEntry = mItems.get(position);
            aView = aEntry.getView(aConvertView, mInflater, aParent);
        }
        
        return aView;
    }
	
	@Override
	public int getViewTypeCount() {
		return BaseEntry.ENTRY_TYPE_COUNT;
	}
	
	@Override
	public int getItemViewType(int aPosition) {
		int aViewType;
		
		if (aPosition >= mItems.size()) {
			// A position past the end reports the invalid entry type.
			aViewType = BaseEntry.ENTRY_TYPE_INVALID;
		} else {
			BaseEntry<? extends BasePackage> aEntry = mItems.get(aPosition);
			aViewType = aEntry.getViewType();
		}
		
		return aViewType;
	}

    /**
     * Set the list of items for the adapter
     *
     * @param aItems
     *        the list of items for the adapter
     */
    public void setItems(List<BasePackage> aItems) {
        // Must be called on the main thread; any other thread throws before the current entries
        // are touched.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new NetworkOnMainThreadException();
        }
        
        if(mItems != null)
        {
            // Old entries are told they are gone before the new list replaces them.
            for(BaseEntry<? extends BasePackage> aEntry : mItems)
            {
                if(aEntry!=null)
                    aEntry.onEntryDisappeared();
            }
        }
        
        List<BaseEntry<? extends BasePackage>> aItemsEntries = new ArrayList<BaseEntry<? extends BasePackage>>();
        // Initialize the items for this adapter
        for (BasePackage aPackage : aItems) {
        	BaseEntry<? extends BasePackage> aEntry = EntryFactory.makeEntry(mFragment, aPackage);
            // Packages for which the factory returns null are dropped, so five packages with one
            // unsupported give four rows.
            if(aEntry != null){
                aItemsEntries.add(aEntry);
            }
        }

        mItems = aItemsEntries;
        
        notifyDataSetChanged();
    }
  
    /**
     * Method called to notify that all the list items are invisible
     */
    public void onPause()
    {
        ReportManagerAPI.debug("StoreAdapter", "onPause");
        
        // Both visible ends are included, and getItem guards positions past the end.
        for(int i = mListView.getFirstVisiblePosition(); i <= mListView.getLastVisiblePosition(); i++)
        {
            BaseEntry<?extends BasePackage> aEntry = getItem(i);
            if(aEntry!=null)
                aEntry.onEntryDisappeared();
        }
    }

    @Override
    public void onMovedToScrapHeap(View view) {
        // Views that are null or have no parent are skipped before their position is looked up.
        if(view == null || view.getParent() == null)
        {
            return;
        }
        
        int aFirstPostion = mListView.getPositionForView(view);
        BaseEntry<? extends BasePackage> aEntry = getItem(aFirstPostion);
        if(aEntry!=null)
            aEntry.onEntryDisappeared();

    }
}
