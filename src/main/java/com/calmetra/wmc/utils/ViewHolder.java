package com.calmetra.wmc.utils;

import android.util.SparseArray;
import android.view.View;

/**
 * Caches the child views of a list row in the row's tag, so each is looked up once.
 */
public final class ViewHolder {

    private ViewHolder() {
    }

    @SuppressWarnings("unchecked")
    public static <T extends View> T get(View view, int id) {
        SparseArray<View> viewHolder = (SparseArray<View>) view.getTag(it.fastweb.tryllo.R.id.view_holder_cache);
        if (viewHolder == null) {
            viewHolder = new SparseArray<View>();
            view.setTag(it.fastweb.tryllo.R.id.view_holder_cache, viewHolder);
        }
        View childView = viewHolder.get(id);
        if (childView == null) {
            childView = view.findViewById(id);
            viewHolder.put(id, childView);
        }
        return (T) childView;
    }
}
