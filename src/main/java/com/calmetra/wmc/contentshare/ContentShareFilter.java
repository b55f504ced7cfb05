/*
 * Holds the criteria for picking content shares (direction, type, peer, ids to include and ids to
 * exclude) and is handed to the manager's query and terminate methods. Setters can be chained
 * because each returns the same filter. The filter travels as a Parcelable, and writeToParcel and
 * the parcel constructor must handle the fields in the same order.
 */
package com.calmetra.wmc.contentshare;

import android.os.Parcel;
import android.os.Parcelable;

import com.dortatra.wcl.URI;
import com.calmetra.wmc.contentshare.entities.ContentShare;

import java.util.ArrayList;
import java.util.List;

/**
 * Utility class to filter content sharings.
 */
public class ContentShareFilter implements Parcelable {

    /**
     * Stores direction as 0 when setIncoming was never called, 1 for incoming and 2 for outgoing,
     * so an unset filter stays distinct from both choices.
     */
    private int mIncoming = 0;
    private ContentShare.Type mType = null;
    private URI mPeer = null;
    /**
     * Both lists start empty, never null. The parcel constructor fills these same instances
     * through readList, which appends to them.
     */
    private List<Integer> mIds = new ArrayList<>();
    private List<Integer> mIdsToExclude = new ArrayList<>();

    /**
     * Creates the ContentShareFilter with default values.
     */
    public ContentShareFilter() {
    }

    /**
     * Private constructor used to create from parcel
     *
     * @param source parcelable to parse
     */
    private ContentShareFilter(Parcel source) {
        // Reads back in the order writeToParcel writes: int, type, peer, ids, then excluded ids.
        // Reordering either side would shift every later field.
        this.mIncoming = source.readInt();
        this.mType = (ContentShare.Type) source.readSerializable();
        this.mPeer = (URI) source.readSerializable();
        source.readList(this.mIds, Integer.class.getClassLoader());
        source.readList(this.mIdsToExclude, Integer.class.getClassLoader());
    }

    public int getIncoming() {
        return mIncoming;
    }

    public ContentShareFilter setIncoming(boolean incoming) {
        // For example, setIncoming(false) stores 2, and getIncoming then returns 2.
        mIncoming = incoming ? 1 : 2;
        return this;
    }

    public ContentShare.Type getType() {
        return mType;
    }

    public ContentShareFilter setType(ContentShare.Type type) {
        mType = type;
        return this;
    }

    public URI getPeer() {
        return mPeer;
    }

    public ContentShareFilter setPeer(URI peer) {
        mPeer = peer;
        return this;
    }

    /**
     * Returns the live list, so a caller that adds to it changes this filter.
     */
    public List<Integer> getIds() {
        return mIds;
    }

    public ContentShareFilter addId(int id) {
        mIds.add(id);
        return this;
    }

    public List<Integer> getIdsToExclude() {
        return mIdsToExclude;
    }

    public ContentShareFilter addIdToExclude(int id) {
        mIdsToExclude.add(id);
        return this;
    }

    @Override
    public String toString() {
        return "ContentShareFilter [mIncoming=" + mIncoming + ", mType=" + mType + ", mPeer="
                + mPeer + ", mIds=" + mIds + ", mIdsToExclude=" + mIdsToExclude + "]";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(mIncoming);
        dest.writeSerializable(mType);
        dest.writeSerializable(mPeer);
        dest.writeList(mIds);
        dest.writeList(mIdsToExclude);
    }

    /**
     * Parcelable requires this static CREATOR, which rebuilds a filter through the private parcel
     * constructor.
     */
    public static final Creator<ContentShareFilter> CREATOR = new Creator<ContentShareFilter>() {

        @Override
        public ContentShareFilter createFromParcel(Parcel source) {
            return new ContentShareFilter(source);
        }

        @Override
        public ContentShareFilter[] newArray(int size) {
            return new ContentShareFilter[size];
        }
    };
}
