package com.calmetra.wmc.components.rolloutbar;

import android.view.View;

/**
 * This class contains information necessary for displaying a message in the {@link RolloutBar}.
 * 
 */
public class RolloutBarInfo {
  /** Modes for showing the messages */
  public enum BannerMode {
    /** New Message is being showed */
    NEW_MESSAGE,
    /** Not connected is being showed */
    NOT_CONNECTED,
    /** User don't want to receive notifications */
    NO_DISPLAY_NOTIFICATIONS,
    /** Special rollout for KitKat devices to disable the use of SMS app */
    KITKAT_SMS_INFO
  }

  /** Time for which the message will be display in the bar */
  public enum RolloutDuration {
    /** Short display, 5s */
    SHORT(5000),
    /** Long display, 20s */
    LONG(20000),
    /** Permanent display until user dismisses it */
    PERMANENT(-1);

    /**
     * Milliseconds, passed to postDelayed. PERMANENT's -1 is never posted, because scheduleHide
     * skips it.
     */
    private int mDuration;

    private RolloutDuration(int duration) {
      mDuration = duration;
    }

    /**
     * Getter for the duration
     * 
     * @return Duration of the bar
     */
    public int getDuration() {
      return mDuration;
    }
  }

  /** Enum that defines the way multiple calls are handled by {@link RolloutBar} */
  public enum MultiBarMode {
    /** Discard bars while a bar is being showed */
    DISCARD,
    /** Replace the bar being showed for the current one */
    REPLACE,
    /** Hide any bar currently being showed and display the current one immediately */
    HIDE,
    /** Queue any call on a FIFO approach */
    QUEUE
  }

  /** Getter for the id of the bar */
  public int getId() {
    // -1 by default. RolloutBar replaces the current bar by id only when the id is greater than 0.
    return mId;
  }

  /** Getter for the layout to be used displaying the bar. */
  public int getLayout() {
    // -1 by default, which RolloutBar.show rejects with IllegalArgumentException.
    return mLayout;
  }

  /** Getter for the {@link IRolloutViewConfigutator} to be applied to views presented in this type of rollout bar. */
  public IRolloutViewConfigutator getRolloutViewConfigurator() {
    return mRolloutViewConfigurator;
  }

  /**
   * Setter for the id of the bar.
   * 
   * @param id The id of the bar.
   * @return Builder instance.
   */
  public RolloutBarInfo setId(int id) {
    // Setters return this so calls can be chained.
    mId = id;
    return this;
  }

  /**
   * Setter to send the layout and an optional {@link IRolloutViewConfigutator}.
   *
   * @param layout
   *          the layout to be used.
   * @param rolloutViewConfigurator
   *          the optional {@link IRolloutViewConfigutator} that will be applied to the bar views.
   * @return Builder instance
   */
  public RolloutBarInfo setLayout(int layout, IRolloutViewConfigutator rolloutViewConfigurator) {
    // The layout resource is inflated into the RolloutBar. With a null configurator, the inflated
    // view is shown unchanged.
    mLayout = layout;
    mRolloutViewConfigurator = rolloutViewConfigurator;
    return this;
  }

  /** Getter of the view beneath the bar that must be animated simultaneously with the bar */
  public View getViewBelow() {
    return mViewBelow;
  }

  /**
   * Setter for the view beneath the bar that must be animated simultaneously
   * For example, for animation to look good to the user, when the bar is rolled out, the view beneath it
   * must also be animated so it does not come up all of a sudden, but rather smoothly.
   *
   * @param viewBelow
   *          The view beneath the bar that must be animated simultaneously when the bar is rolling out
   * @return Builder instance
   */
  public RolloutBarInfo setViewBelow(View viewBelow) {
    // This view's top margin is changed and it gets the same translation as the bar on show and
    // hide.
    mViewBelow = viewBelow;
    return this;
  }

  /** Getter for the animation duration in ms (500 by default) */
  public int getAnimationDuration() {
    // No setter exists in this class, so this is always 500.
    return mAnimationDuration;
  }

  /**
   * Getter of the time for which the rollout will be displayed
   * 
   * @return Duration of the rollout bar
   */
  public RolloutDuration getRolloutDuration() {
    return mRolloutDuration;
  }

  /**
   * Setter for the time for which the rollout will be displayed
   * 
   * @param rolloutDuration The duration for which the rollout will be displayed
   * @return Builder instance
   */
  public RolloutBarInfo setRolloutDuration(RolloutDuration rolloutDuration) {
    mRolloutDuration = rolloutDuration;
    return this;
  }

  /**
   * Gets the rollout bar mode handling
   * 
   * @return The mode in which the rollout will be handled
   */
  public MultiBarMode getMultiBarMode() {
    return mMultiBarMode;
  }

  /**
   * Sets the mode in which the new rollout will be handled if the bar is already being displayed into the subsequent ones
   * 
   * @param multiBarMode The mode in which the new rollout will be handled
   * @return Builder instance
   */
  public RolloutBarInfo setMultiBarMode(MultiBarMode multiBarMode) {
    // Used only when the bar is not HIDDEN. RolloutBar.show may overwrite it with REPLACE when ids
    // match.
    mMultiBarMode = multiBarMode;
    return this;
  }

  /** Id of the rollout bar */
  private int mId = -1;

  /** Layout to use in this message */
  private int mLayout = -1;

  /** View configurator to set the bar views values */
  private IRolloutViewConfigutator mRolloutViewConfigurator = null;

  /** View beneath the bar to apply animation. */
  private View mViewBelow = null;

  /** Duration (in ms) of the animation for this rollout bar. */
  private int mAnimationDuration = 500;

  /** Time for which the message will stay on the bar before it's hidden automatically */
  private RolloutDuration mRolloutDuration = RolloutDuration.SHORT;

  /** Mode on which multiple calls to RolloutBar should be used when a bar is being displayed */
  private MultiBarMode mMultiBarMode = MultiBarMode.QUEUE;

  /**
   * Interface that must be implemented by classes that desires to set specific values to the different views being presented in the rollout
   * bar.
   * As an example, it's used to set a custom font to the text representing the title, or setting the message showed to the user.
   * 
   */
  public interface IRolloutViewConfigutator {
    /**
     * Called right before the view is showed to the user so it can be customized or easily set values.
     * 
     * @param view View being presented to the user.
     */
    public void setupView(View view);
  }

  /** {@inheritDoc} */
  @Override
  public String toString() {
    // Layout, configurator and views are left out, so only id, duration and mode appear in logs.
    return "RolloutBarInfo [mId=" + mId + ", mRolloutDuration=" + mRolloutDuration + ", mMultiBarMode=" + mMultiBarMode + "]";
  }
}
