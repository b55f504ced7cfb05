package com.calmetra.wmc.media.camera;

import android.content.Context;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.ScaleGestureDetector;
import android.view.Surface;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.calmetra.wmc.BaseFragment;
import com.calmetra.wmc.components.actionbar.Action;
import com.calmetra.wmc.components.actionbar.ActionBar;
import com.calmetra.wmc.utils.DeviceUtils;

import it.fastweb.tryllo.R;

/**
 * Hosts a camera preview of type T. It rotates the on-screen icons to follow the device
 * orientation, zooms on pinch, and focuses where the user taps.
 */
public class CameraFragment<T extends Camera> extends BaseFragment {

	// Camera instance
	protected T                 mCamera;
	// Camera mode
	protected CameraValues.CameraMode mCameraMode       = CameraValues.CameraMode.NONE;
	// Preview container
	protected CameraPreviewContainer mPreviewContainer;
	// Header action bar
	protected ActionBar         mHeaderBar;
	// Footer action bar
	protected ActionBar         mFooterBar;

	// Back camera exists
	protected boolean           mHasBackCamera;
	// front camera exists
	protected boolean           mHasFrontCamera;

	// Camera orientation
	protected int               mOrientation            = 0;

	// Last camera orientation
	private int                 mLastOrientation        = 0;
	// Scale factor value
	private float               mScaleFactor            = 10f;
	// Indicates if is focusing(onTouch the screen)
	private boolean             mIsFocusing;
	// Camera orientation listener
	private CameraOrientationEventListener mOrientationListener;
	// The gesture detector
	private ScaleGestureDetector mScaleDetector;

	// Autofocus imageview
	protected ImageView         mAutoFocusImageView;
	// Autofocus zoom animation
	private Animation           mZoomAnimation;

	// Camera: Take picture icon button
	protected ImageView         mCameraTakePictureIcon;
	// Camera: rotate icon button
	protected ImageView         mCameraRotateIcon;
	// Camera: flash icon button
	protected ImageView         mCameraFlashIcon;
	// Camera: settings icon button
	protected ImageView         mCameraSettingsIcon;

	// Filters action
	protected Action mCameraFiltersAction;
	// Done action
	protected Action mCameraDoneAction;
	// Edit photo action
	protected Action mCameraEditAction;
	// Play video action
	protected Action mCameraPlayAction;
	// Delete action
	protected Action mCameraDeleteAction;


	public CameraFragment() {
		TAG = "CameraFragment";
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Created here because onResume and onPause dereference these, and onActivityCreated runs
		// before onResume.
		mOrientationListener = new CameraOrientationEventListener(getActivity());
		mScaleDetector = new ScaleGestureDetector(getActivity(), new ScaleListener());
	};

	@Override
	public void onPause() {
		super.onPause();
		// The sensor listener runs only while the fragment is resumed.
		mOrientationListener.disable();
	}

	@Override
	public void onResume() {
		super.onResume();
		mOrientationListener.enable();
	}

	@Override
	public void onDestroy() {
		mOrientationListener = null;
		super.onDestroy();
	}

	/**
	 * Check if the orientation of the device is chosen as landscape or not. Used in tablet only, for which the orientation can
	 * be any.
	 * 
	 * @return true if the default orientation is landscape and false if it's not.
	 */
	protected boolean isDefaultOrientationLand() {
		boolean isLand = false;
		// Reads the current display rotation. ROTATION_90, ROTATION_270 and any unexpected value
		// count as landscape.
		int orientation = getActivity().getWindowManager().getDefaultDisplay().getOrientation();
		switch (orientation) {
		case Surface.ROTATION_0:
		case Surface.ROTATION_180:
			// It's a tablet with a regular(natural) orientation set to portrait.
			isLand = false;
			break;

		case Surface.ROTATION_90:
		case Surface.ROTATION_270:
			// It's a tablet with a regular(natural) orientation set to landscape.
			isLand = true;
			break;
		default:
			isLand = true;
			break;
		}
		return isLand;
	}

	protected int getLastOrientation() {
		return mLastOrientation;
	}

	/**
	 * The OrientationEventListener class returns an angle between 0 and 359. This function is used to normalize the
	 * returned value. Possible output values of this function are [-90, -180, -270, -360]
	 */
	private int roundOrientation(int orientation) {
		// The modulo applies before the negation. Examples: 100 gives 145/90 = 1, so -90. 350
		// gives 395/90 = 4, 360 % 360 = 0, so -360. 10 gives 0, so -360.
		int tmpOrientation = (((orientation + 45) / 90) * 90) % 360 * -1;
		// Zero is reported as -360, so the result is always -90, -180, -270 or -360.
		if (tmpOrientation == 0)
			tmpOrientation = -360;
		return tmpOrientation;
	}

	private class CameraOrientationEventListener extends OrientationEventListener {

		public CameraOrientationEventListener(Context context) {
			super(context);
		}

		@Override
		public void onOrientationChanged(int orientation) {
			if (orientation != ORIENTATION_UNKNOWN) {
				mOrientation = roundOrientation(orientation);

				// On tablets whose natural orientation is landscape, shift the orientation by 90 degrees
				if ((mHasBackCamera && DeviceUtils.isTablet()) && isDefaultOrientationLand()) {
					// Shifts the range to 0, -90, -180 and -270. For example, -360 becomes -270
					// and -90 becomes 0.
					mOrientation += 90;
				}
				// Icons animate only when the quadrant changes, starting from the angle the
				// previous animation ended at.
				if (mOrientation <= 0 && mOrientation != mLastOrientation) {
					rotateImages(mCameraFlashIcon, mLastOrientation, mOrientation);
					rotateImages(mCameraTakePictureIcon, mLastOrientation, mOrientation);
					rotateImages(mCameraRotateIcon, mLastOrientation, mOrientation);
					rotateImages(mCameraSettingsIcon, mLastOrientation, mOrientation);

					for (Action action : new Action[] { mCameraFiltersAction, mCameraEditAction, mCameraDoneAction,
							mCameraPlayAction, mCameraDeleteAction }) {
						if (action != null) {
							// An action view may live in either bar, so the header is checked
							// first and then the footer.
							View view = mHeaderBar.getActionView(action.getId());
							if (view == null)
								view = mFooterBar.getActionView(action.getId());
							rotateImages(view, mLastOrientation, mOrientation);
						}
					}

					// Kept so the next rotation starts from the angle this one ended at.
					mLastOrientation = mOrientation;
				}
			}
		}
	}

	private void rotateImages(final View view, float from, float to) {
		if (view != null) {
			if (mHasBackCamera && DeviceUtils.isTablet()) {
				// 0 and -270 are adjacent quadrants. Replacing 0 with -360 makes the icon turn 90
				// degrees instead of spinning 270 degrees the other way.
				if ((from == 0f) && (to == -270f))
					from = -360f;
				else if ((from == -270f) && (to == 0f))
					to = -360f;
			} else {
				// -360 and -90 are adjacent quadrants. Replacing -360 with 0 keeps the turn at 90
				// degrees.
				if ((from == -360f) && (to == -90f))
					from = 0f;
				else if ((from == -90f) && (to == -360f))
					to = 0f;
			}

			// Rotates about the view's centre. fillAfter keeps the icon at the final angle after
			// the 250 ms animation.
			final RotateAnimation animation = new RotateAnimation(from, to, Animation.RELATIVE_TO_SELF, 0.5f,
					Animation.RELATIVE_TO_SELF, 0.5f);
			animation.setStartOffset(0);
			animation.setDuration(250);
			animation.setFillAfter(true);

			view.startAnimation(animation);
		}
	}

	private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
		@Override
		public boolean onScale(ScaleGestureDetector detector) {
			// The factor is offset by 10 so it never reaches 0. A factor of 0 would stay at 0
			// under multiplication.
			mScaleFactor *= detector.getScaleFactor();

			// Don't let the object get too small or too large.
			float max = mCamera.getMaxZoom() + 10;
			// Clamped to [10, maxZoom + 10], so the zoom passed to the camera is 0..maxZoom. For
			// example, maxZoom 30 allows 10..40.
			mScaleFactor = Math.max(10, Math.min(mScaleFactor, max));

			return true;
		}
	}

	// Maps the touch point to the camera's -1000..1000 coordinate space, with a 500 wide area around it
	private Rect calculateFocusArea(int x, int y, int lWidth, int lHeight) {

		// Multiplies before dividing in integer math. Example: preview 1000 wide and x = 500 gives
		// 500 * 2000 / 1000 - 1000 = 0, so left -250 and right 250.
		int left = Math.min(Math.max(x * 2000 / lWidth - 1000 - 250, -1000), 500);
		int right = left + 500;
		int top = Math.min(Math.max(y * 2000 / lHeight - 1000 - 250, -1000), 500);
		int bottom = top + 500;
		return new Rect(left, top, right, bottom);
	}

	/**
	 * Places the autofocus icon through its left and top margins near the touch point, using fixed
	 * positions near the preview edges.
	 */
	private void changeFocusCursorPosition(MotionEvent event, View previewLayout) {
		int xCursor, yCursor;
		if (event.getX() <= mAutoFocusImageView.getWidth()) {
			xCursor = (int) event.getX();
		} else if (event.getX() >= previewLayout.getWidth() - mAutoFocusImageView.getWidth() / 2) {
			xCursor = previewLayout.getWidth() - mAutoFocusImageView.getWidth();
		} else {
			xCursor = (int) event.getX() - mAutoFocusImageView.getWidth() / 2;
		}

		if (event.getY() <= mAutoFocusImageView.getHeight() - mAutoFocusImageView.getHeight() / 2) {
			yCursor = mAutoFocusImageView.getHeight();
		} else if (event.getY() >= previewLayout.getHeight() + mAutoFocusImageView.getHeight() / 2) {
			yCursor = previewLayout.getHeight() + mAutoFocusImageView.getHeight() / 2;
		} else {
			yCursor = (int) event.getY() + mAutoFocusImageView.getHeight() / 2;
		}
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		layoutParams.setMargins(xCursor, yCursor, 0, 0);
		mAutoFocusImageView.setLayoutParams(layoutParams);
	}

	protected View.OnTouchListener mTouchToFocusListener = new View.OnTouchListener() {

		@Override
		public boolean onTouch(View v, MotionEvent event) {

			// check zoom level available
			if (mCamera.isZoomSupported()) {
				// handle touch events for the scale detector
				mScaleDetector.onTouchEvent(event);
				// set the zoom size to the camera
				mCamera.setZoomSize((int) (mScaleFactor - 10));
			}

			// Focus not supported on selfie camera
			if (mCameraMode == CameraValues.CameraMode.SELFIE_STICKER) {
				// Selfie mode consumes the touch after applying zoom, so it never starts focusing.
				return true;
			}

			// ACTION_MASK strips the pointer index, so multi-touch events still match the action
			// constants.
			switch (event.getAction() & MotionEvent.ACTION_MASK) {
			case MotionEvent.ACTION_UP:
				// Ignores a lift that ends a pinch and any tap while a focus cycle is running.
				// mIsFocusing is cleared only in the focus callback.
				if (!mScaleDetector.isInProgress() && !mIsFocusing && mCamera.hasCameraFocus(getActivity())) {
					mAutoFocusImageView.setImageResource(R.drawable.camera_autofocus);
					changeFocusCursorPosition(event, mPreviewContainer);
					mAutoFocusImageView.setVisibility(View.VISIBLE);
					mZoomAnimation = AnimationUtils.loadAnimation(getActivity().getApplicationContext(), R.anim.camera_autofocus);
					mAutoFocusImageView.startAnimation(mZoomAnimation);
					// Focus areas are set only when the device accepts at least one. Otherwise
					// autofocus uses the device default.
					if (mCamera.getMaxNumFocusAreas() > 0) {
						Rect focusRect = calculateFocusArea((int) event.getX(), (int) event.getY(),
								mPreviewContainer.getWidth(), mPreviewContainer.getHeight());
						// The area weight is 500 on the Camera API's 1..1000 scale.
						android.hardware.Camera.Area focusArea = new android.hardware.Camera.Area(focusRect, 500);
						mCamera.setFocusAreas(focusArea);
					}
					mCamera.autoFocus(mFocusCallback);
					// Blocks further taps until the callback's delayed runnable resets this flag.
					mIsFocusing = true;
				}

			}
			return true;
		}
	};

	/**
	 * Shows the success or failure icon, then hides it after one second and allows the next tap to
	 * focus.
	 */
	private android.hardware.Camera.AutoFocusCallback mFocusCallback = new android.hardware.Camera.AutoFocusCallback() {
		@Override
		public void onAutoFocus(boolean success, android.hardware.Camera camera2) {

			mZoomAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.camera_autofocus_completed);
			mAutoFocusImageView.startAnimation(mZoomAnimation);
			if (success) {
				mAutoFocusImageView.setImageResource(R.drawable.camera_autofocus_success);
			} else {
				mAutoFocusImageView.setImageResource(R.drawable.camera_autofocus_insuccess);
			}
			mAutoFocusImageView.postDelayed(new Runnable() {

				@Override
				public void run() {
					mAutoFocusImageView.setVisibility(View.GONE);
					mIsFocusing = false;
				}
			}, 1000);
		}
	};
}
