package com.calmetra.wmc.location.ui;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.calmetra.wmc.location.LocationValues;
import com.calmetra.wmc.location.object.MapEntryLocation;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The insert helpers place entries relative to the first CURRENT_LOCATION entry: a dropped pin
 * goes right after it, and favorites go after that pin. Each entry builds its own row view.
 */
public class MapSliderAdapter extends BaseAdapter {

	/** Inflater of this adapter */
	private LayoutInflater mInflater;

	/** List of the location entries */
	private List<MapEntryLocation> mListEntries = new ArrayList<>();

	private LocationFragment mBaseLocationFragment;
	
	/**
	 * Class constructor
	 * @param baseLocationFragment Base location fragment
	 */
	public MapSliderAdapter(LocationFragment baseLocationFragment) {
		mInflater = LayoutInflater.from(baseLocationFragment.getActivity());
		mBaseLocationFragment = baseLocationFragment;
	}

	/* (non-Javadoc)
	 * @see android.widget.Adapter#getCount()
	 */
	@Override
	public int getCount() {
		return mListEntries.size();
	}

	/* (non-Javadoc)
	 * @see android.widget.Adapter#getItem(int)
	 */
	@Override
	public MapEntryLocation getItem(int position) {
		return mListEntries.get(position);
	}

	/* (non-Javadoc)
	 * @see android.widget.Adapter#getItemId(int)
	 */
	@Override
	public long getItemId(int position) {
		// The id is the position, so ids shift whenever entries are inserted or removed.
		return position;
	}

	/* (non-Javadoc)
	 * @see android.widget.Adapter#getView(int, android.view.View, android.view.ViewGroup)
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		MapEntryLocation entry = mListEntries.get(position);

		return entry.getView(convertView, mInflater, parent, position, mBaseLocationFragment); 
	}
	
	/* (non-Javadoc)
	 * @see android.widget.BaseAdapter#getViewTypeCount()
	 */
	@Override
	public int getViewTypeCount() {
		// This must cover every ordinal getItemViewType can return, and tying it to the enum keeps
		// it in step when types are added.
		return LocationValues.MapEntryType.values().length;
	}

	@Override
	public int getItemViewType(int position) {
		return mListEntries.get(position).getType().ordinal();
	}
	
	/**
	 * Returns the list of current location entries
	 * @return The list of current location entries
	 */
	public List<MapEntryLocation> getListLocationEntries() {
		return mListEntries;
	}
	
	/**
	 * Add new entries
	 * @param entries The new entries
	 */
	public void addEntries(List<MapEntryLocation> entries) {
		mListEntries.addAll(entries);

		notifyDataSetChanged();
	}
	
	/**
	 * Replace entries
	 * @param entries The new entries
	 */
	public void replaceEntries(List<MapEntryLocation> entries) {
		mListEntries.clear();
		mListEntries.addAll(entries);

		notifyDataSetChanged();
	}
	
	/**
	 * Replace the entries of the given type
	 * @param entries The new entries
	 * @param type	The type of entries
	 */
	public void replaceEntries(List<MapEntryLocation> entries, LocationValues.MapEntryType type) {
		Iterator<MapEntryLocation> iterator = mListEntries.iterator();

		while (iterator.hasNext()) {
			MapEntryLocation entryLocation = iterator.next();

			if (entryLocation.getType() == type) {
				iterator.remove();
			}
		}

		// Replacements are appended at the end, not put back where the removed entries were.
		mListEntries.addAll(entries);

		notifyDataSetChanged();
	}
	
	/**
	 * Add dropped pins in the slider adapter but under current location, since current
	 * location is the first
	 * @param entry Map entry location to check if added
	 */
	public void addDroppedPinIfNeeded(MapEntryLocation entry) {
		boolean added = false;
		
		// Nothing is added if there is no CURRENT_LOCATION entry, or if a dropped pin already
		// follows it.
		for (int i = 0; i < mListEntries.size(); i++) {
			MapEntryLocation currentEntry = mListEntries.get(i);

			if (currentEntry.getType() == LocationValues.MapEntryType.CURRENT_LOCATION) {
				
				if (mListEntries.size() > (i + 1)) {
					// If dropped pin was not added add the location now
					if (mListEntries.get(i+1).getType() != LocationValues.MapEntryType.DROPPED_PIN) {
						mListEntries.add(i + 1, entry);
						added = true;
					}

				} else {
					mListEntries.add(i + 1, entry);
					added = true;
				}

				break;
			}
		}
		
		if (added) {
			notifyDataSetChanged();
		}
	}
	
	/**
	 * Add favorites below current location and dropped pin if exists
	 * @param entry Map entry location to check if added
	 */
	public void addFavorites(MapEntryLocation entry) {
		// Without a CURRENT_LOCATION entry the favorites entry is not added, but listeners are
		// still notified.
		for (int i = 0; i < mListEntries.size(); i++) {
			MapEntryLocation currentEntry = mListEntries.get(i);

			if (currentEntry.getType() == LocationValues.MapEntryType.CURRENT_LOCATION) {
				if (mListEntries.size() > (i + 1)) {
					if (mListEntries.get(i+1).getType() != LocationValues.MapEntryType.DROPPED_PIN) {
						mListEntries.add(i + 1, entry);

					} else {
						mListEntries.add(i + 2, entry);
					}

				} else {
					mListEntries.add(i + 1, entry);
				}

				break;
			}
		}

		notifyDataSetChanged();
	}
	
	/**
	 * Remove favorites from the slider adapter
	 */
	public void removeFavorites() {
		// Only the first FAVORITES entry is removed. Breaking straight after the removal avoids
		// stepping past a shifted index.
		for (int i = 0; i < mListEntries.size(); i++) {
			MapEntryLocation currentEntry = mListEntries.get(i);

			if (currentEntry.getType() == LocationValues.MapEntryType.FAVORITES) {
				mListEntries.remove(currentEntry);
				break;
			}
		}

		notifyDataSetChanged();
	}

}
