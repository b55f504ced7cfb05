package com.calmetra.wmc.components.rolloutbar;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;

import com.dortatra.wcl.ReportManagerAPI;
import com.calmetra.wmc.utils.Utils;

import java.util.Iterator;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * This component displays a notification bar on the top part of the screen, pushing everything down.
 * Intended to simulate the same behavior as if we had a layout above the current view and having its visibility changed.
 * It supports animating the bar in and out, and queues messages when there's more than one displayed at the same time.
 * 
 */
public class RolloutBar extends FrameLayout {
  /** Enum for rollout bar status. */
  private enum RolloutStatus {
    HIDDEN, // Bar is hidden (UI at rest)
    SHOWING, // Block is being shown (animation in progress)
    SHOWN, // Bar is shown (UI at rest)
    HIDING
    // Bar is being hidden (animation in progress)
  }

  /**
   * Constructor.
   * 
   * @param context the application context.
   * @param attrs the attributes.
   * @param defStyle the style.
   */
  public RolloutBar(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);

    // Hide view
    setVisibility(View.GONE);
  }

  /**
   * Constructor.
   * 
   * @param context the application context.
   * @param attrs the attributes.
   */
  public RolloutBar(Context context, AttributeSet attrs) {
    super(context, attrs);

    // Hide view
    setVisibility(View.GONE);
  }

  /**
   * Constructor.
   * 
   * @param context the application context.
   */
  public RolloutBar(Context context) {
    super(context);

    // Hide view
    setVisibility(View.GONE);
  }

  /** Current status of the bar. */
  private RolloutStatus mStatus = RolloutStatus.HIDDEN;

  /** Set to hold information of future rollouts. */
  private Queue<RolloutBarInfo> mInfoQueue = new ConcurrentLinkedQueue<RolloutBarInfo>();

  /** Indicates the current message being showed in the bar. */
  private RolloutBarInfo mCurrentInfo = null;

  /** Runnable to automatically hide the view after a given period of time. */
  private Runnable mAutoHideRunnable;

  /** Indicates that a call to doShowNext is already posted and has not run yet. */
  private boolean mShowPending = false;

  /**
   * Shows a message. If another message is being showed, it will be queued up or replace it depending on the MultiBarMode configuration
   * 
   * @param info Information desired to show in the banner.
   */
  public void show(RolloutBarInfo info) {
    // -1 is the RolloutBarInfo default, so setLayout must have been called before showing.
    if (info.getLayout() < 0) {
      throw new IllegalArgumentException("A valid layout must be provided");
    }

    ReportManagerAPI.debug("RolloutBar", "show. info=" + info);

    // Only an idle bar shows right away. In every other state mCurrentInfo is set, because
    // doShowNext assigns it before leaving HIDDEN.
    if (mStatus == RolloutStatus.HIDDEN) {
      mInfoQueue.add(info);
      showNext();
    } else {
      // If the current bar being showed is the same as this one (same id and greater than 0), replace it
      if (mCurrentInfo.getId() > 0 && mCurrentInfo.getId() == info.getId()) {
        info.setMultiBarMode(RolloutBarInfo.MultiBarMode.REPLACE);
      }

      switch (info.getMultiBarMode()) {
      // The new info is dropped.
      case DISCARD: {
        // Not supported
        break;
      }
      case QUEUE: {
        // Add to queue
        mInfoQueue.add(info);
        break;
      }
      case REPLACE: {
        // Clear all the pending messages in the queue
        mInfoQueue.clear();

        // If the bar is being hidden, add the information to the queue and request it to be shown later
        if (mStatus == RolloutStatus.HIDING) {
          // The queued info is shown when the hide animation ends, because onAnimationEnd calls
          // showNext whenever the queue is not empty.
          mInfoQueue.add(info);
        }
        // Else if the bar is going to be showed or is already showing, replace the current view
        else {
          // Reuses the existing child when the layout is the same, otherwise the new info's layout
          // is inflated. Any earlier auto-hide is cancelled before the new one is scheduled.
          if (getChildCount() > 0) {
            // Replace the view
            View view = getChildAt(0);
            if (info.getLayout() != mCurrentInfo.getLayout()) {
              view = LayoutInflater.from(getContext()).inflate(info.getLayout(), this, false);
              removeAllViews();
              addView(view);
            }

            mCurrentInfo = info;

            // Setup the view
            if (info.getRolloutViewConfigurator() != null) {
              info.getRolloutViewConfigurator().setupView(view);
            }

            // Schedule for the view to be auto-hidden
            disableAutoHide();
            scheduleHide(info.getRolloutDuration());
          }
        }
        break;
      }
      case HIDE: {
        // Hide current rollout bar (when it's hidden, pending messages will be showed)
        hide();

        // Clear all the pending messages in the queue and add the new one
        mInfoQueue.clear();
        mInfoQueue.add(info);
        break;
      }

      default: {
        break;
      }
      }
    }
  }

  /**
   * Post a Runnable that calls {@link RolloutBar#doShowNext()}.
   * Posted as runnable instead of showing immediately, to enable hiding current view and showing the next one on the final rendering state.
   * This is necessary to avoid flickering effects that could occur if hide/show is done in the same "layout and draw".
   */
  private void showNext() {
    if (mShowPending) {
      return;
    }
    mShowPending = true;

    // Execute display after a small delay
    postDelayed(new Runnable() {
      @Override
      public void run() {
        mShowPending = false;
        doShowNext();
      }
    }, 100);
  }

  private void doShowNext() {
    // With an empty queue nothing happens and the status is unchanged.
    if (!mInfoQueue.isEmpty()) {
      // Get the message info from the queue
      mCurrentInfo = mInfoQueue.poll();

      ReportManagerAPI.debug("RolloutBar", "doShowNext. info=" + mCurrentInfo);

      // Create the view for the specified layout
      LayoutInflater inflater = LayoutInflater.from(getContext());
      View view = inflater.inflate(mCurrentInfo.getLayout(), this, false);

      // Setup the view
      if (mCurrentInfo.getRolloutViewConfigurator() != null) {
        mCurrentInfo.getRolloutViewConfigurator().setupView(view);
      }

      // Remove any previous view
      removeAllViews();

      // Add newly created view to the layout
      addView(view);

      // Change status
      mStatus = RolloutStatus.SHOWING;

      // Keep the view invisible until the animation starts
      setVisibility(View.INVISIBLE);

      // Post the animation so it runs on the UI queue (meaning it will run after this view is rendered - animation will show the view
      // briefly otherwise)
      post(new Runnable() {
        @Override
        public void run() {
          // Move up the view (simulates that it's not there)
          Utils.setTopMargin(RolloutBar.this, -getHeight());

          // Move up the view beneath the banner
          if (mCurrentInfo.getViewBelow() != null) {
            Utils.setTopMargin(mCurrentInfo.getViewBelow(), 0);
          }

          // Create the animation
          TranslateAnimation anim = new TranslateAnimation(Animation.ABSOLUTE, 0, Animation.ABSOLUTE, 0, Animation.ABSOLUTE, 0,
              Animation.ABSOLUTE, getHeight());
          anim.setDuration(mCurrentInfo.getAnimationDuration());
          anim.setFillEnabled(true);
          // Fill-after holds the translated position until onAnimationEnd replaces it with real
          // margins.
          anim.setFillAfter(true);

          anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
              // Show the view
              setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
              // Real margins take over from the animation: the bar sits at margin 0, and the view
              // below is pushed down by the bar's height.
              animation.setFillAfter(false);

              // Set the final position manually
              Utils.setTopMargin(RolloutBar.this, 0);

              // Request a re-layout after setting its final position
              requestLayout();

              // Changes the position (and re-layout) of the view beneath the rollout bar
              if (mCurrentInfo.getViewBelow() != null) {
                Utils.setTopMargin(mCurrentInfo.getViewBelow(), getHeight());
                mCurrentInfo.getViewBelow().requestLayout();
              }

              // Update the status
              mStatus = RolloutStatus.SHOWN;

              // Now make it re-layout of the rollout row.
              // It will re-set the size of the rollout row and re-set its position (i.e., re-shows it)
              view.addOnLayoutChangeListener(new android.view.View.OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight,
                    int oldBottom) {
                  // Reacts only to height changes while SHOWN, keeping the view below aligned with
                  // the bar's new height.
                  if (mCurrentInfo != null && mStatus == RolloutStatus.SHOWN && bottom != oldBottom) {
                    ReportManagerAPI.debug("RolloutBar", "onLayoutChange: left: " + left + " oldleft: " + oldLeft + " | top: " + top
                        + " oldtop: " + oldTop + " | right: " + right + " oldright: " + oldRight + " | bottom: " + bottom
                        + " oldbottom: " + oldBottom);

                    // Set the final position manually
                    Utils.setTopMargin(RolloutBar.this, 0);

                    // Redraw after setting its final position
                    invalidate();

                    // Changes the position (and redraws) the view beneath the rollout bar
                    if (mCurrentInfo.getViewBelow() != null) {
                      Utils.setTopMargin(mCurrentInfo.getViewBelow(), getHeight());
                      mCurrentInfo.getViewBelow().invalidate();
                    }
                  }
                }
              });
            }
          });

          // Execute the animation
          startAnimation(anim);

          // Execute the animation also in the view beneath the banner
          if (mCurrentInfo.getViewBelow() != null) {
            mCurrentInfo.getViewBelow().startAnimation(anim);
          }
        }
      });

      // Schedule for it to be auto-hidden
      scheduleHide(mCurrentInfo.getRolloutDuration());
    }
  }

  /**
   * Schedules for the banner to auto hide after a given period of time.
   * 
   * @param duration The time for the banner to be visible.
   */
  private void scheduleHide(RolloutBarInfo.RolloutDuration duration) {
    // If the warning time is different than a permanent bar
    if (duration != RolloutBarInfo.RolloutDuration.PERMANENT) {
      // Always remove any previous handler callback
      disableAutoHide();

      // Create the runnable to automatically hide the view after X seconds
      mAutoHideRunnable = new Runnable() {
        @Override
        public void run() {
          // The runnable has fired, so there is nothing left for disableAutoHide to cancel.
          mAutoHideRunnable = null;
          hide();
        }
      };

      // Add the call to the runnable
      postDelayed(mAutoHideRunnable, duration.getDuration());
    }
  }

  /**
   * Hides the current rollout bar if the specified id matches and removes the bars with that id from the queue, so they won't be
   * showed later.
   * 
   * @param id The id of the rollout bar
   */
  public void hide(int id) {
    // If the current rollout bar has the given id, hide it
    if (mCurrentInfo != null && mCurrentInfo.getId() == id) {
      // Queued bars with this id are removed even when the current bar has another id.
      hide();
    }

    // Remove the rollout bar in the queue (avoids from being showed later)
    removeFromQueue(id);
  }

  /**
   * Removes any pending callback or handler to hide the view.
   */
  private void disableAutoHide() {
    // Remove any possibly active callback from being automatically hidden
    if (mAutoHideRunnable != null) {
      removeCallbacks(mAutoHideRunnable);
    }
  }

  /**
   * Hide the message bar from the user.
   */
  public void hide() {
    // Only hide the bar if it's fully shown and there's a message being displayed (current info)
    if (mStatus != RolloutStatus.HIDING && mStatus != RolloutStatus.HIDDEN && mCurrentInfo != null
        && mStatus != RolloutStatus.SHOWING) {
      ReportManagerAPI.debug("RolloutBar", "hide. info=" + mCurrentInfo);

      // Change status
      mStatus = RolloutStatus.HIDING;

      // Create the animation
      TranslateAnimation anim = new TranslateAnimation(Animation.ABSOLUTE, 0, Animation.ABSOLUTE, 0, Animation.ABSOLUTE, 0,
          Animation.ABSOLUTE, -getHeight());
      anim.setDuration(mCurrentInfo.getAnimationDuration());
      anim.setFillEnabled(true);
      anim.setFillAfter(true);

      anim.setAnimationListener(new Animation.AnimationListener() {
        @Override
        public void onAnimationStart(Animation animation) {
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }

        @Override
        public void onAnimationEnd(Animation animation) {
          animation.setFillAfter(false);

          // Move up the view beneath the banner
          if (mCurrentInfo.getViewBelow() != null) {
            Utils.setTopMargin(mCurrentInfo.getViewBelow(), 0);
            mCurrentInfo.getViewBelow().requestLayout();
          }
          // Move up the view (simulates that it's not there)
          Utils.setTopMargin(RolloutBar.this, -getHeight());

          requestLayout();

          // Remove all views from the layout
          removeAllViews();

          // Change the status
          mStatus = RolloutStatus.HIDDEN;

          // Always remove any previous handler callback
          disableAutoHide();

          // Show the next bar (if any on the queue)
          if (mInfoQueue.size() > 0) {
            showNext();
          }
        }
      });

      // Execute the animation
      startAnimation(anim);

      // Execute the animation also in the view beneath the banner
      if (mCurrentInfo.getViewBelow() != null) {
        mCurrentInfo.getViewBelow().startAnimation(anim);
      }
    }
  }

  /**
   * Removes from the queue all the rollout bars with the given id.
   * 
   * @param id The id of the rollout bars to be removed.
   * @return The number of items removed from the queue.
   */
  public int removeFromQueue(int id) {
    ReportManagerAPI.debug("RolloutBar", "removeFromQueue. id=" + id);

    int removedCount = 0;
    // The ConcurrentLinkedQueue iterator supports remove and does not throw
    // ConcurrentModificationException.
    Iterator<RolloutBarInfo> it = mInfoQueue.iterator();
    while (it.hasNext()) {
      RolloutBarInfo info = it.next();
      if (info.getId() == id) {
        it.remove();
        removedCount++;
      }
    }
    return removedCount;
  }

  /**
   * Return the id of the current bar being showed. If no bar is being showed, the id -1 is returned
   * 
   * @return Id of the current bar being showed
   */
  public int getCurrentBarId() {
    // mCurrentInfo is not cleared on hide, so this keeps returning the last shown id after the bar
    // is gone. -1 comes only before the first bar, or from a bar left at the default id.
    int id = -1;
    if (mCurrentInfo != null) {
      id = mCurrentInfo.getId();
    }
    return id;
  }
}
