/*
 * A ViewPager whose swiping can be switched off and which sends page change events to several
 * listeners. While swiping is off, both touch overrides return false, so a drag leaves the page
 * unchanged. Pages can still be changed from code. Each call to addOnPageChangeListener stores the
 * listener in a list and installs, through setOnPageChangeListener, one relay that walks that list
 * for every scroll, state and selection event.
 */
package com.calmetra.wmc.components;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class CustomViewPager extends ViewPager {

  private List<OnPageChangeListener> mListeners = new ArrayList<>();
  private boolean mAllowSwipe = true;

  public CustomViewPager(Context context) {
    super(context);

  }

  public CustomViewPager(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  @Override
  public boolean onInterceptTouchEvent(MotionEvent ev) {
    // Touch handling is delegated to ViewPager only while swiping is allowed. Otherwise, returning
    // false leaves the touch to other views.
    if (mAllowSwipe) {
      return super.onInterceptTouchEvent(ev);
    }

    return false;
  }

  @Override
  public boolean onTouchEvent(MotionEvent ev) {
    if (mAllowSwipe) {
      return super.onTouchEvent(ev);
    }

    return false;
  }

  public void setAllowSwipe(boolean allow) {
    mAllowSwipe = allow;
  }

  /**
   * Adds new page changed listener. It allows multiple listeners to subscribe to the PageChanged.
   * Note that it overrides setOnPageChangeListener method. If you want to subscribe a listener
   * without unsubscribe the others, use this method.
   *
   * @param listener Listener to subscribe.
   */
  @Override
  public void addOnPageChangeListener(OnPageChangeListener listener) {
    mListeners.add(listener);
    // The relay is replaced on every add, but each copy reads the same shared list. A listener
    // added twice is therefore called twice per event.
    setOnPageChangeListener(new OnPageChangeListener() {
      @Override
      public void onPageScrollStateChanged(int state) {
        Iterator<OnPageChangeListener> it = mListeners.iterator();
        while (it.hasNext()) {
          OnPageChangeListener listener = it.next();
          // Null entries are removed through the iterator while walking the list, which avoids the
          // ConcurrentModificationException that a direct list removal would cause.
          if (listener == null) {
            it.remove();
          } else {
            listener.onPageScrollStateChanged(state);
          }
        }
      }

      @Override
      public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        Iterator<OnPageChangeListener> it = mListeners.iterator();
        while (it.hasNext()) {
          OnPageChangeListener listener = it.next();
          if (listener == null) {
            it.remove();
          } else {
            listener.onPageScrolled(position, positionOffset, positionOffsetPixels);
          }
        }
      }

      @Override
      public void onPageSelected(int position) {
        Iterator<OnPageChangeListener> it = mListeners.iterator();
        while (it.hasNext()) {
          OnPageChangeListener listener = it.next();
          if (listener == null) {
            it.remove();
          } else {
            listener.onPageSelected(position);
          }
        }
      }
    });
  }

  @Override
  public void removeOnPageChangeListener(OnPageChangeListener listener) {
    // The relay reads the list on each event, so removing the entry here stops further calls to
    // that listener at once.
    mListeners.remove(listener);
    super.removeOnPageChangeListener(listener);
  }

  @Override
  public void clearOnPageChangeListeners() {
    // Clearing the list silences the relay, which stays installed but has no listeners left to
    // call.
    mListeners.clear();
    super.clearOnPageChangeListeners();
  }
}
