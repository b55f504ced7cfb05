/*
 * Builds a selfie sticker off the UI thread and then shows it. In the background it can first
 * refill the image cache from the sketch's existing components. Then, if write-storage permission
 * is held, it loads the photo, finds a face, crops and masks it, and writes face, body and skin
 * PNGs to internal storage. On the UI thread, onPostExecute reads the body and skin files back
 * into their image views and enables drawing on both sticker layers. The steps pass state through
 * fields set in a fixed order, and the named internal-storage files carry results from the
 * background thread to the UI thread.
 */
package com.calmetra.wmc.sketch.tasks;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.LightingColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.media.FaceDetector;
import android.os.AsyncTask;
import android.support.v4.app.FragmentActivity;
import android.support.v7.graphics.Palette;
import android.text.TextUtils;
import android.util.TypedValue;
import android.widget.ImageView;

import com.dortatra.wcl.ReportManagerAPI;
import com.dortatra.wcl.sdk.filestore.FileStore;
import com.dortatra.wcl.sdk.filestore.FileStorePath;
import com.calmetra.wmc.WmcApplication;
import com.calmetra.wmc.components.SelfieSticker;
import com.calmetra.wmc.sketch.androidcomponents.CustomImageResizer;
import com.calmetra.wmc.sketch.cache.CustomImageCache;
import com.calmetra.wmc.sketch.components.FaceComponent;
import com.calmetra.wmc.sketch.components.ImageComponent;
import com.calmetra.wmc.sketch.components.views.SketchStickerLayer;
import com.calmetra.wmc.sketch.controller.SketchComponents;
import com.calmetra.wmc.sketch.entities.AndroidFileIO;
import com.calmetra.wmc.sketch.entities.Size2D;
import com.calmetra.wmc.sketch.utils.SketchUtils;
import com.calmetra.wmc.storage.cache.ImageResizer;
import com.calmetra.wmc.store.StoreUtils;
import com.calmetra.wmc.utils.BitmapUtils;
import com.calmetra.wmc.utils.PermissionUtils;
import com.calmetra.wmc.utils.Utils;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import jp.co.cyberagent.android.gpuimage.GPUImageView;

/**
 * Takes no input and reports no progress; its Boolean result carries no information, since
 * doInBackground returns false on every path.
 */
public class StickerSelfiePhotoMakerTask extends AsyncTask<Void, Void, Boolean> {

    /**
     * Tag passed to every ReportManagerAPI log and error call in this class.
     */
    private static String TAG = "StickerSelfiePhotoMakerTask";
    /**
     * Drawing is enabled on this layer and on mSketchStickerLayer only after the background work
     * ends; mSketchStickerLayer also gets the new face component as its highlighted item.
     */
    private final SketchStickerLayer mStickerLayer;
    private final SketchStickerLayer mSketchStickerLayer;
    private final ImageView mImageViewStickerSkinLayer;
    private final ImageView mImageViewStickerBodyLayer;
    /**
     * Used only as the source of layout params, so the body and skin views get the same size and
     * position as the photo.
     */
    private final GPUImageView mImageViewPhoto;
    private final CustomImageCache mImageCache;
    /**
     * When true, porcessCacheResume refills the cache and drawFace is skipped, so no new face
     * component is added.
     */
    private final boolean mCacheEnabled;
    /**
     * Starts at 1x1 and is set to the original canvas dimension in onPostExecute.
     */
    private Size2D scaledPhotoSize;
    private FragmentActivity mActivity;
    private SelfieSticker mSelfieSticker;
    /**
     * Until detectFace replaces it, holds the points passed in, which processFacePoints treats as
     * camera-driver coordinates in the range -1000..1000.
     */
    private RectF mFacePoints;
    private Paint mPaint;
    private Matrix mMatrix;
    /**
     * Target face size, later multiplied in place by the sticker's face scale and then by the mask
     * ratio. The int compound assignments truncate: a scale of 1.5 gives 375, and a 320-wide mask
     * then gives 187.
     */
    private int mFaceScalableWidth = 250;
    private int mFaceScalableHeight = 250;
    /**
     * Sticker face center, scaled by the same mask ratio as the face size.
     */
    private PointF mCenterPoint;
    /**
     * Set only by a successful detection; it tells processFacePoints to skip the camera-coordinate
     * mapping.
     */
    private boolean mFaceDetected = false;
    private SketchComponents mSketchComponents;

    /**
     * Constructor.
     *
     * @param activity                 Parent activity.
     * @param sketchComponents         {@link SketchComponents} object.
     * @param sticker                  {@link SelfieSticker} object.
     * @param facePoints               The face points.
     * @param stickerLayer             of {@link SketchStickerLayer}.
     * @param sketchStickerLayer       of {@link SketchStickerLayer} .
     * @param imageCache               The {@link CustomImageCache} object.
     * @param imageViewStickerSkinLayer The sticker header layer view where the skin will be drawn.
     * @param imageViewPhoto           The image view of the photo layer.
     * @param imageViewStickerBodyLayer of {@link ImageView}.
     * @param cacheEnabled             is caching enable.
     */
    public StickerSelfiePhotoMakerTask(FragmentActivity activity, SketchComponents sketchComponents, SelfieSticker sticker,
                                       RectF facePoints, SketchStickerLayer stickerLayer, SketchStickerLayer sketchStickerLayer,
                                       CustomImageCache imageCache, ImageView imageViewStickerSkinLayer,
                                       GPUImageView imageViewPhoto, ImageView imageViewStickerBodyLayer, boolean cacheEnabled) {
        mActivity = activity;
        mSketchComponents = sketchComponents;
        mSelfieSticker = sticker;
        mFacePoints = facePoints;
        scaledPhotoSize = new Size2D(1, 1);
        mImageCache = imageCache;
        mSketchStickerLayer = sketchStickerLayer;
        mStickerLayer = stickerLayer;
        mImageViewStickerSkinLayer = imageViewStickerSkinLayer;
        mImageViewPhoto = imageViewPhoto;
        mImageViewStickerBodyLayer = imageViewStickerBodyLayer;
        mCacheEnabled = cacheEnabled;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        // Cached bitmaps for components already in the sketch are restored before any new face is
        // built.
        if (mCacheEnabled) {
            porcessCacheResume();
        }
        // Process photo
        if (PermissionUtils.hasSelfPermission(mActivity, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            processSelfieStickerTask();
        }
        // The result is not read by onPostExecute, so the UI step runs the same whatever happened
        // here.
        return false;
    }

    /**
     * Puts a decoded bitmap for each image component into mImageCache under its name. Face
     * components also get their SketchComponents reference back and cache their mask under the
     * mask path. Other components also cache a green highlighted copy under their highlighted
     * name.
     */
    private void porcessCacheResume() {
        TypedValue outValue = new TypedValue();
        // Reads a float resource by numeric id, following references, and uses it as the
        // multiplier for sizing asset images.
        mActivity.getResources().getValue(2131230731, outValue, true);
        float multiplier = outValue.getFloat();

        List<ImageComponent> imageComponentList = mSketchComponents.getImageComponents();
        for (ImageComponent imgComponent : imageComponentList) {
            if (imgComponent instanceof FaceComponent) {
                String maskName = ((FaceComponent) imgComponent).getSelfieSticker().getMaskPath();
                ((FaceComponent) imgComponent).setSketchComponents(mSketchComponents);
                Bitmap maskBitmap = decodeBitmap(maskName);
                // The face source is read with the internal-storage loader, and it and its mask
                // are cached at their decoded sizes without rescaling.
                Bitmap srcBitmap = CustomImageResizer.getInternalBitmapFromAsset(mActivity, mActivity.getAssets(), imgComponent.getName());
                mImageCache.addBitmapToCache(imgComponent.getName(), new BitmapDrawable(mActivity.getResources(), srcBitmap));
                mImageCache.addBitmapToCache(maskName, new BitmapDrawable(mActivity.getResources(), maskBitmap));
            } else {
                Bitmap srcBitmap = CustomImageResizer.getBitmapFromAsset(mActivity.getAssets(), imgComponent.getName());
                // A null asset result sends the component to the internal-storage loader, and that
                // bitmap is cached at its own size without scaling.
                if (srcBitmap == null) {
                    srcBitmap = CustomImageResizer.getInternalBitmapFromAsset(mActivity, mActivity.getAssets(), imgComponent.getName());
                    mImageCache.addBitmapToCache(imgComponent.getName(), new BitmapDrawable(mActivity.getResources(), srcBitmap));
                    mImageCache.addBitmapToCache(imgComponent.getHighlightedName(), new BitmapDrawable(mActivity.getResources(), BitmapUtils.createHighlightedBitmap(srcBitmap, Color.GREEN)));
                } else {
                    // Asset images are rescaled for the current sketch using the resource
                    // multiplier before being cached.
                    Size2D newDimen = SketchUtils.getFinalDimentionsImage(mSketchComponents,
                            srcBitmap.getWidth(), srcBitmap.getHeight(), multiplier);
                    Bitmap destBitmap = BitmapUtils.createScaledBitmap(srcBitmap, newDimen.getWidth(), newDimen.getHeight(), true);
                    mImageCache.addBitmapToCache(imgComponent.getName(), new BitmapDrawable(mActivity.getResources(), destBitmap));
                    mImageCache.addBitmapToCache(imgComponent.getHighlightedName(), new BitmapDrawable(mActivity.getResources(), BitmapUtils.createHighlightedBitmap(destBitmap, Color.GREEN)));
                    // The unscaled source is recycled once the scaled copy and its highlight have
                    // been cached.
                    srcBitmap.recycle();
                }
            }
        }
    }

    /**
     * Runs on the UI thread, so all view changes happen here and not in the background steps.
     */
    @Override
    protected void onPostExecute(Boolean aBoolean) {
        super.onPostExecute(aBoolean);
        FileInputStream fileInputStreamBody = null;
        try {
            AndroidFileIO androidFileIO = new AndroidFileIO(mActivity.getAssets());
            // Reads the body PNG that drawSticker wrote. If it is absent or cannot be decoded, the
            // body view is left as it was.
            fileInputStreamBody = androidFileIO.readFileInternalStorage(mActivity, "sketch_selfie_body");
            Bitmap body = BitmapFactory.decodeStream(fileInputStreamBody);

            if (body != null) {
                // The photo view's layout params are copied so the body image overlays the photo
                // at the same size.
                mImageViewStickerBodyLayer.setLayoutParams(mImageViewPhoto.getLayoutParams());
                mImageViewStickerBodyLayer.setImageBitmap(body);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            Utils.closeQuietly(fileInputStreamBody);
        }

        scaledPhotoSize.setWidth(mSketchComponents.getOriginalCanvasDimension().getWidth());
        scaledPhotoSize.setHeight(mSketchComponents.getOriginalCanvasDimension().getHeight());
        mSketchStickerLayer.setDrawEnable(true);
        mStickerLayer.setDrawEnable(true);
        // Runs last, after drawFace may have stored a face color that tints the skin.
        buildSkinLayers();
    }

    /**
     * Processes the task that combines the sticker over the image.
     */
    private void processSelfieStickerTask() {
        try {
            // Runs only when there is a photo path and the body, mask and skin files all exist;
            // otherwise nothing is written.
            if (!TextUtils.isEmpty(mSketchComponents.getPhotoPath()) && FileStore.exists(new FileStorePath(mSelfieSticker.getBodyPath())) &&
                    (FileStore.exists(new FileStorePath(mSelfieSticker.getMaskPath())) &&
                            FileStore.exists(new FileStorePath(mSelfieSticker.getSkinPath())))) {
                // The matrix and paint are created here because processFacePoints and drawFace
                // both use them.
                mMatrix = new Matrix();
                mPaint = new Paint();
                mFaceScalableWidth *= mSelfieSticker.getFaceScale();
                mFaceScalableHeight *= mSelfieSticker.getFaceScale();
                Bitmap photo;
                Size2D unRotatedPhotoSize = BitmapUtils.decodeImageSizeFromFilev2(mSketchComponents.getPhotoPath()).get(0);
                // A photo wider or taller than 1024 is decoded through scalePhotoToMaximumSize
                // with 1024 as the limit; a smaller one is decoded at full size.
                if (unRotatedPhotoSize.getWidth() > 1024 || unRotatedPhotoSize.getHeight() > 1024) {
                    photo = BitmapUtils.scalePhotoToMaximumSize(mSketchComponents.getPhotoPath(), unRotatedPhotoSize.getWidth(), unRotatedPhotoSize.getHeight(), 1024.0F);
                } else {
                    photo = BitmapFactory.decodeFile(mSketchComponents.getPhotoPath());
                }
                // The orientation-corrected bitmap from handleRotation goes through
                // rotateAndMirror with a zero angle and no mirroring.
                Bitmap rotatedPhoto = BitmapUtils.rotateAndMirror(BitmapUtils.handleRotation(mSketchComponents.getPhotoPath(), photo, -1), 0, false);
                // Order matters: detection may replace mFacePoints, the crop needs them, and then
                // the body and skin files are written.
                detectFace(rotatedPhoto);
                processFacePoints(rotatedPhoto);
                drawSticker();
                drawSkin();
                if (rotatedPhoto != null) {
                    rotatedPhoto.recycle();
                }
                if (photo != null) {
                    photo.recycle();
                }
            }
        } catch (OutOfMemoryError oofe) {
            oofe.printStackTrace();
        }
    }

    /**
     * Detects the face from the photo.
     *
     * @param photo The photo taken.
     */
    private void detectFace(Bitmap photo) {
        // Looks for at most one face and, if it finds one, stores a box around it in photo pixels.
        if (photo != null) {
            final int MAX_FACES = 1;
            // android.media.FaceDetector works on RGB_565 bitmaps, so a copy in that format is
            // searched.
            Bitmap bmp = photo.copy(Bitmap.Config.RGB_565, true);
            FaceDetector mFaceDetector = new FaceDetector(bmp.getWidth(), bmp.getHeight(), MAX_FACES);
            FaceDetector.Face[] mDetectedFaces = new FaceDetector.Face[MAX_FACES];
            int numFaces = mFaceDetector.findFaces(bmp, mDetectedFaces);
            if (numFaces > 0) {
                FaceDetector.Face mFace = mDetectedFaces[0];
                PointF mFacePosition = new PointF();
                mFace.getMidPoint(mFacePosition);

                int mEyesDistance = (int) mFace.eyesDistance();

                // The box is 1.25 eye distances to each side of the midpoint, 0.5 above it and 1.5
                // below it. For a midpoint (400,300) with eyes 80 apart, this gives left 300,
                // right 500, top 260 and bottom 420.
                int left = (int) mFacePosition.x - (mEyesDistance / 4 + mEyesDistance);
                int right = (int) mFacePosition.x + mEyesDistance + mEyesDistance / 4;
                int top = (int) mFacePosition.y - mEyesDistance / 2;
                int bottom = (int) mFacePosition.y + mEyesDistance + mEyesDistance / 2;

                // Each edge is clamped to the bitmap so the crop stays inside the photo.
                if (left < 0) {
                    left = 0;
                }

                if (right > bmp.getWidth()) {
                    right = bmp.getWidth();
                }

                if (top < 0) {
                    top = 0;
                }

                if (bottom > bmp.getHeight()) {
                    bottom = bmp.getHeight();
                }

                // This replaces the points passed in, and setting the flag keeps processFacePoints
                // from mapping them as camera coordinates.
                mFacePoints = new RectF(left, top, right, bottom);
                mFaceDetected = true;
            }
        }
    }

    /**
     * Process the detected points on the face factoring the scale.
     *
     * @param rotatedPhoto The photo.
     */
    private void processFacePoints(Bitmap rotatedPhoto) {
        //Prepare the points according to the mask size
        Bitmap mMaskBitmap = decodeBitmap(mSelfieSticker.getMaskPath());
        // The mask ratio is the mask width divided by 640. A 320-wide mask gives 0.5, which halves
        // both the target face size and the center point.
        int maskWidth = mMaskBitmap.getWidth();
        float ratioMask = maskWidth / 640.0f;
        mFaceScalableWidth *= ratioMask;
        mFaceScalableHeight *= ratioMask;
        mCenterPoint = new PointF(mSelfieSticker.getFaceCenter().x * ratioMask, mSelfieSticker.getFaceCenter().y * ratioMask);

        Bitmap mFaceColorBitmap;
        if (mFacePoints != null && mFacePoints.width() > 0 && mFacePoints.height() > 0) {
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "Face point: " + mFacePoints);
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "FaceDetected: " + mFaceDetected);
            mMatrix.reset();
            // Without a detection, the points are mapped from camera-driver space into photo
            // pixels. For a 1000x800 photo, (-1000,-1000) maps to (0,0) and (0,0) maps to
            // (500,400).
            if (!mFaceDetected) {
                prepareMatrix(mMatrix, 0, rotatedPhoto.getWidth(), rotatedPhoto.getHeight());
                mMatrix.mapRect(mFacePoints);

            }
            // Reset again so drawFace and later steps start from the identity matrix.
            mMatrix.reset();
            int mWidth = (int) Math.abs(mFacePoints.width());
            int mHeight = (int) Math.abs(mFacePoints.height());
            int mInitialX = (int) Math.min(mFacePoints.left, mFacePoints.right);
            int mInitialY = (int) Math.min(mFacePoints.top, mFacePoints.bottom);

            // The box is made square by growing its shorter side evenly around its center. A box
            // 100 wide and 140 high at x=50 becomes 140 wide at x=30. Clamping to the photo can
            // still leave it not square.
            if (mHeight > mWidth) {
                int mDelta = Math.abs(mHeight - mWidth);
                mWidth += mDelta;
                mInitialX -= mDelta / 2;

                if (mInitialX < 0) {
                    mInitialX = 0;
                }

                if (mInitialX + mWidth > rotatedPhoto.getWidth()) {
                    mWidth = rotatedPhoto.getWidth() - mInitialX;
                }

            } else if (mWidth > mHeight) {
                int mDelta = Math.abs(mHeight - mWidth);
                mHeight += mDelta;
                mInitialY -= mDelta / 2;

                if (mInitialY < 0) {
                    mInitialY = 0;
                }

                if (mInitialY + mHeight > rotatedPhoto.getHeight()) {
                    mHeight = rotatedPhoto.getHeight() - mInitialY;
                }
            }

            Bitmap face = Bitmap.createBitmap(rotatedPhoto, mInitialX, mInitialY, mWidth, mHeight);
            // A single scale fits the crop inside the target box while keeping its shape. A
            // 140x140 crop with a 125 target gives a factor of about 0.893, which yields 125x125.
            float mULeftFaceScace = Math.min((float) mFaceScalableWidth / mWidth, (float) mFaceScalableHeight / mHeight);
            mFaceColorBitmap = BitmapUtils.createScaledBitmap(face, (int) (mWidth * mULeftFaceScace), (int) (mHeight * mULeftFaceScace), false);
        } else {
            // Without usable points, the largest centered square is used. For an 800x600 photo
            // that is 600x600 starting at (100,0), stretched to the target size.
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "Face not detected, using default points");
            int mSize = Math.min(rotatedPhoto.getWidth(), rotatedPhoto.getHeight());
            int mInitialX = rotatedPhoto.getWidth() / 2 - mSize / 2;
            int mInitialY = rotatedPhoto.getHeight() / 2 - mSize / 2;
            Bitmap face = Bitmap.createBitmap(rotatedPhoto, mInitialX, mInitialY, mSize, mSize);
            mFaceColorBitmap = BitmapUtils.createScaledBitmap(face, mFaceScalableWidth, mFaceScalableHeight, false);
        }


        // With the cache enabled the crop is not used, and no face file or component is created.
        if (!mCacheEnabled) {
            drawFace(mFaceColorBitmap, mMaskBitmap);
        }
    }

    /**
     * Draw the face with the mask.
     *
     * @param mFaceColorBitmap The face bitmap.
     * @param mMaskBitmap      The mask bitmap.
     */
    private void drawFace(Bitmap mFaceColorBitmap, Bitmap mMaskBitmap) {
        // Draws the face crop into a bitmap of the target size, then draws the mask over it with
        // DST_IN. This keeps face pixels only where the mask is opaque. Before that, the mask is
        // rotated by the sticker's face angle about the bitmap center and shifted by the margins.
        Matrix aux = new Matrix();
        int maskWidth = mMaskBitmap.getWidth();
        int maskHeight = mMaskBitmap.getHeight();
        Bitmap stickerBitmap = Bitmap.createBitmap(mFaceScalableWidth, mFaceScalableHeight, Bitmap.Config.ARGB_8888);

        // Offset for the face component: half the mask plus the center point minus half the face.
        // With a 640x640 mask, center (320,300) and a face of 250, deltaX is 320+320-125, which is
        // 515.
        float deltaX = (maskWidth / 2) + (mCenterPoint.x - (mFaceScalableWidth / 2));
        float deltaY = (maskHeight / 2) + (mCenterPoint.y - (mFaceScalableHeight / 2));

        Canvas canvas = new Canvas(stickerBitmap);
        if (mSelfieSticker.getFaceAngle() != 0) {
            aux.postRotate(mSelfieSticker.getFaceAngle(), stickerBitmap.getWidth() / 2, stickerBitmap.getHeight() / 2);
        }
        // Integer division inside these margins keeps the shift to whole pixels. A 640 mask with a
        // 250 face gives -195.
        float marginX = -((maskWidth - mFaceScalableWidth) / 2);
        float marginY = -((maskHeight - mFaceScalableHeight) / 2);
        canvas.drawBitmap(mFaceColorBitmap, 0, 0, mPaint);
        // The translate is applied after the rotate, so the mask is rotated before it is shifted
        // into place.
        aux.postTranslate(marginX, marginY);
        mPaint.setFilterBitmap(false);
        mPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
        canvas.drawBitmap(mMaskBitmap, aux, mPaint);
        // The xfermode is cleared so later draws with the shared paint blend normally.
        mPaint.setXfermode(null);

        // White means no face color yet, so a color is sampled only once. buildSkinLayers skips
        // tinting for white or 0.
        if (mSketchComponents.getFaceColor() == Color.WHITE) {
            mSketchComponents.setFaceColor(getFaceColor(stickerBitmap));
        }

        // Store the created photo to the internal storage
        FileOutputStream fileOutputStream = null;
        try {
            AndroidFileIO androidFileIO = new AndroidFileIO(mActivity.getAssets());
            // The file name matches the component name and the cache key, so all three refer to
            // the same masked face.
            fileOutputStream = androidFileIO.writeFileInternalStorage(mActivity.getApplicationContext(), "sketch_selfie_face");
            stickerBitmap.compress(Bitmap.CompressFormat.PNG, 100, fileOutputStream);
        } catch (IOException e) {
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "Error processing face");
        } finally {
            Utils.closeQuietly(fileOutputStream);
        }

        // Create the face image component for the composition
        try {
            // The component is sized to the mask, placed at deltaX and deltaY, and carries the
            // center point and target face size; its maximum scale is capped at 1.8.
            FaceComponent faceComponent = new FaceComponent("sketch_selfie_face", null, new Size2D(maskWidth, maskHeight), deltaX, deltaY, true, 1, true, false,
                    mSelfieSticker, mSketchComponents, "face", mCenterPoint, new Size2D(mFaceScalableWidth, mFaceScalableHeight));
            faceComponent.setMaxScale(1.8F);
            mSketchComponents.addImageComponent(faceComponent);

            mImageCache.addBitmapToCache("sketch_selfie_face",
                    new BitmapDrawable(mActivity.getApplicationContext().getResources(), stickerBitmap));
            mImageCache.addBitmapToCache(mSelfieSticker.getMaskPath(),
                    new BitmapDrawable(mActivity.getApplicationContext().getResources(), mMaskBitmap));
            mSketchStickerLayer.setHighlightedItem(faceComponent.getName());
        } catch (Exception e) {
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "Error processing face");
        }

        // The shared matrix and paint are cleared so no transform or paint state carries over.
        mMatrix.reset();
        mPaint.reset();

    }

    private Bitmap decodeBitmap(String bitmapPath) {
        Bitmap bitmap;
        BitmapFactory.Options options = new BitmapFactory.Options();
        if (StoreUtils.isAsset(bitmapPath)) {
            options.inJustDecodeBounds = true;
            String assetsPath = bitmapPath.replace("asset://", "");
            {
                InputStream is = null;
                try {
                    is = WmcApplication.getContext().getAssets().open(assetsPath);
                    BitmapFactory.decodeStream(is, null, options);
                } catch (IOException e) {
                    ReportManagerAPI.error(TAG, "Error decoding the bitmap from assets.");
                } finally {
                    Utils.closeQuietly(is);
                }
                // The bounds from the first pass give the aspect ratio used for the requested
                // height.
                int photoWidth = mSketchComponents.getOriginalCanvasDimension().getWidth();
                int photoHeight = (int) ((float) (options.outHeight * photoWidth) / options.outWidth);
                bitmap = ImageResizer.decodeSampledBitmapFromAsset(assetsPath, photoWidth, photoHeight, options);
            }
        } else {
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(bitmapPath, options);
            int photoWidth = mSketchComponents.getOriginalCanvasDimension().getWidth();
            int photoHeight = (int) (photoWidth * (float) options.outHeight / options.outWidth);
            bitmap = ImageResizer.decodeSampledBitmapFromFile(bitmapPath, photoWidth, photoHeight, options);
        }
        return bitmap;
    }

    /**
     * Stores the sticker skin in the internal storage.
     */
    private void drawSkin() {
        // Decodes the skin at canvas width and stores it untinted; buildSkinLayers applies the
        // face color later on the UI thread.
        Bitmap mMaskBitmap = decodeBitmap(mSelfieSticker.getSkinPath());
        if (mMaskBitmap != null) {
            FileOutputStream fileOutputStream = null;
            try {
                AndroidFileIO androidFileIO = new AndroidFileIO(mActivity.getAssets());
                fileOutputStream = androidFileIO.writeFileInternalStorage(mActivity.getApplicationContext(), "sketch_selfie_skin");
                mMaskBitmap.compress(Bitmap.CompressFormat.PNG, 100, fileOutputStream);
            } catch (Exception e) {
                ReportManagerAPI.error(TAG, "drawSkin. Error processing sticker body. " + e.getMessage());
            } finally {
                Utils.closeQuietly(fileOutputStream);
            }
            mMaskBitmap.recycle();
        }
    }

    /**
     * Draw the sticker body.
     */
    private void drawSticker() {
        // Decodes the body at canvas width and writes it as a PNG for onPostExecute to load into
        // the body view.
        Bitmap mStickerBitmap = decodeBitmap(mSelfieSticker.getBodyPath());
        FileOutputStream fileOutputStream = null;
        if (mStickerBitmap != null) {
            try {
                AndroidFileIO androidFileIO = new AndroidFileIO(mActivity.getAssets());
                fileOutputStream = androidFileIO.writeFileInternalStorage(mActivity.getApplicationContext(), "sketch_selfie_body");
                mStickerBitmap.compress(Bitmap.CompressFormat.PNG, 100, fileOutputStream);
                // The bitmap is recycled inside the try, so only after compress returns without
                // throwing.
                mStickerBitmap.recycle();
            } catch (Exception e) {
                ReportManagerAPI.error(TAG, "drawSticker. Error processing sticker body. " + e.getMessage());
            } finally {
                Utils.closeQuietly(fileOutputStream);
            }
        }
    }

    private int getFaceColor(Bitmap faceBitmap) {
        // Palette.generate runs synchronously. It returns the light muted swatch color, or 0 when
        // there is none, and white for a null bitmap.
        return faceBitmap != null ? Palette.generate(faceBitmap).getLightMutedColor(0) : Color.WHITE;
    }

    private void prepareMatrix(Matrix matrix, int displayOrientation, int viewWidth, int viewHeight) {
        // This is the value for android.hardware.Camera.setDisplayOrientation.
        matrix.postRotate(displayOrientation);
        // Camera driver coordinates range from (-1000, -1000) to (1000, 1000).
        // UI coordinates range from (0, 0) to (width, height).
        matrix.postScale(viewWidth / 2000f, viewHeight / 2000f);
        // The translate comes after the scale, so driver coordinate 0 lands at the view center.
        matrix.postTranslate(viewWidth / 2f, viewHeight / 2f);
    }

    /**
     * Loads the skin PNG and tints it with the face color when one is set. It shows the result in
     * the skin view, sized like the photo, and writes it back over the same file.
     */
    private void buildSkinLayers() {
        FileInputStream fileInputStreamSkin = null;
        FileOutputStream fileOutputStream = null;
        try {
            AndroidFileIO androidFileIO = new AndroidFileIO(mActivity.getAssets());
            fileInputStreamSkin = androidFileIO.readFileInternalStorage(mActivity, "sketch_selfie_skin");
            Bitmap skinBitmap = BitmapFactory.decodeStream(fileInputStreamSkin);
            if (skinBitmap != null) {
                // A mutable ARGB_8888 copy is needed to draw on, because decoded bitmaps are
                // immutable.
                Bitmap muttableBitmap = skinBitmap.copy(Bitmap.Config.ARGB_8888, true);
                Canvas canvas = new Canvas(muttableBitmap);

                if (mSketchComponents.getFaceColor() != Color.WHITE && mSketchComponents.getFaceColor() != 0) {
                    Paint paint = new Paint();
                    // LightingColorFilter multiplies each channel by the face color's channel over
                    // 255 and adds 1 to blue. A face red of 192 turns a red of 200 into about 150.
                    // The tinted copy is drawn over the untinted one, so opaque pixels take the
                    // tint.
                    ColorFilter filter = new LightingColorFilter(mSketchComponents.getFaceColor(), 1);
                    paint.setColorFilter(filter);
                    canvas.drawBitmap(skinBitmap, 0, 0, paint);
                }

                mImageViewStickerSkinLayer.setLayoutParams(mImageViewPhoto.getLayoutParams());
                mImageViewStickerSkinLayer.setImageBitmap(muttableBitmap);
                // Overwrites the stored skin with the tinted version, so a later run of this
                // method tints it again.
                fileOutputStream = androidFileIO.writeFileInternalStorage(mActivity.getApplicationContext(), "sketch_selfie_skin");
                muttableBitmap.compress(Bitmap.CompressFormat.PNG, 100, fileOutputStream);
                skinBitmap.recycle();
            }
        } catch (IOException e) {
            ReportManagerAPI.error(TAG, "buildSkinLayers. Error processing sticker body. " + e.getMessage());
        } finally {
            Utils.closeQuietly(fileInputStreamSkin);
            Utils.closeQuietly(fileOutputStream);
        }
    }
}
