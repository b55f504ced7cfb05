/*
 * Drives the sketch screen's text balloons, toolbox panels and action bar for a hosting
 * FragmentActivity. Choosing a style in the balloon list puts a LimitedEditText over the root
 * layout and stores a save runnable in mSaveRunnable. That runnable renders the typed text to a
 * PNG in internal storage and reads it back. It then registers the result as an ImageComponent in
 * SketchComponents and the image cache, highlights it on the sticker layer and removes the editor.
 * The runnable is fired by the next touch on the sticker layer, by the Done action or by
 * storePendingBalloons, and it clears itself so later triggers find nothing to save. Done then
 * clears highlights and starts PrepareImageToSaveTask, while Back finishes the activity with a
 * cancelled result.
 */
package com.calmetra.wmc.sketch.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.app.FragmentActivity;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.calmetra.wmc.BaseActivity;
import com.calmetra.wmc.components.HorizontalListView;
import com.calmetra.wmc.components.actionbar.Action;
import com.calmetra.wmc.components.actionbar.ActionBar;
import com.calmetra.wmc.sketch.adapters.BalloonAdapter;
import com.calmetra.wmc.sketch.cache.CustomImageCache;
import com.calmetra.wmc.sketch.components.ImageComponent;
import com.calmetra.wmc.sketch.components.LimitedEditText;
import com.calmetra.wmc.sketch.components.views.SketchStickerLayer;
import com.calmetra.wmc.sketch.controller.SketchCanvasController;
import com.calmetra.wmc.sketch.controller.SketchComponents;
import com.calmetra.wmc.sketch.entities.AndroidFileIO;
import com.calmetra.wmc.sketch.entities.Size2D;
import com.calmetra.wmc.sketch.tasks.PrepareImageToSaveTask;
import com.calmetra.wmc.utils.BitmapUtils;
import com.calmetra.wmc.utils.Utils;

import it.fastweb.tryllo.R;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import jp.co.cyberagent.android.gpuimage.GPUImageView;

/**
 * 
 * Helper class for the sketch views: toolboxes, balloons and action bar.
 * 
 * 
 */

public class SketchViewHelper
{

	/**
	 * Holds the drawables of saved balloons and of their highlighted copies; it is filled in
	 * through setBalloonConfigs, which createBalloonsList calls on every balloon choice.
	 */
	private CustomImageCache mImageCache;

	private SketchComponents mSketchComponents;

	private LimitedEditText mEditText;

	private final FragmentActivity mActivity;

	private final ImageButton mTabHideToolBox;

	private SketchStickerLayer mSketchStickerLayer;

	/**
	 * Optional second sticker layer; the five-argument constructor leaves it null, and a balloon
	 * choice then clears highlights only on mSketchStickerLayer.
	 */
	private SketchStickerLayer mSketchFaceLayer;

	private final SketchCanvasController mSketchCanvasController;

	/**
	 * Live list that callers fill through getToolBoxesReferences; closeAllToolBoxes walks it.
	 */
	private ArrayList<View> mToolBoxesReferences = new ArrayList<View>();

	/**
	 * Pending save of the balloon being typed; it is set when a balloon style is chosen and reset
	 * to null by its own run.
	 */
	private Runnable mSaveRunnable;

	SketchViewHelper(FragmentActivity activity, View contentView, SketchComponents sketchComponents,
			SketchStickerLayer sketchStickerLayer, SketchStickerLayer faceStickerLayer, SketchCanvasController sketchCanvasController)
	{
		mActivity = activity;

		if (contentView != null)
		{
			mTabHideToolBox = (ImageButton) contentView.findViewById(R.id.tab_hide_toolbox);
		}
		else
		{
			mTabHideToolBox = null;
		}

		mSketchComponents = sketchComponents;
		mSketchStickerLayer = sketchStickerLayer;
		mSketchCanvasController = sketchCanvasController;
		mSketchFaceLayer = faceStickerLayer;
	}

	SketchViewHelper(FragmentActivity activity, View contentView, SketchComponents sketchComponents,
			SketchStickerLayer sketchStickerLayer, SketchCanvasController sketchCanvasController)
	{
		mActivity = activity;

		if (contentView != null)
		{
			mTabHideToolBox = (ImageButton) contentView.findViewById(R.id.tab_hide_toolbox);
		}
		else
		{
			mTabHideToolBox = null;
		}

		mSketchComponents = sketchComponents;
		mSketchStickerLayer = sketchStickerLayer;
		mSketchCanvasController = sketchCanvasController;
		mSketchFaceLayer = null;
	}

	public void setBalloonConfigs(CustomImageCache cache, LimitedEditText editText)
	{
		mImageCache = cache;
		mEditText = editText;
	}

	/**
	 * Renders the edit text to a bitmap and writes it as a full-quality PNG named "balloon" plus
	 * the value of mSketchComponents.addBalloon, so a return of 3 gives balloon3. The result is
	 * that name, or an empty string when the text is empty, the bitmap is null, compression fails
	 * or writing throws. The stream is closed in every case.
	 */
	protected String onBalloonCreateDone(LimitedEditText editText, AndroidFileIO fileIO)
	{
		String result = "";

		boolean isDone = false;

		if (!TextUtils.isEmpty(editText.getText()))
		{
			editText.clearComposingText();
			editText.setEnabled(false);

			editText.buildDrawingCache();

			Bitmap bitmap = BitmapUtils.getBitmapFromView(editText, 1.0F, 1.0F);
			FileOutputStream mFos = null;

			if (bitmap != null)
			{
				try
				{

					String name = "balloon" + mSketchComponents.addBalloon();

					mFos = fileIO.writeFileInternalStorage(mActivity.getApplicationContext(), name);

					isDone = bitmap.compress(Bitmap.CompressFormat.PNG, 100, mFos);

					if (isDone)
					{
						result = name;
					}
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
				finally
				{
					Utils.closeQuietly(mFos);
				}
			}
		}

		return result;
	}

	/**
	 * Returns null until setBalloonConfigs has supplied an edit text.
	 */
	public String getWrittenText()
	{
		if (mEditText != null) return mEditText.getText().toString();
		return null;
	}

	/**
	 * Only hides the soft keyboard for the current editor; setBalloonConfigs must have run,
	 * because mEditText is used directly.
	 */
	public void removeBalloon()
	{
		InputMethodManager imm = (InputMethodManager) mActivity.getSystemService(Activity.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(mEditText.getWindowToken(), 0);
	}

	/**
	 * Reads the saved PNG back and wraps it in an ImageComponent placed where the editor sat. It
	 * caches the bitmap under its name and highlights the new component on the sticker layer.
	 */
	protected void addBalloonToSketch(String balloonName, int viewPosition, AndroidFileIO fileIO,
			LimitedEditText editText)
	{

		if (balloonName != null)
		{
			Bitmap bitmap = null;
			FileInputStream stream = null;

			try
			{
				stream = fileIO.readFileInternalStorage(mActivity.getApplicationContext(), balloonName);
				bitmap = BitmapFactory.decodeStream(stream);

				ImageComponent balloon = null;

				mSketchComponents.setIsAllowSelectImage(true);

				// Position 0 is the plain-text style with a transparent background, so no
				// highlighted copy is made. Other positions also cache a green-highlighted bitmap
				// under "h" plus the name.
				if (viewPosition == 0)
				{
					// The centre is the editor's left or top edge plus half the bitmap size, minus
					// the draw area origin: a left edge of 100, a width of 200 and an origin x of
					// 20 give 100 + 100 - 20 = 180.
					balloon = new ImageComponent(balloonName, null,
							new Size2D(bitmap.getWidth(), bitmap.getHeight()),
							editText.getLeft() + bitmap.getWidth() * 0.5F - mSketchComponents.getDrawAreaStartingPoints().x,
							editText.getTop() + bitmap.getHeight() * 0.5F - mSketchComponents.getDrawAreaStartingPoints().y,
							true, 1, true, true, "sketch");
				}
				else
				{
					balloon = new ImageComponent(balloonName, "h" + balloonName, new Size2D(
							bitmap.getWidth(), bitmap.getHeight()),
							editText.getLeft() + bitmap.getWidth() * 0.5F - mSketchComponents.getDrawAreaStartingPoints().x,
							editText.getTop() + bitmap.getHeight() * 0.5F - mSketchComponents.getDrawAreaStartingPoints().y,
							true, 0, true, true, "sketch");

					mImageCache.addBitmapToCache("h" + balloonName, new BitmapDrawable(
							mActivity.getResources(), BitmapUtils.createHighlightedBitmap(bitmap, Color.GREEN)));
				}

				mSketchComponents.addImageComponent(balloon);

				mImageCache.addBitmapToCache(balloonName, new BitmapDrawable(mActivity.getResources(), bitmap));

				mSketchStickerLayer.setHighlightedItem(balloon.getName());
				mSketchStickerLayer.invalidate();
			}
			catch (IOException e)
			{
				e.printStackTrace();

			}
			finally
			{
				Utils.closeQuietly(stream);
			}
		}
	}

	/**
	 * Hides every registered toolbox whose id differs from the given view's, so the toolbox being
	 * opened stays shown; with a null view the compared id stays 0.
	 */
	public void closeAllToolBoxes(View view)
	{
		int viewSelectedId = 0;

		if (view != null)
		{
			viewSelectedId = view.getId();
		}

		for (View tool : mToolBoxesReferences)
		{
			if (tool != null)
			{
				if (viewSelectedId != tool.getId()) setToolboxVisibility(View.GONE, tool);
			}
		}

	}

	/**
	 * Animates only on a real change, so a toolbox already in the requested state is left
	 * untouched. Any value other than VISIBLE counts as hiding and ends in GONE, and the tab icon
	 * switches between its hide and show images to match.
	 */
	public void setToolboxVisibility(int visibility, View toolBox)
	{
		if (visibility == View.VISIBLE)
		{
			if (toolBox.getVisibility() != View.VISIBLE)
			{
				if (mTabHideToolBox != null)
					mTabHideToolBox.setImageResource(BaseActivity.getAttributeId(R.attr.sketchHideToolbox));

				Animation slideUp = AnimationUtils.loadAnimation(mActivity, R.anim.slide_up);
				toolBox.startAnimation(slideUp);
				toolBox.setVisibility(View.VISIBLE);
			}
		}
		else
		{
			if (toolBox.getVisibility() == View.VISIBLE)
			{
				if (mTabHideToolBox != null)
					mTabHideToolBox.setImageResource(BaseActivity.getAttributeId(R.attr.sketchShowToolbox));

				Animation slideDown = AnimationUtils.loadAnimation(mActivity, R.anim.slide_down);
				toolBox.startAnimation(slideDown);
				toolBox.setVisibility(View.GONE);
			}
		}
	}

	public ArrayList<View> getToolBoxesReferences()
	{
		return mToolBoxesReferences;
	}

	/**
	 * The Done action passes both backgrounds on to PrepareImageToSaveTask.
	 */
	public void setupActionBar(ActionBar actionBar, final GPUImageView background,
			final ImageView imageViewBackground)
	{
		actionBar.setDisplayOptions(35);
		actionBar.setBackAction(getBackAction());
		actionBar.newActionsTransaction().addAction(getActionDone(background, imageViewBackground)).commit();
	}

	private Action getBackAction()
	{
		return new Action("Back").setTitle(R.string.sketch).setAction(new Action.IAction()
		{
			@Override
			public void execute()
			{
				Intent returnIntent = new Intent();
				mActivity.setResult(Activity.RESULT_CANCELED, returnIntent);
				mActivity.finish();
			}
		});
	}

	private Action getActionDone(final GPUImageView background, final ImageView imageViewBackground)
	{
		return new Action("Done").setIcon(BaseActivity.getAttributeId(R.attr.actionBarDoneIconSketch))
				.setTitle(R.string.camera_done).setAction(new Action.IAction()
				{
					@Override
					public void execute()
					{
						// A balloon still being typed is saved first, so it becomes part of the
						// image being prepared.
						if (mSketchComponents.isEditing() && mSaveRunnable != null)
						{
							mSaveRunnable.run();
						}

						/* clear highlights */
						mSketchStickerLayer.removeHighlightedImage();
						mSketchCanvasController.highlightTrashContainer(false);

						/* prepare the image to be saved */
						new PrepareImageToSaveTask(mActivity, mSketchComponents, mSketchCanvasController, mSketchStickerLayer, background, imageViewBackground)
								.execute();
					}
				});
	}

	/**
	 * Wires the balloon style list inside the balloon toolbox. The mImageCache parameter shadows
	 * the field and is copied into it through setBalloonConfigs on each choice.
	 */
	public void createBalloonsList(final View mContentView, final View.OnTouchListener mOnTouchViewListener, final CustomImageCache mImageCache,
			final AndroidFileIO mFileIO)
	{
		final LinearLayout toolBoxBalloons = (LinearLayout) mContentView.findViewById(R.id.sketch_menu_layer_balloon);

		final HorizontalListView hlv = (HorizontalListView) toolBoxBalloons.findViewById(R.id.listview);

		final RelativeLayout topLayout = (RelativeLayout) mContentView.findViewById(R.id.activity_root);

		final View touchView = mContentView.findViewById(R.id.sticker_layer);

		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				mContentView.getResources()
						.getDimensionPixelSize(R.dimen.balloon_size_editText));

		hlv.setLayoutParams(params);

		final BalloonAdapter balloonsAdapter = new BalloonAdapter(mActivity);

		hlv.setAdapter(balloonsAdapter);

		hlv.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, final int position, long id)
			{

				// Any highlighted sticker is deselected before a new balloon editor appears, on
				// both layers when a face layer exists.
				mSketchStickerLayer.removeHighlightedImage();
				if (mSketchFaceLayer != null)
				{
					mSketchFaceLayer.removeHighlightedImage();
				}

				toolBoxBalloons.setVisibility(View.GONE);

				final LimitedEditText editText = (LimitedEditText) getNewEditTextBalloon();

				if (position == 0)
				{
					editText.setBackgroundColor(Color.TRANSPARENT);
				}
				else
				{
					editText.setBackgroundResource(balloonsAdapter.getResourceID(position));
				}

				mSketchComponents.setIsEditing(true);

				// This must come before the save runnable runs, because addBalloonToSketch uses
				// the field cache and removeBalloon uses the field editor.
				setBalloonConfigs(mImageCache, editText);

				topLayout.addView(editText);

				InputMethodManager imm = (InputMethodManager) mActivity.getSystemService(Activity.INPUT_METHOD_SERVICE);
				imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
				editText.requestFocus();

				// The editor id and the chosen position stay recorded in SketchComponents until
				// the save resets both to -1.
				mSketchComponents.setEditViewId(editText.getId());
				mSketchComponents.setEditViewPosition(position);

				// Editing is switched off first, then the keyboard is hidden, the balloon is saved
				// and added, and the editor is removed. mSaveRunnable is cleared last, so a later
				// touch, Done press or storePendingBalloons finds nothing pending.
				mSaveRunnable = new Runnable()
				{
					@Override
					public void run()
					{
						mSketchComponents.setIsEditing(false);

						InputMethodManager imm = (InputMethodManager) mActivity.getSystemService(Activity.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);

						String balloonName = onBalloonCreateDone(editText, mFileIO);

						addBalloonToSketch(balloonName, position, mFileIO, editText);

						topLayout.removeView(editText);

						mSketchComponents.setEditViewId(-1);
						mSketchComponents.setEditViewPosition(-1);

						mSketchComponents.setTextEditing(null);

						mSaveRunnable = null;
					}
				};

				// One-shot listener: the first touch restores the regular listener, saves the
				// balloon if it is still pending, and returns true so the touch goes no further.
				touchView.setOnTouchListener(new View.OnTouchListener()
				{

					@Override
					public boolean onTouch(View v, MotionEvent event)
					{
						touchView.setOnTouchListener(mOnTouchViewListener);
						// the balloon may already have been saved elsewhere
						if (mSaveRunnable != null)
						{
							mSaveRunnable.run();
						}

						return true;
					}
				});

			}
		});
	}

	/**
	 * Creates a wrap-content editor centred near the top of the root layout, with a freshly
	 * generated id and text in the palette's selected color.
	 */
	public View getNewEditTextBalloon()
	{
		final LimitedEditText mBalloonEditText;
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);

		params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		params.addRule(RelativeLayout.CENTER_IN_PARENT);

		PointF startingPoints = mSketchComponents.getDrawAreaStartingPoints();

		// The top margin is the draw area's top plus a fixed offset: a starting y of 120 and an
		// offset of 40 pixels give 160.
		params.topMargin = (int) startingPoints.y
				+ mActivity
						.getResources()
						.getDimensionPixelSize(R.dimen.balloon_editText_top_margin);

		mBalloonEditText = new LimitedEditText(mActivity);
		mBalloonEditText.setId(Utils.generateId());

		mBalloonEditText.setFocusable(true);
		mBalloonEditText.setTextColor(mSketchComponents.getPalette().getColorSelected());

		mBalloonEditText.setVisibility(View.VISIBLE);
		mBalloonEditText.setGravity(Gravity.CENTER);
		mBalloonEditText.bringToFront();
		mBalloonEditText.requestFocus();
		// The hint is dropped as soon as the text changes; the other two callbacks do nothing.
		mBalloonEditText.addTextChangedListener(new TextWatcher()
		{
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
				mBalloonEditText.setHint(null);
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{}

			@Override
			public void afterTextChanged(Editable s)
			{}
		});

		mBalloonEditText.setLayoutParams(params);

		return mBalloonEditText;
	}

	/**
	 * Saves a balloon still being typed, if there is one, under the same check that guards the
	 * Done action.
	 */
	public void storePendingBalloons()
	{
		if (mSketchComponents.isEditing() && mSaveRunnable != null)
		{
			mSaveRunnable.run();
		}
	}
}
