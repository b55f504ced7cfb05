package com.calmetra.wmc.components;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.ViewGroup;

/**
 * FragmentPagerAdapter whose pages can be found again by their tag, the item id (by default the
 * position) written as a string.
 */
public abstract class TaggedFragmentPagerAdapter extends FragmentPagerAdapter {

    private final FragmentManager mFragmentManager;

    public TaggedFragmentPagerAdapter(FragmentManager fm) {
        super(fm);
        mFragmentManager = fm;
    }

    /** The page fragment the pager holds under the tag, or null. */
    public Fragment getFragment(ViewGroup container, String tag) {
        return mFragmentManager.findFragmentByTag(makeFragmentName(container.getId(), tag));
    }

    private static String makeFragmentName(int viewId, String tag) {
        // The name FragmentPagerAdapter gives the fragment of each item.
        return "android:switcher:" + viewId + ":" + tag;
    }
}
