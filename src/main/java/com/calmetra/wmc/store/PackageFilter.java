package com.calmetra.wmc.store;

import android.os.Parcel;
import android.os.Parcelable;

import com.calmetra.wmc.store.entities.BasePackage;

import java.util.ArrayList;
import java.util.List;

/**
 * PackageFilter is a utility class to filter the results of a
 * query to the store.
 *
 * It provides an easy way to filter packages by its type, state and ids.
 * It is also possible to add a criteria that will help to find the package in the store.
 */
public class PackageFilter implements Parcelable {

    /**
     * Tri-state value: 0 leaves featured packages unfiltered, 1 keeps only featured, 2 keeps only
     * not featured. setFeatured can only set 1 or 2, so 0 is reached only through a new filter.
     */
    private int mFeatured = 0;

    /**
     * No setter exists here, so this is non-zero only when copied from another filter or read from
     * a parcel.
     */
    private int mPreloaded = 0;

    private int mIncludeBundled = 0;

    private List<BasePackage.State> mStates = new ArrayList<>();

    private List<BasePackage.Type> mTypes = new ArrayList<>();

    private List<String> mIds = new ArrayList<>();

    private String mCriteria = null;

    public PackageFilter() {
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them. Changing one order without the
     * other shifts every later value. readList appends into the empty lists created above.
     */
    private PackageFilter(Parcel in) {
        mFeatured = in.readInt();
        mPreloaded = in.readInt();
        mIncludeBundled = in.readInt();
        in.readList(mStates, BasePackage.State.class.getClassLoader());
        in.readList(mTypes, BasePackage.Type.class.getClassLoader());
        in.readList(mIds, String.class.getClassLoader());
        mCriteria = in.readString();
    }

    public PackageFilter(PackageFilter filter) {
        mFeatured = filter.mFeatured;
        mPreloaded = filter.mPreloaded;
        mIncludeBundled = filter.mIncludeBundled;
        mStates = filter.mStates == null ? null : new ArrayList<>(filter.mStates);
        mTypes = filter.mTypes == null ? null : new ArrayList<>(filter.mTypes);
        mIds = filter.mIds == null ? null : new ArrayList<>(filter.mIds);
        mCriteria = filter.mCriteria;
    }

    /**
     * @return <code>0</code> if featured packages are not filtered,
     * <code>1</code> to filter only featured packages,
     * <code>2</code> to filter only not featured packages
     */
    public int getFeatured() {
        return mFeatured;
    }

    /**
     * Set whether packages featured should be filtered
     *
     * @param featured if <code>true</code>, it will filter only featured packages.
     *                 if <code>false</code>, it will filter only not featured packages.
     *                 Default behavior is not to filter featured packages.
     */
    public PackageFilter setFeatured(boolean featured) {
        // true maps to 1 and false to 2; 0 stays reserved for "not set".
        mFeatured = featured ? 1 : 2;
        return this;
    }

    /**
     * @return the preloaded filter value, <code>0</code> if not set
     */
    public int getPreloaded() {
        return mPreloaded;
    }

    /**
     * @return <code>0</code> if bundled packages are not filtered,
     * <code>1</code> to filter only bundled packages,
     * <code>2</code> to filter only not bundled packages
     */
    public int includeBundled() {
        return mIncludeBundled;
    }

    /**
     * Set whether bundled packages should be filtered
     *
     * @param bundled if <code>true</code>, it will filter only bundled packages.
     *                if <code>false</code>, it will filter only not bundled packages.
     *                Default behavior is not to filter bundled packages.
     */
    public PackageFilter setIncludeBundled(boolean bundled) {
        mIncludeBundled = bundled ? 1 : 2;
        return this;
    }

    public List<BasePackage.State> getStates() {
        return mStates;
    }

    public PackageFilter setStates(List<BasePackage.State> states) {
        // Replaces the list rather than copying it. Passing null makes a later addState throw
        // NullPointerException.
        mStates = states;
        return this;
    }

    public PackageFilter addState(BasePackage.State state) {
        mStates.add(state);
        return this;
    }

    public List<BasePackage.Type> getTypes() {
        return mTypes;
    }

    public PackageFilter setTypes(List<BasePackage.Type> types) {
        mTypes = types;
        return this;
    }

    public PackageFilter addType(BasePackage.Type type) {
        mTypes.add(type);
        return this;
    }

    public List<String> getIds() {
        return mIds;
    }

    /**
     * Ids are appended as given; duplicates are kept.
     */
    public PackageFilter addId(String id) {
        mIds.add(id);
        return this;
    }

    public String getCriteria() {
        return mCriteria;
    }

    public PackageFilter setCriteria(String criteria) {
        mCriteria = criteria;
        return this;
    }

    @Override
    public String toString() {
        return "PackageFilter [mFeatured=" + mFeatured + ", mPreloaded=" + mPreloaded + ", mIncludeBundled="
                + mIncludeBundled + ", mStates=" + mStates + ", mTypes=" + mTypes + ", mIds="
                + mIds + ", mCriteria=" + mCriteria + "]";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Order must match the Parcel constructor.
        dest.writeInt(mFeatured);
        dest.writeInt(mPreloaded);
        dest.writeInt(mIncludeBundled);
        dest.writeList(mStates);
        dest.writeList(mTypes);
        dest.writeList(mIds);
        // A null criteria is written as a null string and read back as null.
        dest.writeString(mCriteria);
    }

    public static final Creator<PackageFilter> CREATOR = new Creator<PackageFilter>() {

        @Override
        public PackageFilter createFromParcel(Parcel source) {
            return new PackageFilter(source);
        }

        @Override
        public PackageFilter[] newArray(int size) {
            return new PackageFilter[size];
        }
    };
}
