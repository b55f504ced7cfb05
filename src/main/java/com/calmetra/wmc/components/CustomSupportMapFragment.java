/*
 * Wraps the map view built by the parent fragment in a FrameLayout, so that every touch going into
 * the map can be seen before the map handles it. onCreateView builds the wrapper and returns it as
 * the fragment's root, while getView hands back the inner map view. On each dispatched event, the
 * wrapper reaches the fragment through a weak reference to update the moving flag. Move events
 * also go to the listener set with setOnTouchMoveEvent, and the map still receives every event.
 */
package com.calmetra.wmc.components;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.android.gms.maps.SupportMapFragment;

import java.lang.ref.WeakReference;

/**
 * Google maps fragment that provides a listener for on touch move events
 */
public class CustomSupportMapFragment extends SupportMapFragment {

  private View mOriginalContentView;
  private TouchableWrapper mTouchView;
  private View.OnTouchListener mIOnTouchMoveEventListener = null;
  private boolean mMapIsMoving = false;

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
    mOriginalContentView = super.onCreateView(inflater, parent, savedInstanceState);
    // The wrapper holds the fragment only weakly, so the view tree alone does not keep the
    // fragment reachable.
    mTouchView = new TouchableWrapper(getActivity(), this);
    mTouchView.addView(mOriginalContentView);
    return mTouchView;
  }

  @Override
  public View getView() {
    return mOriginalContentView;
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    mTouchView.mMap = null;
    mTouchView = null;
    mIOnTouchMoveEventListener = null;
  }

  /**
   * Sets on touch move event listener
   *
   * @param iOnTouchMoveEventListener The listener of onTouch
   */
  public void setOnTouchMoveEvent(View.OnTouchListener iOnTouchMoveEventListener) {
    mIOnTouchMoveEventListener = iOnTouchMoveEventListener;
  }

  private static class TouchableWrapper extends FrameLayout {

    private WeakReference<CustomSupportMapFragment> mMap;

    public TouchableWrapper(Context context, CustomSupportMapFragment map) {
      super(context);
      mMap = new WeakReference<>(map);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
      // Events that arrive after the fragment has been collected skip this bookkeeping but are
      // still dispatched.
      CustomSupportMapFragment map = mMap.get();
      if (map != null) {
        switch (event.getAction()) {
          case MotionEvent.ACTION_MOVE:
            map.mMapIsMoving = true;
            if (map.mIOnTouchMoveEventListener != null) {
              map.mIOnTouchMoveEventListener.onTouch(this, event);
            }
            break;
          case MotionEvent.ACTION_UP:
            map.mMapIsMoving = false;
            break;
          default:
            break;
        }
      }

      // Every event is passed on, whatever the listener did, so panning and zooming the map keep
      // working.
      return super.dispatchTouchEvent(event);
    }
  }
}
