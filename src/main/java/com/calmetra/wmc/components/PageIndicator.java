package com.calmetra.wmc.components;

import android.support.v4.view.ViewPager;

/**
 * A PageIndicator is responsible to show an indicator reflecting the
 * page that is currently shown within a ViewPager
 *
 */
public interface PageIndicator extends ViewPager.OnPageChangeListener {

}
