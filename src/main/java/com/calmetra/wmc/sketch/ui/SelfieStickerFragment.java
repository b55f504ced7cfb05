/*
 * Builds a screen for placing stickers and text balloons over a photo, then returns the composed
 * image to the calling activity. setupUiComponents restores or creates the shared SketchComponents
 * state, the image cache and two SketchStickerLayer views. A global layout listener then calls
 * loadAllSketchComponents once the container has a usable width; that method sizes the canvas,
 * stacks the layers and sets the photo-set flag. onWindowFocusChanged starts the photo loading
 * tasks once each time that flag is set. The Done action draws the container into a bitmap, writes
 * it as a PNG, registers it with MediaStore and returns its path, while onStop and onStart save
 * and rebuild a text balloon that was being edited.
 */
package com.calmetra.wmc.sketch.ui;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.dortatra.wcl.ReportManagerAPI;
import com.dortatra.wcl.sdk.filestore.FileStoreOutputStream;
import com.dortatra.wcl.sdk.filestore.FileStorePath;
import com.calmetra.wmc.BaseActivity;
import com.calmetra.wmc.BaseFragment;
import com.calmetra.wmc.components.SelfieSticker;
import com.calmetra.wmc.components.actionbar.Action;
import com.calmetra.wmc.components.actionbar.ActionBar;
import com.calmetra.wmc.dialogs.DialogManager;
import com.calmetra.wmc.dialogs.DialogParams;
import com.calmetra.wmc.sketch.cache.CustomImageCache;
import com.calmetra.wmc.sketch.components.LimitedEditText;
import com.calmetra.wmc.sketch.components.views.SketchStickerLayer;
import com.calmetra.wmc.sketch.controller.SketchCanvasController;
import com.calmetra.wmc.sketch.controller.SketchComponents;
import com.calmetra.wmc.sketch.entities.AndroidFileIO;
import com.calmetra.wmc.sketch.entities.Size2D;
import com.calmetra.wmc.sketch.selfiesticker.OnTouchSelfieViewListener;
import com.calmetra.wmc.sketch.tasks.BitmapLoadTask;
import com.calmetra.wmc.sketch.tasks.StickerSelfiePhotoMakerTask;
import com.calmetra.wmc.sketch.utils.SketchConstants;
import com.calmetra.wmc.utils.CompatibilityUtils;
import com.calmetra.wmc.utils.Utils;

import it.fastweb.tryllo.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;

import jp.co.cyberagent.android.gpuimage.GPUImageView;

/**
 * Main Fragment for the Stickers and Selfie Images operations.
 *
 * @see BaseFragment
 */
public class SelfieStickerFragment extends BaseFragment {

    /**
     * Displays the loaded photo; its layout params are resized to the computed canvas in
     * loadAllSketchComponents and released in onDestroyView.
     */
    private GPUImageView mImageViewPhoto;
    /**
     * Created in code rather than found in the layout; it is handed to the face layer and added to
     * mRelativeLayout during loading.
     */
    private ImageView mImageViewCache;
    private RelativeLayout mRelativeLayout;
    /**
     * Shared state passed to the controller, both layers, the view helper and the loading tasks;
     * it is also parcelled across configuration changes.
     */
    private SketchComponents mSketchComponents;
    private SketchCanvasController mSketchCanvasController;
    /**
     * Fixed 768x1024 portrait size whose aspect ratio decides the canvas height in
     * loadAllSketchComponents.
     */
    private Size2D unrotatedOriginalPhotoSize;
    private SketchStickerLayer mSketchStickerLayer;
    private SketchStickerLayer mSketchFaceLayer;
    /**
     * Default touch handler for mTouchView; onStart swaps it out while a balloon is being edited
     * and puts it back on the first touch.
     */
    private OnTouchSelfieViewListener mOnTouchViewListener;
    private SketchViewHelper mSketchViewManager;
    /**
     * True only when the state came from a saved Bundle; it is passed to
     * StickerSelfiePhotoMakerTask.
     */
    private boolean mCacheEnabled;
    private LinearLayout mToolBoxBalloons;
    private View mTouchView;
    private CustomImageCache mImageCache;
    private AndroidFileIO mAndroidFileIO;
    private ImageView mImageViewStickerBodyLayer;
    private ImageView mImageViewStickerSkinLayer;
    private SelfieSticker mSelfieSticker;
    /**
     * Face rectangle from the intent or the saved state; it stays null when neither supplies it.
     */
    private RectF mFacePoints;


    public SelfieStickerFragment() {
        // TAG is the name used in every ReportManagerAPI.log call of this fragment.
        TAG = SelfieStickerFragment.class.getSimpleName();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.sketch_selfie_sticker_fragment, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Setup needs both the host activity and the inflated view, so it is skipped if either is
        // missing.
        if (getActivity() != null && getView() != null) {
            setupUiComponents(savedInstanceState);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // These keys must match the ones read back in setupUiComponents, otherwise the restored
        // fields come back null.
        outState.putParcelable("controller", mSketchComponents);
        outState.putParcelable("extra_sketch_selfie_sticker", mSelfieSticker);
        outState.putParcelable("extra_sketch_selfie_face", mFacePoints);
        super.onSaveInstanceState(outState);
    }

    /**
     * Method to setup sketch image layer and its initialization
     *
     * @param savedInstanceState previously saved fragment state, or null
     */
    private void setupUiComponents(Bundle savedInstanceState) {
        View view = getView();
        if (view != null) {
            // The same AndroidFileIO instance is later passed to the balloon helpers in
            // loadAllSketchComponents and onStart.
            mAndroidFileIO = new AndroidFileIO(getActivity().getAssets());
            mImageViewCache = new ImageView(getActivity());
            mImageViewCache.setAdjustViewBounds(true);

            if (savedInstanceState != null) {
                // On restore, SketchComponents must be read first because the cache directory name
                // is taken from it on the next lines.
                mSketchComponents = savedInstanceState.getParcelable("controller");
                mSelfieSticker = savedInstanceState.getParcelable("extra_sketch_selfie_sticker");
                mFacePoints = savedInstanceState.getParcelable("extra_sketch_selfie_face");
                mImageCache = CustomImageCache.getInstance(getFragmentManager(),
                        new CustomImageCache.ImageCacheParams(getActivity().getApplicationContext(), mSketchComponents.getDirectoryName()));
                mImageCache.initDiskCache();
                // Marks that the cache already holds data from before the restore; the fresh path
                // below sets false instead.
                mCacheEnabled = true;
            } else {
                mSketchComponents = new SketchComponents();
                // A new canvas state must be initialised before getDirectoryName is read for the
                // cache parameters.
                mSketchComponents.initSelfieCanvas();
                mImageCache = CustomImageCache.getInstance(getFragmentManager(),
                        new CustomImageCache.ImageCacheParams(getActivity().getApplicationContext(), mSketchComponents.getDirectoryName()));
                mImageCache.initDiskCache();

                Intent intent = getActivity().getIntent();
                // The photo path comes only from the launching intent's "path" extra; it is not
                // checked for null here.
                mSketchComponents.setPhotoPath(intent.getStringExtra("path"));

                // Both the sticker and the face points are optional, so each is read only when its
                // extra is present.
                if (intent.hasExtra("it.fastweb.tryllo.intent.extra.FILE_STICKER")) {
                    mSelfieSticker = intent.getParcelableExtra("it.fastweb.tryllo.intent.extra.FILE_STICKER");
                }

                if (intent.hasExtra("it.fastweb.tryllo.intent.extra.FACE_POINTS")) {
                    mFacePoints = intent.getParcelableExtra("it.fastweb.tryllo.intent.extra.FACE_POINTS");
                }

                mCacheEnabled = false;
            }

            // fixed portrait miniature size
            unrotatedOriginalPhotoSize = new Size2D(768, 1024);

            // The controller is built before the layers because both layers and the view helper
            // take it as a constructor argument.
            mSketchCanvasController = new SketchCanvasController(getActivity());

            // The two layers share the components, controller and cache and differ by their
            // "sketch" and "face" names; only the face layer gets mImageViewCache.
            mSketchStickerLayer = new SketchStickerLayer(getActivity().getApplicationContext(), mSketchComponents,
                    mSketchCanvasController, mImageCache, "sketch", false);

            mSketchFaceLayer = new SketchStickerLayer(getActivity().getApplicationContext(), mSketchComponents,
                    mSketchCanvasController, mImageCache, "face", mImageViewCache, false);

            mSketchViewManager = new SketchViewHelper(getActivity(), null,
                    mSketchComponents, mSketchStickerLayer, mSketchFaceLayer, mSketchCanvasController);
            // Only the sticker layer is moved to a hardware layer; the face layer keeps its
            // default layer type.
            mSketchStickerLayer.setLayerType(View.LAYER_TYPE_HARDWARE, null);
            setupActionBar();
            setSpecificUIComponents();
        }
    }

    /**
     * Binds the fragment's views and loads the sketch components once the layout is ready
     */
    private void setSpecificUIComponents() {
        final View view = getView();
        if (view != null) {
            mImageViewPhoto = (GPUImageView) view.findViewById(R.id.sketch_image_view_photo);
            mToolBoxBalloons = (LinearLayout) view.findViewById(R.id.balloon_scroll_view_linear);
            mTouchView = view.findViewById(R.id.sketch_touch_view);
            mRelativeLayout = (RelativeLayout) view.findViewById(R.id.sketch_image_layout);
            mImageViewStickerBodyLayer = (ImageView) view.findViewById(R.id.sticker_selfie_view_body);
            mImageViewStickerSkinLayer = (ImageView) view.findViewById(R.id.sticker_selfie_view_skin);

            // The visible display frame is captured once, and its top edge later tells the layout
            // listener whether a status bar offset must be waited for.
            final Rect rect = new Rect();
            getActivity().getWindow().getDecorView().getWindowVisibleDisplayFrame(rect);

            mImageViewPhoto.setColorGPU(CompatibilityUtils.getColor(R.color.sketch_background));

            ViewTreeObserver mDrawAreaViewTreeObserver = mRelativeLayout.getViewTreeObserver();

            // The listener may fire many times before the container is measured, and it removes
            // itself at the end of loadAllSketchComponents so loading happens once.
            mDrawAreaViewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // With a status bar offset (rect.top > 0), loading waits until the status bar
                    // height is over 10 px and the container is wider than 10 px; without an
                    // offset only the width is checked. A negative top matches neither branch.
                    if (rect.top > 0 && mSketchComponents.getStatusBarHeight(getActivity()) > 10 && mRelativeLayout.getWidth() > 10) {
                        loadAllSketchComponents(view, this);
                    } else if (rect.top == 0 && mRelativeLayout.getWidth() > 10) {
                        loadAllSketchComponents(view, this);
                    }
                }
            });

            mSketchComponents.setIsAllowSelectImage(true);
        }
    }

    /**
     * Does nothing until loadAllSketchComponents has set the photo-set flag. It then starts the
     * sticker-compositing task and the photo bitmap load, and clears the flag so another call does
     * not start them again.
     */
    public void onWindowFocusChanged() {
        if (mSketchComponents.isPhotoSet()) {
            StickerSelfiePhotoMakerTask task = new StickerSelfiePhotoMakerTask(getActivity(), mSketchComponents, mSelfieSticker, mFacePoints,
                    mSketchStickerLayer, mSketchFaceLayer, mImageCache, mImageViewStickerSkinLayer, mImageViewPhoto, mImageViewStickerBodyLayer, mCacheEnabled);
            task.execute();

            BitmapLoadTask task1 = new BitmapLoadTask(getActivity().getString(R.string.loading), mSketchComponents, mImageViewPhoto, null);
            BitmapLoadTask.startNewTask(task1);
            mSketchComponents.setPhotoSet(false);
        }
    }

    /**
     * Method to inflate the action bar components and define their actions
     */
    private void setupActionBar() {
        // The action bar is found in the fragment's own view, so this must run after onCreateView
        // has inflated the layout.
        ActionBar actionBar = (ActionBar) getView().findViewById(R.id.action_bar);
        actionBar.setDisplayOptions(35);
        actionBar.setBackAction(new Action("Back")
                .setTitle(R.string.sketch)
                .setAction(new Action.IAction() {

                    @Override
                    public void execute() {
                        // Back ends the activity with RESULT_CANCELED and an empty intent, so the
                        // caller receives no file path.
                        Intent intent = new Intent();
                        getActivity().setResult(Activity.RESULT_CANCELED, intent);
                        getActivity().finish();
                    }
                }));

        // The Done action from onClickSave is the only action added to the bar.
        actionBar.newActionsTransaction()
                .addAction(onClickSave())
                .commit();
    }

    /**
     * Creates the action that saves the current image in the device's memory
     *
     * @return action item
     */
    private Action onClickSave() {
        return new Action("Done")
                .setIcon(BaseActivity.getAttributeId(R.attr.actionBarDoneIconSketch))
                .setTitle(R.string.camera_done)
                .setAction(new Action.IAction() {

                    @Override
                    public void execute() {
                        // Pending balloons are stored first so that text still being edited
                        // becomes part of the drawn sketch.
                        mSketchViewManager.storePendingBalloons();
                        // we need to not show edit image overlay when saving image
                        mSketchStickerLayer.removeHighlightedImage();
                        // Highlights and the trash highlight are cleared before drawing because
                        // mRelativeLayout.draw would otherwise copy those overlays into the saved
                        // image.
                        mSketchFaceLayer.removeHighlightedImage();
                        mSketchCanvasController.highlightTrashContainer(false);

                        // The output bitmap has the canvas size, not the container size; for a
                        // 1080x1500 container the canvas is 1080x1080.
                        Bitmap returnedBitmap = Bitmap.createBitmap(mSketchComponents.getOriginalCanvasDimension().getWidth(),
                                mSketchComponents.getOriginalCanvasDimension().getHeight(),
                                Bitmap.Config.ARGB_8888);

                        Canvas canvas = new Canvas(returnedBitmap);

                        //Draw an image to the canvas for background
                        if (mRelativeLayout.getBackground() == null) {
                            // A white fill is used when the container has no background drawable,
                            // so the PNG has no transparent areas behind the layers.
                            canvas.drawColor(Color.WHITE);
                        } else {
                            mRelativeLayout.getBackground().draw(canvas);
                        }
                        //draw the main view in the canvas
                        canvas.save();
                        float margin = 0;
                        float fullsizeHeight = mRelativeLayout.getHeight();
                        float simpleCanvasHeight = mSketchComponents.getOriginalCanvasDimension().getHeight();
                        // The negative offset centres the canvas band of the container on the
                        // bitmap. Example: (1500 - 1080) / 2 = 210, so the drawing shifts up 210
                        // px and container rows 210 to 1289 land in the bitmap.
                        margin = -((fullsizeHeight - simpleCanvasHeight) / 2);
                        canvas.translate(0, margin);
                        mRelativeLayout.draw(canvas);
                        canvas.restore();

                        Bitmap finalBitmap = returnedBitmap;
                        // Save the image;
                        if (finalBitmap != null) {
                            Intent intent = new Intent();
                            // savePhotoToGallery returns null when the file cannot be written, and
                            // in that case the extra carries null while the result is still
                            // RESULT_OK.
                            intent.putExtra("it.fastweb.tryllo.intent.extra.FILE_PATH", savePhotoToGallery(finalBitmap));
                            getActivity().setResult(Activity.RESULT_OK, intent);
                            getActivity().finish();
                        } else {
                            Toast.makeText(getActivity().getApplicationContext(), "Error Saving image", Toast.LENGTH_SHORT).show();
                            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_ERROR, TAG, "Error Saving Image");
                        }
                    }
                });
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // The cache is cleared, flushed and then closed in that order, and the field is nulled so
        // that its disk resources are no longer reachable from this fragment.
        mImageCache.clearCache();
        mImageCache.flush();
        mImageCache.close();
        mImageCache = null;

        if (mImageViewPhoto != null) {
            // The GPUImageView surface is released before the image is deleted and the field is
            // nulled.
            mImageViewPhoto.getHolder().getSurface().release();
            mImageViewPhoto.deleteImage();
            mImageViewPhoto = null;
        }

        mSketchComponents = null;
        mSketchCanvasController = null;
    }

    /**
     * Writes a solid PNG of the canvas size filled with the given colour to a fixed file in
     * SketchConstants.PHOTO_EMPTY_DIRECTORY, replacing any earlier file. The components are then
     * told to use that file as a colour background.
     */
    private void createEmptyBackground(int color) {
        File whiteBackgroundFolder = null;
        FileOutputStream fileOutputStream = null;
        Bitmap backgroundBitmap = null;

        whiteBackgroundFolder = new File(SketchConstants.PHOTO_EMPTY_DIRECTORY);
        whiteBackgroundFolder.mkdirs();

        File whiteBackground = new File(whiteBackgroundFolder.getPath() + "/" + "sketch.PNG");

        if (whiteBackground.exists()) {
            // Any previous file is removed first because its size may differ from the current
            // canvas dimension.
            whiteBackground.delete();
        }

        try {
            fileOutputStream = new FileOutputStream(whiteBackground);
            backgroundBitmap = Bitmap.createBitmap(mSketchComponents.getOriginalCanvasDimension().getWidth(),
                    mSketchComponents.getOriginalCanvasDimension().getHeight(),
                    Bitmap.Config.RGB_565);
            Canvas canvas = new Canvas(backgroundBitmap);
            canvas.drawColor(color);
            backgroundBitmap.compress(Bitmap.CompressFormat.PNG, 100, fileOutputStream);
        } catch (IOException e) {
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_ERROR, TAG, "Could not create an empty background: " + e.getMessage());
            if (whiteBackgroundFolder.exists()) {
                whiteBackgroundFolder.delete();
            }
        } finally {
            Utils.closeQuietly(fileOutputStream);
            // This runs in the finally block, so the background path and colour flag are set even
            // when writing the file failed.
            mSketchComponents.setBackgroundPhotoPath(whiteBackground.getPath());
            mSketchComponents.setColorBackground(true);
            if (backgroundBitmap != null) {
                // The bitmap is recycled after compress has written it, because only the file on
                // disk is used from here on.
                backgroundBitmap.recycle();
            }
        }
    }

    /**
     * Positions the layouts that contain the drawn image and mTouchView according to the
     * photo that is shown on screen
     */
    private void setupView() {
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);

        // The sticker layer is placed on the photo's left edge and centred vertically by half the
        // difference between the photo height and the canvas height.
        lp.leftMargin = mImageViewPhoto.getLeft();
        lp.topMargin = (mImageViewPhoto.getHeight() - mSketchComponents.getOriginalCanvasDimension().getHeight()) / 2;

        mSketchStickerLayer.setLayoutParams(lp);
        // The face layer and the cache view share the photo's LayoutParams object, so both follow
        // its size and rules exactly.
        mSketchFaceLayer.setLayoutParams(mImageViewPhoto.getLayoutParams());
        mImageViewCache.setLayoutParams(mImageViewPhoto.getLayoutParams());
    }

    /**
     * Saves image to the device's memory
     *
     * @param bitmap bitmap to be saved
     * @return path of the saved image, or null if the bitmap is not usable or cannot be written
     */
    private String savePhotoToGallery(Bitmap bitmap) {
        String imagePath = null;
        FileStoreOutputStream fileStoreOutputStream = null;

        try {
            // The file name is built from a timestamp with seconds precision in 12-hour form, so
            // two saves within the same second map to the same name.
            CharSequence now = DateFormat.format("MM-dd-yy hh-mm-ss", (new Date()).getTime());
            String data = now.toString();
            // A null or recycled bitmap skips writing and registration, and the method then
            // returns null.
            if (bitmap != null && !bitmap.isRecycled()) {

                File storageDirectory = new File(Environment.getExternalStorageDirectory() + "/Sketch" + File.separator +
                        "Sketch" + File.separator);
                storageDirectory.mkdirs();

                File image = new File(storageDirectory, String.format("%s.png", data));

                FileStorePath path1 = new FileStorePath(image.toString(), FileStorePath.View.ORIGINAL);

                try {
                    fileStoreOutputStream = new FileStoreOutputStream(path1);
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, fileStoreOutputStream);
                } catch (Exception e) {
                    ReportManagerAPI.log(
                            ReportManagerAPI.LogLevel.LL_ERROR,
                            TAG,
                            "Unable to write the image to gallery",
                            e);
                    // A write failure returns null right away, so the image is neither registered
                    // with MediaStore nor recycled.
                    return null;
                } finally {
                    // The stream is flushed and closed in the finally block, so this runs on both
                    // the success path and the early return.
                    if (fileStoreOutputStream != null) {
                        fileStoreOutputStream.flush();
                        fileStoreOutputStream.close();
                    }
                }

                // The MediaStore row gets the title, MIME type and absolute file path, which lets
                // the gallery index the new PNG.
                ContentValues values = new ContentValues(3);
                values.put(MediaStore.Images.Media.TITLE, data);
                values.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
                values.put(MediaStore.Images.Media.DATA, image.getAbsolutePath());

                // The path is set only after the write succeeded and just before registration.
                imagePath = image.getAbsolutePath();
                getActivity().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                // The caller's bitmap is recycled here, so it must not be used after this method
                // returns a path.
                bitmap.recycle();
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.getStackTrace();
        }

        return imagePath;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Rebuilds an in-progress balloon edit after onStop. If the edit view still exists it only
        // gets focus again; otherwise a new edit text is created from the saved text and balloon
        // position.
        if (mSketchComponents.isEditing()) {
            View view = getView();
            if (view != null) {
                final View editTextView = view.findViewById(mSketchComponents.getEditViewId());
                if (editTextView != null) {
                    editTextView.requestFocus();
                    // The keyboard is shown after a 100 ms delay rather than straight away, so the
                    // view has time to take the focus it has just requested.
                    editTextView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            Utils.showKeyboard(editTextView);
                        }
                    }, 100);
                } else {
                    final View touchView = view.findViewById(R.id.sketch_touch_view);
                    final RelativeLayout topLayout = (RelativeLayout) view.findViewById(R.id.photo_canvas);
                    final LimitedEditText editText = (LimitedEditText) mSketchViewManager.getNewEditTextBalloon();
                    final int position = mSketchComponents.getEditViewPosition();
                    // Position 0 means a plain text balloon with no background; any other position
                    // is an index into array_balloons_list.
                    if (position == 0) {
                        editText.setBackgroundResource(0);
                    } else {
                        TypedArray balloonsList = getResources().obtainTypedArray(R.array.array_balloons_list);
                        editText.setBackgroundResource(balloonsList.getResourceId(position, 0));
                        // The TypedArray is recycled right after the resource id is read because
                        // it holds pooled resources.
                        balloonsList.recycle();
                    }
                    editText.setText(mSketchComponents.getTextEditing());
                    int textLength = mSketchComponents.getTextEditing().length();
                    // The cursor is placed at the end of the restored text, for example at 5 for
                    // "hello".
                    editText.setSelection(textLength, textLength);
                    mSketchComponents.setIsEditing(true);
                    mSketchViewManager.setBalloonConfigs(mImageCache, editText);
                    topLayout.addView(editText);
                    editText.requestFocus();
                    editText.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            Utils.showKeyboard(editText);
                        }
                    }, 100);
                    // This listener works only once: the first touch anywhere on the touch view
                    // puts the normal handler back, ends editing and turns the text into a
                    // balloon.
                    touchView.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View view, MotionEvent event) {
                            touchView.setOnTouchListener(mOnTouchViewListener);
                            mSketchComponents.setIsEditing(false);
                            Utils.hideKeyboard(editText);

                            // The balloon is rendered to a file first, and that file name is then
                            // used to add it to the sketch at the saved balloon position.
                            String filename = mSketchViewManager.onBalloonCreateDone(editText, mAndroidFileIO);
                            mSketchViewManager.addBalloonToSketch(filename, position, mAndroidFileIO, editText);
                            topLayout.removeView(editText);

                            // The edit state is reset to -1 / -1 / null so that a later onStart
                            // does not rebuild this balloon.
                            mSketchComponents.setEditViewId(-1);
                            mSketchComponents.setEditViewPosition(-1);
                            mSketchComponents.setTextEditing(null);
                            return true;
                        }
                    });
                }
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // While a balloon is being edited, its text is copied into the components and the balloon
        // view is removed, so onStart can rebuild it from that text.
        if (mSketchComponents.isEditing()) {
            mSketchComponents.setTextEditing(mSketchViewManager.getWrittenText());
            mSketchViewManager.removeBalloon();
        }
    }

    /**
     * Loads all the sketch components after the GlobalLayoutListener triggers
     */
    private void loadAllSketchComponents(final View view, final ViewTreeObserver.OnGlobalLayoutListener onGlobalLayoutListener) {
        // A persistent progress dialog is shown while loading; it is not dismissed in this method.
        DialogParams params = new DialogParams.Builder(DialogParams.CustomDialogType.DIALOG_BUTTONS, DialogParams.PriorityLevel.PRIORITY_LOW)
                .dialogId("Sketch image loading")
                .viewType(DialogParams.ViewType.PROGRESS_MESSAGE)
                .componentMessage(getActivity().getString(R.string.loading))
                .persistent(true)
                .build();
        DialogManager.createDialog(params);

        float unrotatedOriginalPhotoWidth = unrotatedOriginalPhotoSize.getWidth();
        float unrotatedOriginalPhotoHeight = unrotatedOriginalPhotoSize.getHeight();
        // The scale is min(1024/768, 1024/1024) = min(1.333, 1.0) = 1.0, so the canvas height
        // always equals the container width.
        float unrotatedRatio = Math.min(1024.0F / unrotatedOriginalPhotoWidth,
                1024.0F / unrotatedOriginalPhotoHeight);
        int unrotatedWith = mRelativeLayout.getWidth();
        // Example: a 1080 px wide container gives a 1080x1080 canvas.
        float unrotatedHeight = mRelativeLayout.getWidth() * unrotatedRatio;

        mSketchComponents.setOriginalCanvasDimension(new Size2D(unrotatedWith, (int) unrotatedHeight));
        mSketchComponents.setBalloonCanvasDimension(new Size2D(unrotatedWith, mRelativeLayout.getHeight()));
        // The horizontal margin is always 0 because the canvas width equals the container width;
        // the vertical one centres the canvas, for example (1500 - 1080) / 2 = 210.
        mSketchComponents.setCanvasMargin(new Size2D((mRelativeLayout.getWidth() - unrotatedWith) / 2, (int) (mRelativeLayout.getHeight() - unrotatedHeight) / 2));
        // The drawing origin is the container's position plus the margins, for example (left, top
        // + 210).
        mSketchComponents.setDrawAreaStartingPoints(mRelativeLayout.getLeft() + mSketchComponents.getCanvasMargin().getWidth(), mRelativeLayout.getTop() + mSketchComponents.getCanvasMargin().getHeight());

        ViewGroup.LayoutParams lp = mImageViewPhoto.getLayoutParams();
        lp.height = (int) unrotatedHeight;
        lp.width = unrotatedWith;
        mImageViewPhoto.setLayoutParams(lp);
        // The photo and the touch view get the same LayoutParams object, so touches cover exactly
        // the canvas area.
        mTouchView.setLayoutParams(lp);

        // The background file is written after the canvas dimension is set, because
        // createEmptyBackground reads that size.
        createEmptyBackground(CompatibilityUtils.getColor(R.color.sketch_background));

        mSketchCanvasController.initSelfieView(mSketchComponents);

        //Initialize sticker layers
        mSketchFaceLayer.initSelfieSticker();
        mSketchStickerLayer.initSelfieSticker();

        mOnTouchViewListener = new OnTouchSelfieViewListener(mSketchComponents, mSketchFaceLayer,
                mSketchStickerLayer, mSketchViewManager, mToolBoxBalloons);
        mTouchView.setOnTouchListener(mOnTouchViewListener);

        mSketchCanvasController.setTrashContainer((LinearLayout) view.findViewById(R.id.card_trash_linear_container));

        // The balloon list is built in a posted Runnable on the UI thread, so it may finish after
        // the rest of this method.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mSketchViewManager.createBalloonsList(view, mOnTouchViewListener, mImageCache, mAndroidFileIO);
            }
        });

        mSketchViewManager.getToolBoxesReferences().add(mToolBoxBalloons);
        mSketchViewManager.setToolboxVisibility(View.VISIBLE, mToolBoxBalloons);
        // The layers are added to the container only once, since the layout listener is removed at
        // the end of this method.
        mRelativeLayout.addView(mSketchStickerLayer);
        mRelativeLayout.addView(mSketchFaceLayer);
        mRelativeLayout.addView(mImageViewCache);

        setupView();
        // Each bringToFront call places its view above the ones before it. The final order from
        // bottom to top is skin, face layer, body, sticker layer, cache view and touch view, so
        // the touch view receives input.
        mImageViewStickerSkinLayer.bringToFront();
        mSketchFaceLayer.bringToFront();
        mImageViewStickerBodyLayer.bringToFront();
        mSketchStickerLayer.bringToFront();
        mImageViewCache.bringToFront();
        mTouchView.bringToFront();

        // Setting this flag lets the next onWindowFocusChanged call start the photo tasks.
        mSketchComponents.setPhotoSet(true);

        // Removing the listener keeps later layout passes from running the loading a second time.
        CompatibilityUtils.removeOnGlobalLayoutListener(mRelativeLayout.getViewTreeObserver(), onGlobalLayoutListener);
    }

}
