/*
 * Runs a drawing screen where the user paints over a background photo or a solid color and adds
 * stickers, text balloons, photo filters and frames. onActivityCreated either builds a new
 * SketchComponents or restores the saved one, opens the image cache and wires the views. A global
 * layout listener then waits until the draw area has a real size before loadAllSketchComponents
 * sizes the canvas, loads the background, stacks the layers and builds every toolbox list. Tab and
 * tool clicks write into the palette inside SketchComponents, which the canvas controller, sticker
 * layer and touch listener all share. onStop drops the background image and any open balloon, and
 * onResume reloads the image and rebuilds an unfinished balloon.
 */
package com.calmetra.wmc.sketch.ui;

import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TableLayout;

import com.dortatra.wcl.ReportManagerAPI;
import com.calmetra.wmc.BaseActivity;
import com.calmetra.wmc.BaseFragment;
import com.calmetra.wmc.components.HorizontalListView;
import com.calmetra.wmc.components.actionbar.ActionBar;
import com.calmetra.wmc.dialogs.CustomDialogMenuButton;
import com.calmetra.wmc.dialogs.DialogManager;
import com.calmetra.wmc.dialogs.DialogParams;
import com.calmetra.wmc.dialogs.ICustomDialogAction;
import com.calmetra.wmc.sketch.SketchLoadHelperImpl;
import com.calmetra.wmc.sketch.adapters.BackgroundAdapter;
import com.calmetra.wmc.sketch.adapters.BrushesAdapter;
import com.calmetra.wmc.sketch.adapters.PhotoFilterAdapter;
import com.calmetra.wmc.sketch.adapters.SketchImageAdapter;
import com.calmetra.wmc.sketch.adapters.StickersAdapter;
import com.calmetra.wmc.sketch.androidcomponents.CustomImageResizer;
import com.calmetra.wmc.sketch.cache.CustomImageCache;
import com.calmetra.wmc.sketch.components.IOnTaskBitmapTaskLoad;
import com.calmetra.wmc.sketch.components.ImageComponent;
import com.calmetra.wmc.sketch.components.LimitedEditText;
import com.calmetra.wmc.sketch.components.OnTouchViewListener;
import com.calmetra.wmc.sketch.components.views.CircleSelectorView;
import com.calmetra.wmc.sketch.components.views.SketchStickerLayer;
import com.calmetra.wmc.sketch.controller.ColorPickerLayoutController;
import com.calmetra.wmc.sketch.controller.SketchCanvasController;
import com.calmetra.wmc.sketch.controller.SketchComponents;
import com.calmetra.wmc.sketch.entities.AndroidFileIO;
import com.calmetra.wmc.sketch.entities.Size2D;
import com.calmetra.wmc.sketch.entities.SketchImage;
import com.calmetra.wmc.sketch.tasks.BitmapLoadTask;
import com.calmetra.wmc.sketch.tasks.BitmapReloadCacheTask;
import com.calmetra.wmc.sketch.utils.SketchConstants;
import com.calmetra.wmc.sketch.utils.SketchUtils;
import com.calmetra.wmc.sketch.utils.SketchValues;
import com.calmetra.wmc.utils.BitmapUtils;
import com.calmetra.wmc.utils.CompatibilityUtils;
import com.calmetra.wmc.utils.Utils;

import it.fastweb.tryllo.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import jp.co.cyberagent.android.gpuimage.GPUImageView;

public class SketchFragment extends BaseFragment {

   /**
    * GPU-backed view that shows the background photo or color and applies filters to it. It is
    * released and set to null in onStop, then looked up again in onResume.
    */
   private GPUImageView mBackground;

   /**
    * Container that receives the sticker layer and the drawing surface once layout has given it a
    * size.
    */
   private RelativeLayout mDrawArea;

   private SketchCanvasController mSketchCanvasController;

   private CircleSelectorView mImageViewColor;

   private LinearLayout mLlChoosePen;

   private LinearLayout mLlChooseBrush;

   private LinearLayout mLlChooseRubber;

   /**
    * Shared drawing state: palette, figures, stickers, background path, filter and text-editing
    * data. It is written to the saved-instance bundle and read back when the fragment is
    * recreated.
    */
   private SketchComponents mSketchComponents;

   private SketchViewHelper mSketchViewManager;

   /**
    * Set by loadAllSketchComponents and cleared by onResume after it has re-initialised the canvas
    * view and trash container, so that this re-initialisation happens once per layout pass.
    */
   private boolean mLoaded;

   /**
    * Default touch handler for the sketch view. The balloon-editing code in onResume swaps it out
    * for a while and puts it back here.
    */
   private OnTouchViewListener mOnTouchViewListener;

   /**
    * Topmost view that gets all touches on the drawing area and hands them to
    * mOnTouchViewListener.
    */
   private View mTouchView;

   /**
    * Image view that shows the selected frame asset above the background.
    */
   private ImageView mImageViewBackground;

   private ImageButton mTabBrushs;

   private ImageButton mTabFilers;

   private ImageButton mTabText;

   private ImageButton mTabStickers;

   private ImageButton mTabBackground;

   private ImageButton mTabHideToolBox;

   private LinearLayout mToolBoxBrushesEffects;

   private LinearLayout mToolBoxPhotoEffects;

   private RelativeLayout mToolboxBrushes;

   private LinearLayout mToolBoxBalloons;

   private LinearLayout mToolBoxStickers;

   private LinearLayout mToolBoxStickersObjects;

   private LinearLayout mToolBoxBackgrounds;

   private HorizontalScrollView mColorPickerList;

   /**
    * Sets both stamp width and stroke width. Progress 0..27 maps to a stroke of progress + 3,
    * giving 3..30.
    */
   private SeekBar mSeekBarStampWidth;

   /**
    * Sets brush opacity. Progress 0..32 maps to progress * 8, clamped to the range 10..255.
    */
   private SeekBar mSeekBarOpacityBrush;

   private AndroidFileIO mAndroidFileIO;

   private SketchLoadHelperImpl mSketchManager;

   private SketchStickerLayer mSketchStickerLayer;

   private BrushesAdapter mBrushesAdapter;

   /**
    * Cache keyed by image path, holding scaled sticker bitmaps and their highlighted copies. It is
    * closed and cleared in onDestroyView.
    */
   private CustomImageCache mImageCache;

   /**
    * Last tab passed to updateBackground. The hide-toolbox button calls it again to toggle that
    * tab's toolbox.
    */
   private SketchValues.SketchTabs mSelectedTab;

   private ColorPickerView mColorPickerView;

   private SketchImageAdapter mStickersAdapter;

   private BackgroundAdapter mBackgroundsAdapter;

   /**
    * Integer resource that scales the stamp width relative to the stroke width. For example,
    * seek-bar progress 10 with a factor of 4 gives a stroke of 13 and a stamp width of 52.
    */
   private int mStampPropotionDim;

   /**
    * Parcels the whole SketchComponents under the "controller" key. onActivityCreated reads that
    * same key to take the restore path.
    */
   @Override
   public void onSaveInstanceState(Bundle outState) {
      outState.putParcelable("controller", mSketchComponents);
      super.onSaveInstanceState(outState);
   }

   /**
    * attachToRoot is false because the fragment manager attaches the returned view to the
    * container itself.
    */
   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      return inflater.inflate(R.layout.sketch_fragment, container, false);
   }

   @Override
   public void onActivityCreated(Bundle savedInstanceState) {
      super.onActivityCreated(savedInstanceState);

      // Asset-based file helper, later used to turn finished text balloons into images.
      mAndroidFileIO = new AndroidFileIO(getActivity().getApplicationContext().getAssets());
      mSketchManager = new SketchLoadHelperImpl();

      View v = getView();
      if (v != null) {
         v.requestFocus();
         v.setFocusableInTouchMode(true);

         // A saved bundle means the fragment is being recreated, so state comes from the parcel
         // and not from the intent.
         if (savedInstanceState != null) {
            mSketchComponents = savedInstanceState.getParcelable("controller");
            // The cache is tied to the directory name of the restored components, so it must be
            // opened after the parcel has been read.
            mImageCache = CustomImageCache.getInstance(getFragmentManager(), new CustomImageCache.ImageCacheParams(getActivity().getApplicationContext(),
                        mSketchComponents.getDirectoryName()));
            mImageCache.initDiskCache();
            // Refills the image cache in the background for the components that were restored.
            BitmapReloadCacheTask.startNewTask(new BitmapReloadCacheTask(getActivity().getApplicationContext(), mSketchComponents, mImageCache));
            // Called after the cache has been reopened, together with the reload task started
            // above.
            mSketchComponents.initAttributes();
         } else {
            // Fresh state: no photo set yet, a new draw canvas, and full stamp opacity.
            mSketchComponents = new SketchComponents();
            mSketchComponents.setPhotoSet(false);
            mSketchComponents.initDrawCanvas(getActivity().getApplicationContext());
            mImageCache = CustomImageCache.getInstance(getFragmentManager(), new CustomImageCache.ImageCacheParams(getActivity().getApplicationContext(),
                        mSketchComponents.getDirectoryName()));
            mImageCache.initDiskCache();
            mSketchComponents.getPalette().setStampOpacity(255);
            // Read the background photo path from the intent
            Intent intent = getActivity().getIntent();
            // May be null. A null or empty path later makes loadAllSketchComponents show a white
            // background and open the color picker.
            mSketchComponents.setBackgroundPhotoPath(intent.getStringExtra("path"));
         }

         mSketchComponents.setIsAllowSelectImage(true);

         // The controller and the sticker layer are built before the view helper because the
         // helper takes both of them.
         mSketchCanvasController = new SketchCanvasController(getActivity());
         mSketchStickerLayer = new SketchStickerLayer(getActivity().getApplicationContext(), mSketchComponents, mSketchCanvasController, mImageCache, "sketch");
         mSketchViewManager = new SketchViewHelper(getActivity(), v, mSketchComponents, mSketchStickerLayer, mSketchCanvasController);

         // A hardware layer lets the sticker layer be composited on the GPU while stickers are
         // dragged.
         mSketchStickerLayer.setLayerType(View.LAYER_TYPE_HARDWARE, null);

         mBackground = (GPUImageView) v.findViewById(R.id.canvasGPUImageView);

         // The background never takes focus, so key and touch focus stay with the fragment's root
         // view.
         mBackground.setFocusableInTouchMode(false);
         mBackground.setFocusable(false);
         mBackground.setDrawingCacheEnabled(true);
         mBackground.bringToFront();

         mDrawArea = (RelativeLayout) v.findViewById(R.id.drawArea);

         // Measured once here. rect.top is the top inset of the visible window, which is greater
         // than 0 when a status bar takes space at the top.
         final Rect rect = new Rect();
         getActivity().getWindow().getDecorView().getWindowVisibleDisplayFrame(rect);
         ViewTreeObserver mDrawAreaViewTreeObserver = mBackground.getViewTreeObserver();
         // Fires on every layout pass until loadAllSketchComponents removes it. The widths are
         // still 0 before the first real layout, so the size checks hold off loading until the
         // views are measured.
         mDrawAreaViewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
               // When the window has a top inset, loading also waits until the status bar height
               // reported by SketchComponents is above 10 pixels. This keeps the draw area's
               // starting point from being computed before that height is known.
               if (rect.top > 0 && mSketchComponents.getStatusBarHeight(getActivity()) > 10 && mDrawArea.getWidth() > 10 && mBackground.getWidth() > 10) {
                  loadAllSketchComponents(this);
               } else if (rect.top == 0 && mDrawArea.getWidth() > 10 && mBackground.getWidth() > 10) {
                  loadAllSketchComponents(this);
               }
            }
         });

         mStampPropotionDim = getResources().getInteger(R.integer.stamp_dimention_proportionality);

         mColorPickerView = new ColorPickerView(getActivity());
         mColorPickerView.setOnClickListener(onClickColorPickerDialog);

         mTouchView = v.findViewById(R.id.sketchview);
         mImageViewBackground = (ImageView) v.findViewById(R.id.imageViewCanvas);
         mImageViewBackground.setDrawingCacheEnabled(true);
         mToolBoxPhotoEffects = (LinearLayout) v.findViewById(R.id.toolbox_photofilter);
         mColorPickerList = (HorizontalScrollView) v.findViewById(R.id.toolbox_color_picker);
         mToolBoxBrushesEffects = (LinearLayout) v.findViewById(R.id.toolbox_brushes);
         mToolBoxStickers = (LinearLayout) v.findViewById(R.id.toolbox_stamps);
         mToolBoxStickersObjects = (LinearLayout) v.findViewById(R.id.toolbox_stamp_objects);
         mToolBoxBalloons = (LinearLayout) v.findViewById(R.id.toolbox_balloon);
         mToolBoxBackgrounds = (LinearLayout) v.findViewById(R.id.toolbox_backgrounds);
         mToolboxBrushes = (RelativeLayout) v.findViewById(R.id.sketchBottomOptions);
         mTabBrushs = (ImageButton) v.findViewById(R.id.sketchTabBrush);
         mTabFilers = (ImageButton) v.findViewById(R.id.sketchTabFilter);
         mTabText = (ImageButton) v.findViewById(R.id.sketchTabType);
         mTabStickers = (ImageButton) v.findViewById(R.id.sketchTabStamps);
         mTabBackground = (ImageButton) v.findViewById(R.id.sketchTabBackground);
         mSeekBarStampWidth = (SeekBar) v.findViewById(R.id.stampWidthBar);
         mSeekBarOpacityBrush = (SeekBar) v.findViewById(R.id.sketchtOpacityBar);
         // Width bar range 0..27. The default progress of 10 gives a stroke of 13.
         mSeekBarStampWidth.setMax(27);
         mSeekBarStampWidth.setProgress(10);
         // Opacity bar range 0..32. At the default of 32, 32 * 8 = 256, which is clamped to 255
         // (fully opaque).
         mSeekBarOpacityBrush.setMax(32);
         mSeekBarOpacityBrush.setProgress(32);
         // Sets the initial widths from the default progress. setDefaults below writes the same
         // values again.
         mSketchComponents.getPalette().setStampWidth((mSeekBarStampWidth.getProgress() + 3) * mStampPropotionDim);
         mSketchComponents.getPalette().setStrokeWidth(mSeekBarStampWidth.getProgress() + 3);
         mTabHideToolBox = (ImageButton) v.findViewById(R.id.tab_hide_toolbox);
         mLlChoosePen = (LinearLayout) v.findViewById(R.id.sketchPrintPen);

         mSketchViewManager.setupActionBar((ActionBar) v.findViewById(R.id.actionBarSketch), mBackground, mImageViewBackground);

         // Listeners are attached before setDefaults, but setting progress earlier did not go
         // through them because they were not yet registered.
         setListeners();

         setDefaults();

         // Registers every toolbox with the view helper so closeAllToolBoxes and the visibility
         // helpers can act on all of them.
         mSketchViewManager.getToolBoxesReferences().add(mToolboxBrushes);
         mSketchViewManager.getToolBoxesReferences().add(mToolBoxBalloons);
         mSketchViewManager.getToolBoxesReferences().add(mToolBoxBrushesEffects);
         mSketchViewManager.getToolBoxesReferences().add(mToolBoxPhotoEffects);
         mSketchViewManager.getToolBoxesReferences().add(mToolBoxStickers);
         mSketchViewManager.getToolBoxesReferences().add(mToolBoxStickersObjects);
         mSketchViewManager.getToolBoxesReferences().add(mToolBoxBackgrounds);
         mSketchViewManager.getToolBoxesReferences().add(mColorPickerList);

         // Restore the selected frame, if any
         if (mSketchComponents.getSelectedFrame() != null) {
            mImageViewBackground.setImageBitmap(BitmapUtils.getBitmapFromAsset(getActivity(), mSketchComponents.getSelectedFrame()));
         }
      }
   }

   /**
    * Copies the current seek-bar values into the palette. The fixed stroke of 13 equals progress
    * 10 + 3, the default width position.
    */
   private void setDefaults() {
      mSketchComponents.getPalette().setStampWidth((mSeekBarStampWidth.getProgress() + 3) * mStampPropotionDim);
      // Opacity is progress * 8 with a floor of 10. Progress 1 gives 8, which is raised to 10.
      // Progress 2 gives 16, which is kept.
      int alpha = mSeekBarOpacityBrush.getProgress() * 8 > 10 ? mSeekBarOpacityBrush.getProgress() * 8 : 10;
      // Caps the value at 255. Progress 32 would otherwise give 256.
      mSketchComponents.getPalette().setStampOpacity(alpha < 255 ? alpha : 255);
      mSketchComponents.getPalette().setStrokeWidth(13);
   }

   @Override
   public void onDestroyView() {
      super.onDestroyView();
      // Clears and flushes the cache before closing it. The cache and shared state are then set to
      // null because a new view will build new ones.
      mImageCache.clearCache();
      mImageCache.flush();
      mImageCache.close();
      mImageCache = null;
      mSketchComponents = null;
      mSketchCanvasController = null;
   }

   /**
    * Routes each tab to its own click handler and binds the two seek bars to the palette.
    */
   private void setListeners() {
      mTabBrushs.setOnClickListener(onClickCustomBrush);
      mTabFilers.setOnClickListener(onClickFilters);
      mTabText.setOnClickListener(onClickType);
      mTabStickers.setOnClickListener(onClickStamps);
      mTabBackground.setOnClickListener(onClickBackgrounds);
      mTabHideToolBox.setOnClickListener(onClickHideToolbox);
      mSeekBarStampWidth.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

         @Override
         public void onStopTrackingTouch(SeekBar seekBar) {
            mSketchComponents.getPalette().setStampWidth((mSeekBarStampWidth.getProgress() + 3) * mStampPropotionDim);
            mSketchComponents.getPalette().setStrokeWidth(mSeekBarStampWidth.getProgress() + 3);
         }

         @Override
         public void onStartTrackingTouch(SeekBar seekBar) {
            // nothing to do
         }

         @Override
         public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // nothing to do
         }
      });
      mSeekBarOpacityBrush.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

         @Override
         public void onStopTrackingTouch(SeekBar seekBar) {
            refreshColorPicker();
         }

         @Override
         public void onStartTrackingTouch(SeekBar seekBar) {
            // nothing to do
         }

         @Override
         public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            int alpha = mSeekBarOpacityBrush.getProgress() * 8 > 10 ? mSeekBarOpacityBrush.getProgress() * 8 : 10;
            mSketchComponents.getPalette().setStampOpacity(alpha < 255 ? alpha : 255);
            refreshImageColorPicker();
         }
      });
   }

   public SketchFragment() {
      super();
      // TAG names this fragment in ReportManagerAPI log entries.
      TAG = "SketchFragment";
   }

   /**
    * Fills the color table from the color_picker integer array resource.
    */
   private void createColorPickerList() {
      TableLayout mTableLayoutColors = (TableLayout) mColorPickerList.findViewById(R.id.colors_table);
      // Colors
      int[] colors = getResources().getIntArray(R.array.color_picker);
      ArrayList<Integer> mListColors = new ArrayList<Integer>();
      for (Integer color : colors) {
         mListColors.add(color);
      }

      View.OnClickListener colorPickerOnClickListener = new View.OnClickListener() {
         @Override
         public void onClick(View view) {
            if (view instanceof CircleSelectorView) {
               mSketchComponents.getPalette().setColorSelected(((CircleSelectorView) view).getSelectedColor());
               // Choosing a color resets opacity to full. Setting the bar to 32 then triggers
               // onProgressChanged, which computes 256 and clamps it back to 255.
               mSketchComponents.getPalette().setStampOpacity(255);
               mSeekBarOpacityBrush.setProgress(32);
               refreshColorPicker();
               // Hides the color list and brings the brush toolbox back, since the picker was
               // opened from there by onClickColor.
               mSketchViewManager.setToolboxVisibility(View.GONE, mColorPickerList);
               mSketchViewManager.setToolboxVisibility(View.VISIBLE, mToolboxBrushes);
            }
         }
      };

      ColorPickerLayoutController colorPickerLayoutController = new ColorPickerLayoutController(mTableLayoutColors, mListColors, colorPickerOnClickListener);
      // Starts the table with the current color at opacity 255 and lays it out using the screen
      // width.
      colorPickerLayoutController.init(mSketchComponents.getPalette().getColorSelected(), 255, Utils.getDisplayDimensions(getActivity().getApplicationContext()).x);
   }

   private void createBackgroundsList() {

      HorizontalListView hlv = (HorizontalListView) mToolBoxBackgrounds.findViewById(R.id.horizontalListView);
      mBackgroundsAdapter = new BackgroundAdapter(getActivity(), mSketchManager.getSketchesBackgrounds());

      // Position 0 is marked as selected before the user picks anything.
      mBackgroundsAdapter.setSelectedPosition(0);

      hlv.setAdapter(mBackgroundsAdapter);
      hlv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
         @Override
         public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
            applyBackground(position);
         }
      });
   }

   /**
    * Runs on the UI thread so it can also be called from other threads. Position -1 means nothing
    * is selected and is ignored.
    */
   private void applyBackground(final int position) {
      getActivity().runOnUiThread(new Runnable() {
         public void run() {
            if (position != -1) {

               // Creates the adapter on demand if this runs before createBackgroundsList has built
               // it.
               if (mBackgroundsAdapter == null) {
                  mBackgroundsAdapter = new BackgroundAdapter(getActivity(), mSketchManager.getSketchesBackgrounds());
               }

               String lastFilter = mBackgroundsAdapter.getItem(position).getFile();

               // An entry with no file leaves the current frame and selection as they are.
               if (lastFilter != null) {
                  mBackgroundsAdapter.setSelectedPosition(position);
                  mImageViewBackground.setImageBitmap(BitmapUtils.getBitmapFromAsset(getActivity(), lastFilter));
                  // Storing the asset name lets onActivityCreated show the same frame again after
                  // recreation.
                  mSketchComponents.setSelectedFrame(lastFilter);
               }
            }
         }
      });
   }

   private void createFiltersList() {
      final PhotoFilterAdapter photoFilterAdapter = new PhotoFilterAdapter(getActivity());
      // A "filter" index passed in the intent preselects that filter in the list.
      if (getActivity().getIntent().hasExtra("filter")) {
         photoFilterAdapter.setSelectedPosition(getActivity().getIntent().getIntExtra("filter", -1));
      }

      HorizontalListView hlv = (HorizontalListView) mToolBoxPhotoEffects.findViewById(R.id.horizontalListView);
      hlv.setAdapter(photoFilterAdapter);

      hlv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
         @Override
         public void onItemClick(AdapterView<?> parent, View viewItem, int position, long id) {

            // Applies the filter to the GPU background by its list position and stores the index
            // so reloads can apply it again.
            mSketchCanvasController.applyFilter(mBackground, position, photoFilterAdapter);
            mSketchComponents.setFilter(position);
         }
      });
   }

   /**
    * Binds the brush toolbox buttons. The pen starts selected and the swatch is marked as
    * selected.
    */
   private void createBrushesToolBox() {
      View v = getView();
      if (v != null) {
         mImageViewColor = (CircleSelectorView) v.findViewById(R.id.sketchImageViewColor);
         mLlChooseBrush = (LinearLayout) v.findViewById(R.id.sketchBrushLayout);
         mLlChooseRubber = (LinearLayout) v.findViewById(R.id.sketchRubberLayout);
         LinearLayout llClearAll = (LinearLayout) v.findViewById(R.id.sketchClearAllLayout);

         mImageViewColor.setOnClickListener(onClickColor);
         mImageViewColor.setSelection(true);
         mLlChooseBrush.setOnClickListener(onClickChooseBrush);
         mLlChooseRubber.setOnClickListener(onClickChooseRubber);
         mLlChoosePen.setOnClickListener(onClickPen);
         llClearAll.setOnClickListener(onClickClearAll);
         mLlChoosePen.setSelected(true);
         // Must run after mImageViewColor is assigned above, because refreshColorPicker uses that
         // field directly.
         refreshColorPicker();
      }
   }

   /**
    * Looks the swatch up again each time, so it works even before createBrushesToolBox has
    * assigned the field.
    */
   private void refreshImageColorPicker() {

      View v = getView();
      if (v != null) {
         mImageViewColor = (CircleSelectorView) v.findViewById(R.id.sketchImageViewColor);

         mImageViewColor.setSelectedColor(mSketchComponents.getPalette().getColorSelected(), mSketchComponents.getPalette().getStampOpacity());
      }
   }

   /**
    * Updates the swatch and then rebuilds the brushes list. Each brush preview is drawn with the
    * current color and opacity, so a new adapter is needed after any change to them.
    */
   private void refreshColorPicker() {

      mImageViewColor.setSelectedColor(mSketchComponents.getPalette().getColorSelected(), mSketchComponents.getPalette().getStampOpacity());

      getActivity().runOnUiThread(new Runnable() {
         public void run() {
            createBrushesList();
         }
      });
   }

   /**
    * Replaces mBrushesAdapter on every call. onClickChooseBrush reads items from whichever adapter
    * is current.
    */
   private void createBrushesList() {
      mBrushesAdapter = new BrushesAdapter(getActivity(), mSketchComponents.getPalette().getColorSelected(), mSketchComponents.getPalette().getStampOpacity());

      HorizontalListView hlv = (HorizontalListView) mToolBoxBrushesEffects.findViewById(R.id.horizontalListView);
      // The back row returns from the brush strip to the main brush toolbox.
      LinearLayout ll_back = (LinearLayout) mToolBoxBrushesEffects.findViewById(R.id.ll_back);
      ll_back.setVisibility(View.VISIBLE);
      ll_back.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {

            mToolBoxBrushesEffects.setVisibility(View.GONE);
            mToolboxBrushes.setVisibility(View.VISIBLE);
         }
      });

      hlv.setAdapter(mBrushesAdapter);
      hlv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
         @Override
         public void onItemClick(AdapterView<?> parent, View viewItem, int position, long id) {
            // Sets the same figure type 2 and brush type 5 as onClickChooseBrush, then uses the
            // tapped adapter item as the stamp id.
            mSketchComponents.getPalette().setFigureType(2);
            mSketchComponents.getPalette().setBrushType(5);
            mSketchComponents.getPalette().setStampId(mBrushesAdapter.getItem(position));
            mBrushesAdapter.setSelectedPosition(position);
         }
      });
   }

   /**
    * The first level lists sticker categories. Tapping one swaps in the object strip for that
    * category.
    */
   private void createStickersList() {
      HorizontalListView hlv = (HorizontalListView) mToolBoxStickers.findViewById(R.id.horizontalListView);
      final StickersAdapter stickersAdapter = new StickersAdapter(getActivity());
      hlv.setAdapter(stickersAdapter);
      hlv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
         @Override
         public void onItemClick(AdapterView<?> parent, View viewItem, int position, long id) {
            mSketchViewManager.setToolboxVisibility(View.GONE, mToolBoxStickers);
            mSketchViewManager.setToolboxVisibility(View.VISIBLE, mToolBoxStickersObjects);
            createStickersObjectsList(stickersAdapter.getCategoryImages(position));
         }
      });
   }

   /**
    * Second sticker level. Its back row returns to the category strip.
    */
   private void createStickersObjectsList(List<SketchImage> categoryImages) {
      HorizontalListView hlv = (HorizontalListView) mToolBoxStickersObjects.findViewById(R.id.horizontalListView);
      LinearLayout ll_back = (LinearLayout) mToolBoxStickersObjects.findViewById(R.id.ll_back);
      ll_back.setVisibility(View.VISIBLE);
      ll_back.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {

            mToolBoxStickersObjects.setVisibility(View.GONE);
            mToolBoxStickers.setVisibility(View.VISIBLE);
         }
      });

      mStickersAdapter = new SketchImageAdapter(getActivity(), categoryImages);

      hlv.setAdapter(mStickersAdapter);
      hlv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
         @Override
         public void onItemClick(AdapterView<?> parent, View viewItem, int position, long id) {
            // Switches to sticker mode and clears any highlight before a new sticker is added.
            mSketchComponents.setIsAllowSelectImage(true);
            // Remove the current selection if there is one
            mSketchStickerLayer.removeHighlightedImage();
            // Update background button
            updateBackground(SketchValues.SketchTabs.STICKERS);
            // Hides the brush toolbox so the new sticker is not covered.
            mToolboxBrushes.setVisibility(View.GONE);

            String imagePath = mStickersAdapter.getImagePath(position);

            // Canvas size will be used to position the stamps
            Size2D canvasDimension = mSketchComponents.getOriginalCanvasDimension();

            // Get the bitmap from asset
            Bitmap srcBitmap = CustomImageResizer.getBitmapFromAsset(getActivity().getAssets(), imagePath);
            // If the asset cannot be decoded, nothing is added.
            if (srcBitmap != null) {
               // Get the final dimensions for the stamp
               TypedValue value = new TypedValue();
               // The scale is read as a float dimen resource and passed with the bitmap size to
               // SketchUtils to compute the final sticker size.
               getResources().getValue(R.dimen.stamp_scale_value, value, true);
               float stampScale = value.getFloat();
               // Each new sticker is centred on the canvas. For example, an 800x600 canvas places
               // it at (400, 300).
               Size2D newDimen = SketchUtils.getFinalDimentionsImage(mSketchComponents, srcBitmap.getWidth(), srcBitmap.getHeight(), stampScale);
               // Create the scaled bitmap using the new dimensions
               Bitmap bmpScaled = BitmapUtils.createScaledBitmap(srcBitmap, newDimen.getWidth(), newDimen.getHeight(), true);
               // Create a new ImageComponent with the scaled dimensions and get it's name
               ImageComponent imageComponent = new ImageComponent(imagePath, "h" + imagePath, new Size2D(bmpScaled.getWidth(), bmpScaled.getHeight()), canvasDimension.getWidth() / 2, canvasDimension.getHeight() / 2, true, 0, true, true, "sketch");

               // The component names its image by path and its highlight by "h" + path. Both keys
               // are cached below so the sticker layer can draw either one.
               mSketchComponents.addImageComponent(imageComponent);

               mImageCache.addBitmapToCache(imagePath, new BitmapDrawable(getResources(), bmpScaled));
               // The highlighted copy is the scaled bitmap with a green highlight, stored under
               // the "h" key.
               mImageCache.addBitmapToCache("h" + imagePath, new BitmapDrawable(getResources(), BitmapUtils.createHighlightedBitmap(bmpScaled, Color.GREEN)));

               // Set new stamp as highlighted
               mSketchStickerLayer.setHighlightedItem(imageComponent.getName());
               mSketchStickerLayer.invalidate();
               // The scaled bitmap is kept in the cache, and only the decoded source is recycled.
               srcBitmap.recycle();
            }
         }

      });
   }

   /**
    * Closes the other toolboxes and toggles the one for the given tab: a visible toolbox is hidden
    * and a hidden one is shown. It then restyles every tab button around the chosen one.
    */
   private void updateBackground(SketchValues.SketchTabs sketchTab) {
      View backTab = null;
      mSelectedTab = sketchTab;
      switch (sketchTab) {
         case TEXT:
            backTab = mTabText;
            mSketchViewManager.closeAllToolBoxes(mToolBoxBalloons);
            if (mToolBoxBalloons.getVisibility() == View.VISIBLE) {
               mSketchViewManager.setToolboxVisibility(View.GONE, mToolBoxBalloons);
            } else {
               mSketchViewManager.setToolboxVisibility(View.VISIBLE, mToolBoxBalloons);
            }
            break;
         case BRUSH:
            backTab = mTabBrushs;
            mSketchViewManager.closeAllToolBoxes(mToolboxBrushes);
            if (mToolboxBrushes.getVisibility() == View.VISIBLE) {
               mSketchViewManager.setToolboxVisibility(View.GONE, mToolboxBrushes);
            } else {
               mSketchViewManager.setToolboxVisibility(View.VISIBLE, mToolboxBrushes);
            }
            break;
         case STICKERS:
            backTab = mTabStickers;
            mSketchViewManager.closeAllToolBoxes(mToolBoxStickers);
            if (mToolBoxStickers.getVisibility() == View.VISIBLE) {
               mSketchViewManager.setToolboxVisibility(View.GONE, mToolBoxStickers);
            } else {
               mSketchViewManager.setToolboxVisibility(View.VISIBLE, mToolBoxStickers);
            }
            break;
         case FILTERS:
            backTab = mTabFilers;
            mSketchViewManager.closeAllToolBoxes(mToolBoxPhotoEffects);
            if (mToolBoxPhotoEffects.getVisibility() == View.VISIBLE) {
               mSketchViewManager.setToolboxVisibility(View.GONE, mToolBoxPhotoEffects);
            } else {
               mSketchViewManager.setToolboxVisibility(View.VISIBLE, mToolBoxPhotoEffects);
            }
            break;
         case BACKGROUNDS:
            backTab = mTabBackground;
            mSketchViewManager.closeAllToolBoxes(mToolBoxBackgrounds);
            if (mToolBoxBackgrounds.getVisibility() == View.VISIBLE) {
               mSketchViewManager.setToolboxVisibility(View.GONE, mToolBoxBackgrounds);
            } else {
               mSketchViewManager.setToolboxVisibility(View.VISIBLE, mToolBoxBackgrounds);
            }
            break;
         // Tabs without a case leave backTab null. setTabsBackground then fails on the null tag
         // and falls into its catch block.
         default:
            break;
      }
      // Each tab is restyled against the chosen one, using the numeric tags set on the buttons.
      setTabsBackground(mTabFilers, backTab);
      setTabsBackground(mTabBrushs, backTab);
      setTabsBackground(mTabBackground, backTab);
      setTabsBackground(mTabStickers, backTab);
      setTabsBackground(mTabText, backTab);
      setTabsBackground(mTabHideToolBox, backTab);
   }

   /**
    * Compares two integer view tags. The chosen tab gets the selected style, its direct neighbours
    * get left or right edge styles, and all others get the plain style. For example, with the
    * selected tag 2, the tab tagged 1 gets sketchLeftSelected and the tab tagged 3 gets
    * sketchRightSelected.
    */
   private void setTabsBackground(View vPosition, View vSelectedTab) {
      int position = 0;
      int selectedTabPosition = 0;

      try {
         position = Integer.parseInt(vPosition.getTag().toString());
         selectedTabPosition = Integer.parseInt(vSelectedTab.getTag().toString());
      } catch (Exception e) {
         ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_WARN, TAG, "Sketch tab tag is not a number");
      }

      if (position == selectedTabPosition) {
         vPosition.setBackgroundResource(BaseActivity.getAttributeId(R.attr.sketchEmoticonSelected));
         vPosition.setSelected(true);
      } else if (position == selectedTabPosition - 1) {
         vPosition.setBackgroundResource(BaseActivity.getAttributeId(R.attr.sketchLeftSelected));
         vPosition.setSelected(false);
      } else if (position == selectedTabPosition + 1) {
         vPosition.setBackgroundResource(BaseActivity.getAttributeId(R.attr.sketchRightSelected));
         vPosition.setSelected(false);
      } else {
         vPosition.setBackgroundResource(BaseActivity.getAttributeId(R.attr.sketchNotSelected));
         vPosition.setSelected(false);
      }
   }

   /**
    * Opens the sticker categories. The list is rebuilt on each click, which also returns the
    * toolbox to the category level.
    */
   private View.OnClickListener onClickStamps = new View.OnClickListener() {

      @Override
      public void onClick(View v) {
         mSketchStickerLayer.removeHighlightedImage();
         updateBackground(SketchValues.SketchTabs.STICKERS);
         createStickersList();
         mSketchComponents.setIsAllowSelectImage(true);
      }
   };

   private View.OnClickListener onClickFilters = new View.OnClickListener() {
      @Override
      public void onClick(View v) {
         mSketchStickerLayer.removeHighlightedImage();
         updateBackground(SketchValues.SketchTabs.FILTERS);
         ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "onClickFilters");
         mSketchComponents.setIsAllowSelectImage(true);
      }
   };

   private View.OnClickListener onClickHideToolbox = new View.OnClickListener() {

      @Override
      public void onClick(View v) {

         mSketchStickerLayer.removeHighlightedImage();
         if (mSelectedTab != null) {
            updateBackground(mSelectedTab);
         }
      }
   };

   /**
    * Brush mode turns off sticker selection so touches draw instead of picking up stickers.
    */
   private View.OnClickListener onClickCustomBrush = new View.OnClickListener() {

      @Override
      public void onClick(View v) {
         mSketchStickerLayer.removeHighlightedImage();
         updateBackground(SketchValues.SketchTabs.BRUSH);
         mSketchComponents.setIsAllowSelectImage(false);
      }
   };

   private View.OnClickListener onClickBackgrounds = new View.OnClickListener() {

      @Override
      public void onClick(View v) {
         mSketchStickerLayer.removeHighlightedImage();
         updateBackground(SketchValues.SketchTabs.BACKGROUNDS);
         mSketchComponents.setIsAllowSelectImage(true);

      }
   };

   private View.OnClickListener onClickType = new View.OnClickListener() {

      @Override
      public void onClick(View v) {

         updateBackground(SketchValues.SketchTabs.TEXT);
         mSketchComponents.setIsAllowSelectImage(true);
      }
   };

   /**
    * The swatch replaces the brush toolbox with the color list. A color click in
    * createColorPickerList swaps them back.
    */
   private View.OnClickListener onClickColor = new View.OnClickListener() {

      @Override
      public void onClick(View v) {
         mSketchViewManager.setToolboxVisibility(View.GONE, mToolboxBrushes);
         mSketchViewManager.setToolboxVisibility(View.VISIBLE, mColorPickerList);
      }
   };

   private View.OnClickListener onClickChooseBrush = new View.OnClickListener() {

      @Override
      public void onClick(View v) {
         mSketchComponents.setIsAllowSelectImage(false);
         mSketchComponents.getPalette().setFigureType(2);
         mSketchComponents.getPalette().setBrushType(5);

         // A stamp id of 0 means no brush has been picked yet, so the first brush in the list is
         // used by default.
         if (mSketchComponents.getPalette().getStampId() == 0) {
            mSketchComponents.getPalette().setStampId(mBrushesAdapter.getItem(0));
            mBrushesAdapter.setSelectedPosition(0);
         }
         mLlChooseBrush.setSelected(true);
         mLlChooseRubber.setSelected(false);
         mLlChoosePen.setSelected(false);
         mSketchViewManager.setToolboxVisibility(View.GONE, mToolBoxPhotoEffects);
         mSketchViewManager.setToolboxVisibility(View.VISIBLE, mToolBoxBrushesEffects);
      }
   };

   /**
    * Pen and rubber differ only in brush type (2 for the pen, 1 for the rubber). Both take their
    * width from the width bar with the same +3 mapping.
    */
   private View.OnClickListener onClickPen = new View.OnClickListener() {

      @Override
      public void onClick(View v) {
         mSketchComponents.setIsAllowSelectImage(false);
         mLlChooseBrush.setSelected(false);
         mLlChooseRubber.setSelected(false);
         mLlChoosePen.setSelected(true);
         mSketchComponents.getPalette().setFigureType(0);
         mSketchComponents.getPalette().setBrushType(2);
         mSketchComponents.getPalette().setStampWidth((mSeekBarStampWidth.getProgress() + 3) * mStampPropotionDim);
         mSketchComponents.getPalette().setStrokeWidth(mSeekBarStampWidth.getProgress() + 3);
      }
   };

   private View.OnClickListener onClickChooseRubber = new View.OnClickListener() {

      @Override
      public void onClick(View v) {
         mSketchComponents.setIsAllowSelectImage(false);
         mLlChooseBrush.setSelected(false);
         mLlChooseRubber.setSelected(true);
         mLlChoosePen.setSelected(false);
         mSketchComponents.getPalette().setFigureType(0);
         mSketchComponents.getPalette().setBrushType(1);
         mSketchComponents.getPalette().setStampWidth((mSeekBarStampWidth.getProgress() + 3) * mStampPropotionDim);
         mSketchComponents.getPalette().setStrokeWidth(mSeekBarStampWidth.getProgress() + 3);
      }
   };

   /**
    * Asks for confirmation before wiping every drawn line. Only the positive button clears both
    * the view and the stored figures.
    */
   private View.OnClickListener onClickClearAll = new View.OnClickListener() {

      @Override
      public void onClick(View v) {
         DialogParams params = new DialogParams.Builder(DialogParams.CustomDialogType.DIALOG_BUTTONS, DialogParams.PriorityLevel.PRIORITY_LOW)
                                               .dialogId("share_sketch")
                                               .title(getString(R.string.sketch_remove_all_lines))
                                               .message(getString(R.string.sketch_want_to_remove))
                                               .addButton(getString(R.string.dialog_cancel), CustomDialogMenuButton.ButtonType.BUTTON_NEGATIVE, new ICustomDialogAction() {
                                                  @Override
                                                  public void onSelection(DialogFragment fragment) {
                                                     DialogManager.dismissDialog(fragment);
                                                  }
                                               })
                                               .addButton(getString(R.string.dialog_remove), CustomDialogMenuButton.ButtonType.BUTTON_POSITIVE, new ICustomDialogAction() {
                                                  @Override
                                                  public void onSelection(DialogFragment fragment) {
                                                     mSketchComponents.setIsAllowSelectImage(false);
                                                     // Clears the drawn pixels first, then the figure
                                                     // list in SketchComponents, so both empty together.
                                                     mSketchCanvasController.getDrawArea().clearDraw();
                                                     mSketchComponents.clearFigures();
                                                     DialogManager.dismissDialog(fragment);
                                                  }
                                               })
                                               .build();
         DialogManager.createDialog(params);
      }
   };

   /**
    * Clicking the picker view closes the open dialog with the shared "share_sketch" id.
    */
   private View.OnClickListener onClickColorPickerDialog = new View.OnClickListener() {
      @Override
      public void onClick(View v) {
         if (DialogManager.isDialogVisible("share_sketch")) {
            DialogManager.dismissDialog("share_sketch");
         }
      }
   };

   /**
    * Any dialog with the same id is dismissed first, because the picker reuses the "share_sketch"
    * id. Otherwise two dialogs with that id could be open at once.
    */
   private void createColorPicker(int numberColumns) {

      if (DialogManager.isDialogVisible("share_sketch")) {
         DialogManager.dismissDialog("share_sketch");
      }

      // High priority and persistent. The body is the picker view, built with the given column
      // count and the current color.
      DialogParams params = new DialogParams.Builder(DialogParams.CustomDialogType.DIALOG_BUTTONS, DialogParams.PriorityLevel.PRIORITY_HIGH)
                                            .dialogId("share_sketch")
                                            .title(getString(R.string.pick_color))
                                            .persistent(true)
                                            .externalView(mColorPickerView.getView(numberColumns, true, mSketchComponents.getSelectedColor()))
                                            .viewType(DialogParams.ViewType.CUSTOM)
                                            .addButton(getString(R.string.dialog_cancel), CustomDialogMenuButton.ButtonType.BUTTON_NEUTRAL, new ICustomDialogAction() {
                                               @Override
                                               public void onSelection(DialogFragment fragment) {
                                                  // The dialog's cancel button closes all dialogs and
                                                  // ends the activity, because no background has been
                                                  // chosen.
                                                  DialogManager.dismissDialogs();
                                                  if (getActivity() != null) {
                                                     getActivity().finish();
                                                  }
                                               }
                                            })
                                            .setCancelAction(new ICustomDialogAction() {
                                                               @Override
                                                               public void onSelection(DialogFragment fragment) {
                                                                  DialogManager.dismissDialog(fragment);
                                                               }
                                                            })
                                            .setDismissAction(new ICustomDialogAction() {
                                               @Override
                                               public void onSelection(DialogFragment fragment) {

                                                  // A null color means the picker was closed without a
                                                  // choice. In that case the background and the
                                                  // photo-set flag stay as they are.
                                                  if (mColorPickerView.getSelectedColor() != null) {
                                                     // Writes a solid-color image file first, then starts
                                                     // the load task that reads it back into the GPU
                                                     // background.
                                                     createEmptyBackground(mColorPickerView.getSelectedColor());
                                                     BitmapLoadTask.startNewTask(new BitmapLoadTask(getActivity().getString(R.string.loading), mSketchComponents, mBackground, null));
                                                     mSketchComponents.setPhotoSet(true);
                                                  }
                                                  DialogManager.dismissDialog(fragment);
                                               }
                                            })
                                            .build();
      DialogManager.createDialog(params);
   }

   /**
    * Saves a canvas-sized bitmap filled with the given color to a fixed file in
    * SketchConstants.PHOTO_EMPTY_DIRECTORY. The file is stored as the background photo path.
    */
   private void createEmptyBackground(int selectedColor) {

      FileOutputStream out = null;
      File dir = new File(SketchConstants.PHOTO_EMPTY_DIRECTORY);
      dir.mkdirs();
      File folder = new File(dir.getPath() + "/sketch.PNG");
      // Any older file is deleted first so the new background replaces it.
      if (folder.exists()) {
         folder.delete();
      }

      Bitmap whiteSketchBackground = null;
      try {
         out = new FileOutputStream(folder);
         // Create empty bitmap and set background color
         whiteSketchBackground = Bitmap.createBitmap(mSketchComponents.getOriginalCanvasDimension().getWidth(), mSketchComponents.getOriginalCanvasDimension().getHeight(), Bitmap.Config.RGB_565);
         Canvas canvas = new Canvas(whiteSketchBackground);
         canvas.drawColor(selectedColor);
         whiteSketchBackground.compress(Bitmap.CompressFormat.JPEG, 100, out);
      } catch (IOException e) {
         ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_ERROR, TAG, "Could not create an empty background: " + e.getMessage());
         // On a write failure the directory is deleted too. File.delete removes a directory only
         // if it is empty.
         if (dir.exists()) {
            dir.delete();
         }
      } finally {
         Utils.closeQuietly(out);
         // The finally block runs on both paths, so the path and the color flag are recorded
         // whether or not writing succeeded.
         mSketchComponents.setBackgroundPhotoPath(folder.getPath());
         mSketchComponents.setColorBackground(true);

         // Stays null if creating the file stream failed, so recycle is only called on a bitmap
         // that was created.
         if (whiteSketchBackground != null) {
            whiteSketchBackground.recycle();
         }
      }
   }

   @Override
   public void onResume() {
      super.onResume();

      // Runs after the background has loaded and, if a text balloon was being edited, brings that
      // editing back.
      IOnTaskBitmapTaskLoad taskBitmapTaskLoad = new IOnTaskBitmapTaskLoad() {
         @Override
         public void onTaskCompleted() {
            if (mSketchComponents.isEditing()) {

               final View v = getView();
               if (v != null) {
                  final View editTextView = v.findViewById(mSketchComponents.getEditViewId());
                  // If the edit view still exists, it only needs focus. The keyboard is shown
                  // after a 100 ms delay, once the view has focus.
                  if (editTextView != null) {
                     editTextView.requestFocus();
                     editTextView.postDelayed(new Runnable() {
                        public void run() {
                           Utils.showKeyboard(editTextView);
                        }
                     }, 100);
                  } else {
                     final View touchView = v.findViewById(R.id.sketchview);
                     final RelativeLayout topLayout = (RelativeLayout) v.findViewById(R.id.sketch_top_layout);

                     // Create New editText
                     final LimitedEditText editText = (LimitedEditText) mSketchViewManager.getNewEditTextBalloon();

                     // Balloon type
                     final int position = mSketchComponents.getEditViewPosition();
                     // Position 0 means plain text with no balloon background. Any other position
                     // indexes the sketch_balloon_array resource.
                     if (position == 0) {
                        editText.setBackgroundResource(0);
                     } else {
                        TypedArray balloonsList = getResources().obtainTypedArray(R.array.sketch_balloon_array);
                        editText.setBackgroundResource(balloonsList.getResourceId(position, 0));
                        // A TypedArray must be recycled once its resource ids have been read.
                        balloonsList.recycle();
                     }

                     // Set text and cursor position
                     editText.setText(mSketchComponents.getTextEditing());
                     // Puts the cursor at the end of the restored text. This expects
                     // getTextEditing to be non-null whenever editing is flagged, which onStop
                     // ensures by storing the written text.
                     int length = mSketchComponents.getTextEditing().length();
                     editText.setSelection(length, length);
                     mSketchComponents.setIsEditing(true);

                     mSketchViewManager.setBalloonConfigs(mImageCache, editText);

                     topLayout.addView(editText);

                     editText.requestFocus();
                     editText.postDelayed(new Runnable() {
                        public void run() {
                           Utils.showKeyboard(editText);
                        }
                     }, 100);

                     // The next touch on the drawing area ends editing. The first thing it does is
                     // put the normal touch listener back, so later touches draw or select as
                     // usual.
                     touchView.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                           touchView.setOnTouchListener(mOnTouchViewListener);
                           mSketchComponents.setIsEditing(false);
                           Utils.hideKeyboard(editText);
                           // set editText configs
                           String name = mSketchViewManager.onBalloonCreateDone(editText, mAndroidFileIO);
                           mSketchViewManager.addBalloonToSketch(name, position, mAndroidFileIO, editText);

                           topLayout.removeView(editText);

                           // Resets the edit id and position to -1 and the text to null, so a
                           // later resume does not rebuild the balloon.
                           mSketchComponents.setEditViewId(-1);
                           mSketchComponents.setEditViewPosition(-1);
                           mSketchComponents.setTextEditing(null);

                           // Returning true consumes this touch so it does not also start a
                           // stroke.
                           return true;
                        }
                     });

                  }
               }
            }
         }
      };

      // Runs only when onStop has cleared the background and loadAllSketchComponents has already
      // sized the canvas. On the first resume the layout listener does this work instead.
      if (!mSketchComponents.isPhotoSet() && mSketchComponents.getOriginalCanvasDimension() != null) {
         final View v = getView();
         if (v != null) {
            // Looked up again because onStop set the field to null.
            mBackground = (GPUImageView) getView().findViewById(R.id.canvasGPUImageView);

            // With no background path, the white fill and color picker give the user a background
            // to choose.
            if (TextUtils.isEmpty(mSketchComponents.getBackgroundPhotoPath())) {
               mBackground.setColorGPU(CompatibilityUtils.getColor(R.color.white));
               createColorPicker(0);
            } else if (mSketchComponents.getOriginalCanvasDimension() != null) {
               mSketchComponents.setPhotoSet(true);

               // After a layout-driven load, the canvas view and trash container are set up again
               // once before the first reload.
               if (mLoaded) {
                  mSketchCanvasController.initCanvasView(mSketchComponents);
                  // initialize trash container
                  mSketchCanvasController.setTrashContainer((LinearLayout) v.findViewById(R.id.sketchTrashLayout));
                  mLoaded = false;
               }

               // Reloads the background photo. The callback then restores any text balloon that
               // was being edited.
               BitmapLoadTask.startNewTask(new BitmapLoadTask(getActivity().getString(R.string.loading), mSketchComponents, mBackground, taskBitmapTaskLoad));

               // A stored filter index wins. Otherwise the intent's "filter" extra is used, with
               // -1 when it is absent, and that value is stored for later reloads.
               if (mSketchComponents.getFilter() != -1) {
                  mSketchCanvasController.applyFilter(mBackground, mSketchComponents.getFilter(), null);

               } else {
                  mSketchCanvasController.applyFilter(mBackground, getActivity().getIntent().getIntExtra("filter", -1), null);
                  mSketchComponents.setFilter(getActivity().getIntent().getIntExtra("filter", -1));

               }
            }
         }
      }

   }

   @Override
   public void onStop() {
      super.onStop();

      // Saves the text of an open balloon and removes the balloon view. onResume rebuilds it from
      // the saved text.
      if (mSketchComponents.isEditing()) {
         mSketchComponents.setTextEditing(mSketchViewManager.getWrittenText());
         mSketchViewManager.removeBalloon();
      }

      // Frees the background image and marks the photo as unset. onResume uses that flag to decide
      // to reload it.
      if (mBackground != null) {
         mSketchComponents.setPhotoSet(false);
         mBackground.deleteImage();
         mBackground = null;
      }
   }

   /**
    * Called by the layout listener once sizes are known. It sets up the canvas, background,
    * layers, touch handling and toolbox lists, then unregisters the listener so this runs once per
    * view.
    */
   private void loadAllSketchComponents(ViewTreeObserver.OnGlobalLayoutListener onGlobalLayoutListener) {
      final View v = getView();
      if (v != null) {
         mLoaded = true;
         mDrawArea.setDrawingCacheEnabled(true);
         mSketchCanvasController.setTrashContainer((LinearLayout) v.findViewById(R.id.sketchTrashLayout));
         // Dimensions and starting point are taken from the measured draw area before the canvas
         // view is initialised from them.
         mSketchComponents.setDrawAreaDimensions(mDrawArea);
         mSketchComponents.setDrawAreaStartingPoints(mDrawArea);
         mSketchCanvasController.initCanvasView(mSketchComponents);

         // No photo and no path: show white and ask for a background color.
         if (!mSketchComponents.isPhotoSet() && TextUtils.isEmpty(mSketchComponents.getBackgroundPhotoPath())) {
            mBackground.setColorGPU(CompatibilityUtils.getColor(R.color.white));
            createColorPicker(0);
         } else if (!TextUtils.isEmpty(mSketchComponents.getBackgroundPhotoPath()) && !mSketchComponents.isPhotoSet()) {
            mSketchComponents.setPhotoSet(true);
            BitmapLoadTask.startNewTask(new BitmapLoadTask(getActivity().getString(R.string.loading), mSketchComponents, mBackground, null));

            if (mSketchComponents.getFilter() != -1) {

               mSketchCanvasController.applyFilter(mBackground, mSketchComponents.getFilter(), null);

            } else {

               mSketchCanvasController.applyFilter(mBackground, getActivity().getIntent().getIntExtra("filter", -1), null);
               mSketchComponents.setFilter(getActivity().getIntent().getIntExtra("filter", -1));
            }
         }

         Display display = getActivity().getWindowManager().getDefaultDisplay();
         Point size = new Point();
         display.getSize(size);
         int width = size.x;
         int height = size.y;

         // Config canvas to draw
         mDrawArea.addView(mSketchStickerLayer);
         mDrawArea.addView(mSketchCanvasController.getDrawArea());

         // Each bringToFront puts its view on top, so the final order ends with the toolbox and
         // the trash area above everything else. The touch view sits above the frame and the
         // action bar.
         mImageViewBackground.bringToFront();
         v.findViewById(R.id.actionBarSketch).bringToFront();
         mTouchView.bringToFront();
         v.findViewById(R.id.sketchoptiontoolbox).bringToFront();
         v.findViewById(R.id.sketchTrashLayout).bringToFront();

         // Built after the layers exist because it works with the canvas controller, sticker layer
         // and view helper.
         mOnTouchViewListener = new OnTouchViewListener(getActivity(), mSketchComponents, mSketchCanvasController, mSketchStickerLayer, mSketchViewManager);
         mTouchView.setOnTouchListener(mOnTouchViewListener);

         getActivity().runOnUiThread(new Runnable() {
            public void run() {
               createColorPickerList();
               createFiltersList();
               // createBrushesToolBox must come before refreshColorPicker or any rebuild of the
               // brushes list, because it assigns the swatch view they use.
               createBrushesToolBox();
               createBrushesList();
               createBackgroundsList();
               createStickersList();

               mSketchViewManager.createBalloonsList(v, mOnTouchViewListener, mImageCache, mAndroidFileIO);

               // The screen opens on the brush tab with sticker selection off, so the first
               // touches draw.
               mSelectedTab = SketchValues.SketchTabs.BRUSH;
               mTabBrushs.setSelected(true);
               mSketchStickerLayer.removeHighlightedImage();
               mSketchComponents.setIsAllowSelectImage(false);
            }
         });

         // Removes the listener passed in by the layout callback. It stays registered if getView()
         // was null, in which case a later layout pass tries again.
         CompatibilityUtils.removeOnGlobalLayoutListener(mBackground.getViewTreeObserver(), onGlobalLayoutListener);
      }
   }
}
