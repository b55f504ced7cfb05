package com.calmetra.wmc.settings.entities;

import android.widget.BaseAdapter;

/**
 * Class that represents the interface of a setting listener
 */
public abstract class SettingListener {

    private String mListenerId;

    /**
     * Constructor
     *
     * @param listenerSettingId id that will be used in order to compare this listener with other
     */
    public SettingListener(String listenerSettingId) {
        mListenerId = listenerSettingId;
    }

    /**
     * Only the id contributes to the hash, matching equals. A null id hashes to 31 * 1 + 0 = 31.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((mListenerId == null) ? 0 : mListenerId.hashCode());
        return result;
    }

    /**
     * Listeners are equal when they are of the same concrete class and have equal ids, with two
     * null ids counting as equal. In a setting's HashSet this makes a repeated add a no-op.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        SettingListener other = (SettingListener) obj;
        if (mListenerId == null) {
            if (other.mListenerId != null)
                return false;
        } else if (!mListenerId.equals(other.mListenerId))
            return false;
        return true;
    }

    /**
     * Public method to notify the listener that the state has changed
     *
     * @param adapter       changes will be reflected in this adapter
     */
    public abstract void onStateChanged(final BaseAdapter adapter);
}
