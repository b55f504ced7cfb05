/*
 * Abstract base for one store list row bound to a package. Subclasses build the row view and
 * report a view type. This class remembers the last view built and clears it when the row
 * disappears. It shows an installation error dialog for a failed package operation, but only while
 * the fragment is visible.
 */
package com.calmetra.wmc.store.ui.entries;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.calmetra.wmc.store.StoreUtils;
import com.calmetra.wmc.store.cb.IPackageOperationCallback;
import com.calmetra.wmc.store.entities.BasePackage;
import com.calmetra.wmc.store.ui.StoreFragment;

/**
 * Base entry class for the presentation of packages in the store.
 *
 * @param <T> the generic type, which must extend {@link BasePackage}
 */
public abstract class BaseEntry<T extends BasePackage> implements IPackageOperationCallback {

    protected T mPackage;

    public static int ENTRY_TYPE_INVALID = 0;
    public static int ENTRY_TYPE_STICKER = 1;
    public static int ENTRY_TYPE_SELFIE_STICKERS = 2;
    /**
     * One more than the highest type value: 0, 1 and 2 give 3, so it counts the possible view
     * types, invalid included.
     */
    public static int ENTRY_TYPE_COUNT = 3;

    protected StoreFragment mFragment;
    /**
     * Last view returned by getView. It is null until the first bind and again after
     * onEntryDisappeared, and subclasses check it before touching it from callbacks.
     */
    protected View mView;

    public BaseEntry(StoreFragment fragment, T aPackage) {
        mFragment = fragment;
        mPackage = aPackage;
    }

    public T getObject() {
        return mPackage;
    }

    /**
     * @return the view type associated with the entry.
     */
    public abstract int getViewType();

    /**
     * 公有方法,无需重写
     */
    public final View getView(View convertView, LayoutInflater layoutInflater, ViewGroup parentViewGroup) {
        // Stored so that asynchronous progress callbacks in subclasses can find the row's widgets
        // after binding has returned.
        mView = getEntryView(convertView, layoutInflater, parentViewGroup);
        return mView;
    }

    /**
     * 抽象方法,需要重写
     */
    protected abstract View getEntryView(View convertView, LayoutInflater layoutInflater, ViewGroup parentViewGroup);

    /**
     * 公开方法, 无需重写
     */
    public final void onEntryDisappeared() {
        // Cleared before the hook runs, so a callback that arrives afterwards sees null and skips
        // touching a row view that is no longer this entry's.
        mView = null;
        doOnEntryDisappeared();
    }

    /**
     * 公开方法,按需重写
     */
    protected void doOnEntryDisappeared() {
    }

    @Override
    public void onOperationFinished() {
    }

    @Override
    public void onOperationCanceled() {
    }

    /**
     * 公开方法,按需重写 显示错误提示框
     */
    @Override
    public void onOperationFailed() {
        // The dialog appears only when the fragment is attached and resumed and its activity
        // exists and is not finishing; otherwise the failure shows nothing.
        if (mFragment != null && mFragment.isAdded() && mFragment.isResumed() && mFragment.getActivity() != null && !mFragment.getActivity().isFinishing()) {
            StoreUtils.showInstallationErrorDialog();
        }
    }
}
