/*
 * Runs a photo capture screen: it reads mode flags from the hosting activity's intent, builds the
 * camera, its preview and the header and footer action bars, and after a capture switches into a
 * preview mode where the saved image is shown in a GPU image view with selectable filters. A
 * capture runs on a worker thread through mCamera.takePicture, whose listener stores the file Uri
 * and calls setPreviewView, which decodes the bitmap and applies filter 0. The back key, the back
 * action, the retake action and the error dialog leave preview mode through backToCamera, which
 * restarts the camera preview and recycles the bitmap. In selfie-sticker mode, face detection
 * callbacks feed updateFace, which keeps mFacePoints current and enables or disables the
 * take-picture button. onResume and onPause attach and detach this fragment as the preview's ready
 * callback, and onCameraReady sets the flag that takePhoto checks.
 */
package com.calmetra.wmc.media.camera;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.hardware.Camera.Face;
import android.hardware.Camera.Parameters;
import android.hardware.Camera.PreviewCallback;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dortatra.wcl.ReportManagerAPI;
import com.calmetra.wmc.BaseActivity;
import com.calmetra.wmc.WmcApplication;
import com.calmetra.wmc.components.HorizontalListView;
import com.calmetra.wmc.components.actionbar.Action;
import com.calmetra.wmc.components.actionbar.ActionBar;
import com.calmetra.wmc.dialogs.CustomDialogMenuButton;
import com.calmetra.wmc.dialogs.DialogManager;
import com.calmetra.wmc.dialogs.DialogParams;
import com.calmetra.wmc.dialogs.ICustomDialogAction;
import com.calmetra.wmc.filetransfer.FileTransferValues;
import com.calmetra.wmc.media.camera.CameraValues.CameraMode;
import com.calmetra.wmc.sketch.adapters.PhotoFilterAdapter;
import com.calmetra.wmc.sketch.controller.BitmapPhotoEffects;
import com.calmetra.wmc.sketch.utils.SketchValues;
import com.calmetra.wmc.utils.BitmapUtils;
import com.calmetra.wmc.utils.DeviceUtils;
import com.calmetra.wmc.utils.IntentCreator;
import com.calmetra.wmc.utils.Utils;

import it.fastweb.tryllo.R;

import java.io.File;

import jp.co.cyberagent.android.gpuimage.GPUImage;
import jp.co.cyberagent.android.gpuimage.GPUImageView;

public class CameraPhotoFragment extends CameraFragment<CameraPhoto> implements PreviewCallback,
        IOnCameraReady
{

    /**
     * Holds the horizontal filter list; the filters action toggles it and backToCamera makes it
     * INVISIBLE again.
     */
    private LinearLayout mPhotoFiltersToolBox;
    
    /**
     * Shown only in selfie-sticker mode; updateFace swaps its background between the success and
     * unsuccessful drawables, and its on-screen rectangle supplies the default face points.
     */
    private ImageView mFaceSilhouette;
    
    /**
     * Reports whether a face was found; updatePhotoPreview hides it once the captured photo is
     * shown.
     */
    private TextView mFaceSilhouetteTooltip;

    /**
     * Parent of the silhouette and tooltip, brought in front of the captured image in
     * selfie-sticker preview.
     */
    private RelativeLayout mFaceSilhouetteLayout;

    /**
     * Its click listener is set in verifyCameraFlash once the camera reports ready, and each click
     * advances the flash mode through setFlashMode.
     */
    private RelativeLayout mFlashButton;
    
    /**
     * Supplies the filters by list position; position 0 is the default that updatePhotoPreview
     * applies.
     */
    private PhotoFilterAdapter mPhotoFilterAdapter;
    
    /**
     * Applies the chosen filter to the GPU view and records its position; it is handed to the save
     * task and to the sketch editor so the chosen filter travels with the capture Uri.
     */
    private BitmapPhotoEffects mBitmapPhotoEffect = null;
    
    /**
     * Displays the captured bitmap with filters while in preview mode; backToCamera empties and
     * hides it, and onDestroy also releases its surface.
     */
    private GPUImageView mImageViewPreviewCamera;

    /**
     * Created in setUiComponents; stays null until then, which is why onResume and onPause check
     * it.
     */
    private CameraPreview mPreview;

    /**
     * Set by the capture listener only when the Uri resolves to a non-empty file path; read by the
     * edit, done and retake actions and saved across state changes.
     */
    private Uri mCaptureUri;

    /**
     * A single instance reused for every update: either the first detected face's rectangle or the
     * silhouette rectangle mapped into the same coordinate space by calculateDefaultFacePoints.
     */
    private RectF mFacePoints = new RectF();

    /**
     * True from setPreviewView until backToCamera; decides whether Back returns to the camera or
     * finishes the activity.
     */
    private boolean mPreviewMode = false;

    /**
     * Taken from the fragment arguments or restored state; when true the header bar and footer
     * layout are hidden.
     */
    private boolean mHideActionBars = false;

    /**
     * Decoded captured image; recycled and cleared in backToCamera and onDestroy.
     */
    private Bitmap mImagePreviewBitmap;

    /**
     * Defaults to true; when false, setHeaderBar leaves out the edit action.
     */
    private boolean mHasPhotoEdit = true;

    /**
     * A request for the front camera, honoured in setUiComponents only when the device reports a
     * front camera.
     */
    private boolean mIsFrontCamera = false;

    /**
     * Written in onCameraReady and read in takePhoto, both times inside a synchronized block.
     */
    private Boolean mIsCameraReady = false;

    /**
     * Defaults to ORIGINAL and is handed to the camera before each capture.
     */
    private FileTransferValues.MediaSize mMediaSize = FileTransferValues.MediaSize.ORIGINAL;

    /**
     * The arguments given here are where onActivityCreated later looks for the hide-action-bars
     * flag.
     */
    public static CameraPhotoFragment newInstance(Intent data)
    {
        CameraPhotoFragment fragment = new CameraPhotoFragment();
        fragment.setArguments(data);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Always inflate the view
        return inflater.inflate(R.layout.camera_photo_screen, container, false);
    }

    /**
     * Settles every flag first and calls setUiComponents last, because that method reads
     * mCameraMode, mHasPhotoEdit, mIsFrontCamera and mHideActionBars when it builds the bars and
     * the preview.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        // setUiComponents looks up every view through getView(), so nothing is built when the view
        // is missing or the activity is going away.
        if (getActivity() == null || getActivity().isFinishing() || getView() == null)
        {
            return;
        }

        Intent intent = getActivity().getIntent();
        if (intent != null)
        {
            // The two mode extras are checked in turn, so when both are true SKETCH_IMAGE wins
            // because it is assigned last; when neither is set, mCameraMode keeps the value it
            // already holds.
            if (intent.hasExtra("it.fastweb.tryllo.intent.extra.CAMERA_SELFIE_STICKER")
                    && intent.getBooleanExtra("it.fastweb.tryllo.intent.extra.CAMERA_SELFIE_STICKER", false))
            {
                mCameraMode = CameraMode.SELFIE_STICKER;
            }
            if (intent.hasExtra("it.fastweb.tryllo.intent.extra.CAMERA_SKETCH_IMAGE")
                    && intent.getBooleanExtra("it.fastweb.tryllo.intent.extra.CAMERA_SKETCH_IMAGE", false))
            {
                mCameraMode = CameraMode.SKETCH_IMAGE;
            }
            if (intent.hasExtra("it.fastweb.tryllo.intent.extra.EXTRA_CAMERA_PHOTO_EDIT"))
            {
                mHasPhotoEdit = intent.getBooleanExtra("it.fastweb.tryllo.intent.extra.EXTRA_CAMERA_PHOTO_EDIT", true);
            }
            if (intent.hasExtra("it.fastweb.tryllo.intent.extra.CAMERA_PICTURE_FRONT_CAMERA"))
            {
                mIsFrontCamera = intent.getBooleanExtra("it.fastweb.tryllo.intent.extra.CAMERA_PICTURE_FRONT_CAMERA", false);
            }
            if (intent.hasExtra("it.fastweb.tryllo.intent.extra.IMAGE_SIZE"))
            {
                mMediaSize = (FileTransferValues.MediaSize) intent
                        .getSerializableExtra("it.fastweb.tryllo.intent.extra.IMAGE_SIZE");
            }
            // The hide-action-bars flag comes from the fragment arguments, not from the activity
            // intent, and is only read when the activity has an intent.
            if (getArguments() != null)
            {
                mHideActionBars = getArguments().getBoolean(
                        "it.fastweb.tryllo.intent.extra.EXTRA_CAMERA_HIDE_ACTION_BARS", false);
            }
        }

        // Restored values replace those derived from the intent. The preview bitmap is decoded
        // again from the capture Uri saved by onSaveInstanceState.
        if (savedInstanceState != null)
        {
            mPreviewMode = savedInstanceState.getBoolean("preview_mode", false);
            mHideActionBars = savedInstanceState.getBoolean("hide_action_bars", false);
            mCaptureUri = savedInstanceState.getParcelable("capture_uri");
            if (mCaptureUri != null)
            {
                mImagePreviewBitmap = BitmapUtils.getBitmapFromAsset(getActivity(),
                        Utils.getFilePath(mCaptureUri));
            }
        }
        
        // Must come after the restored values are applied, since the bars and preview are
        // configured from them.
        setUiComponents();

    }

    /**
     * For request code 18 with RESULT_OK, the returned file path is wrapped in a file Uri under
     * the camera-picture extra and becomes this activity's result before the activity finishes;
     * any other code or result is ignored.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        if (getActivity() == null || getActivity().isFinishing() || getView() == null)
        {
            return;
        }

        switch (requestCode)
        {
            // Reads the path extra without a null check, so a RESULT_OK reply must carry it.
            case 18:
                if (resultCode == Activity.RESULT_OK)
                {
                    String filePath = data.getStringExtra("it.fastweb.tryllo.intent.extra.FILE_PATH");
                    Intent intent = new Intent();
                    intent.putExtra("it.fastweb.tryllo.intent.extra.CAMERA_PICTURE", Uri.fromFile(new File(filePath)));
                    getActivity().setResult(Activity.RESULT_OK, intent);
                    getActivity().finish();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Attaches the ready callback before resuming the preview, so onCameraReady can reach this
     * fragment once the camera is back.
     */
    @Override
    public void onResume()
    {
        super.onResume();
        if (mPreview != null)
        {
            mPreview.setCameraReadyCallback(this);
            mPreview.onResume();
        }
    }

    /**
     * Detaches the ready callback before pausing the preview, so no ready notification arrives
     * while the fragment is paused.
     */
    @Override
    public void onPause()
    {
        super.onPause();
        if (mPreview != null)
        {
            mPreview.setCameraReadyCallback(null);
            mPreview.onPause();
        }
    }

    /**
     * Frees the preview bitmap and the GPU view's surface and image before the superclass tears
     * the fragment down.
     */
    @Override
    public void onDestroy()
    {
        // Destroy bitmaps
        if (mImagePreviewBitmap != null)
        {
            mImagePreviewBitmap.recycle();
            mImagePreviewBitmap = null;
        }

        if (mImageViewPreviewCamera != null)
        {
            mImageViewPreviewCamera.getHolder().getSurface().release();
            mImageViewPreviewCamera.deleteImage();
            mImageViewPreviewCamera = null;
        }

        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        outState.putBoolean("preview_mode", mPreviewMode);
        outState.putBoolean("hide_action_bars", mHideActionBars);
        if (mImagePreviewBitmap != null)
        {
            // The capture Uri is saved only when a preview bitmap is present. onActivityCreated
            // reads it back under the same key and decodes the bitmap again.
            outState.putParcelable("capture_uri", mCaptureUri);
        }
    }

    /**
     * Back does the same as the header back action: it leaves preview mode, or finishes the
     * activity when already on the live camera. Back is always consumed; other keys go to the
     * superclass.
     */
    @Override
    public boolean handleKeyUp(int keycode)
    {
        switch (keycode)
        {
            case KeyEvent.KEYCODE_BACK:
                if (mPreviewMode)
                {
                    backToCamera();
                }
                else
                {
                    getActivity().finish();
                }
                return true;
            default:
                return super.handleKeyUp(keycode);
        }
    }

    /***
     * Initialize fragment UI components.
     */
    private void setUiComponents()
    {
        // Looks up all views, creates the camera and preview, and wires the buttons; it depends on
        // getView() being non-null, which onActivityCreated checks first.
        final RelativeLayout takePictureButton = (RelativeLayout) getView().findViewById(
                R.id.camera_take_picture_button);
        mFlashButton = (RelativeLayout) getView().findViewById(R.id.camera_flash_button);
        final RelativeLayout rotateButton = (RelativeLayout) getView().findViewById(
                R.id.camera_rotate_button);
        // These icon, focus and preview-container fields are declared in CameraFragment and filled
        // here.
        mCameraTakePictureIcon = (ImageView) getView().findViewById(R.id.camera_take_picture_icon);
        mCameraRotateIcon = (ImageView) getView().findViewById(R.id.camera_rotate_icon);
        mCameraFlashIcon = (ImageView) getView().findViewById(R.id.camera_flash_icon);
        mAutoFocusImageView = (ImageView) getView().findViewById(R.id.camera_auto_focus);
        mPreviewContainer = (CameraPreviewContainer) getView().findViewById(
                R.id.camera_preview_layout);
        mImageViewPreviewCamera = (GPUImageView) getView().findViewById(R.id.camera_gpu_image_view);
        mPhotoFiltersToolBox = (LinearLayout) getView().findViewById(R.id.camera_toolbox_view);

        // Used to change filters
        mBitmapPhotoEffect = new BitmapPhotoEffects();

        // Photo filters adapter (it's used when displaying photo preview)
        mPhotoFilterAdapter = new PhotoFilterAdapter(getActivity());

        // The header and footer bars are inherited fields that setHeaderBar, setFooterBar,
        // setPreviewView and backToCamera all configure.
        mHeaderBar = (ActionBar) getView().findViewById(R.id.camera_header_bar);
        mFooterBar = (ActionBar) getView().findViewById(R.id.camera_footer_bar);

        mFaceSilhouette = (ImageView) getView().findViewById(R.id.camera_face_silhouette);
        mFaceSilhouetteLayout = (RelativeLayout) getView().findViewById(
                R.id.camera_face_silhouette_layout);
        mFaceSilhouetteTooltip = (TextView) getView().findViewById(
                R.id.camera_face_silhouette_tooltip);

        // Hide camera footer if action bars are hidden
        View mFooterLayout = getView().findViewById(R.id.camera_footer_layout);
        // Hiding the whole footer layout makes the footer bar invisible even when setPreviewView
        // later sets the bar itself VISIBLE in selfie-sticker mode.
        if (mFooterLayout != null && mHideActionBars)
        {
            mFooterLayout.setVisibility(View.GONE);
        }

        // The bars are built after the mode flags are known, since both methods branch on
        // mCameraMode.
        setHeaderBar();
        setFooterBar();

        // Hide footer bar by default
        mFooterBar.setVisibility(View.GONE);

        // Create the camera instance
        mCamera = new CameraPhoto(new CameraPhoto.Listener() {
            @Override
            public void onResult(final Object photoUri)
            {
                // The listener receives an Object that is cast to Uri; a Uri whose file path is
                // empty skips preview mode and shows the error dialog instead.
                String filePath = Utils.getFilePath((Uri) photoUri);
                if (!TextUtils.isEmpty(filePath))
                {
                    mCaptureUri = (Uri) photoUri;
                    setPreviewView();
                }
                else
                {
                    createDialogErrorMessage();
                }
            }
        });

        // Camera availability is cached in inherited fields; the rotate button here and in
        // backToCamera is shown only when both are true.
        mHasBackCamera = mCamera.hasBackCamera(getActivity().getApplicationContext());
        mHasFrontCamera = mCamera.hasFrontCamera(getActivity().getApplicationContext());
        boolean hasFaceRecognition = mCamera.hasFaceRecognition();
        ReportManagerAPI.debug(TAG, "setUiComponents. Camera initialized. " + "mHasBackCamera="
                + mHasBackCamera + "; mHasFrontCamera=" + mHasFrontCamera + "; hasFaceRecognition="
                + hasFaceRecognition);

        // Create preview
        boolean isFrontCamera = (mCameraMode == CameraMode.SELFIE_STICKER || (mIsFrontCamera && mHasFrontCamera)) ? true
                : false;
        // Selfie-sticker mode always opens the front camera; otherwise the front camera is used
        // only when it was requested and exists, so a front request on a device without one opens
        // the back camera.
        mPreview = new CameraPreview(getActivity(), mCamera, mPreviewContainer, isFrontCamera);

        // Set Camera touch listener
        mPreviewContainer.setOnTouchListener(mTouchToFocusListener);

        if (mCameraMode == CameraMode.SELFIE_STICKER)
        {
            // Posted so that it runs after layout, when the container has a size; it sends a
            // synthetic ACTION_UP at the centre to the container, whose touch listener was
            // installed just above.
            mPreviewContainer.post(new Runnable() {

                @Override
                public void run()
                {
                    // Integer division happens before the float conversion, so a width of 1081
                    // gives 540.0, not 540.5.
                    float pointX = (mPreviewContainer.getWidth()) / 2;
                    float pointY = (mPreviewContainer.getHeight()) / 2;
                    MotionEvent motionEvent = MotionEvent.obtain(SystemClock.uptimeMillis(),
                            SystemClock.uptimeMillis() + 100, MotionEvent.ACTION_UP, pointX, pointY, 0);
                    mPreviewContainer.dispatchTouchEvent(motionEvent);
                }
            });
        }


        // Capture photo view/icon
        takePictureButton.setEnabled(true);
        // The click disables the flash, rotate and capture buttons and the touch listener so
        // nothing else drives the camera during a capture; backToCamera turns them back on.
        takePictureButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                // Disable unnecessary buttons
                mFlashButton.setEnabled(false);
                rotateButton.setEnabled(false);
                takePictureButton.setEnabled(false);

                // Disable touch listener when capturing image
                mPreviewContainer.setOnTouchListener(null);

                // The capture runs on a worker thread; the result arrives through the CameraPhoto
                // listener created above.
                new Thread()
                {
                    @Override
                    public void run()
                    {
                        // The rotation is the absolute last orientation, plus 90 on tablets with a
                        // back camera whose default orientation is landscape; the sum is not
                        // reduced, so 270 becomes 360.
                        int rotation = Math.abs(getLastOrientation());
                        if (mHasBackCamera && DeviceUtils.isTablet() && isDefaultOrientationLand())
                        {
                            rotation += 90;
                        }
                        // Media size and camera mode are pushed to the camera before every
                        // capture, so a later change to either field takes effect on the next
                        // picture.
                        mCamera.setMediaSize(mMediaSize);
                        mCamera.setCameraMode(mCameraMode);
                        mCamera.takePicture(rotation);

                        // Removing the face listener stops updateFace calls once the picture is
                        // taken; backToCamera registers it again through setSelfieStickers.
                        mPreview.setFaceDetectorListener(null);
                    }
                }.start();

            }
        });

        // Camera rotate button
        if (mHasFrontCamera && mHasBackCamera)
        {
            // The button stays disabled while the switch runs on a worker thread, and
            // onCameraChanged enables it again on the UI thread.
            rotateButton.setEnabled(true);
            rotateButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v)
                {
                    // Disable button
                    rotateButton.setEnabled(false);
                    new Thread(new Runnable() {

                        @Override
                        public void run()
                        {
                            mCamera.switchCamera(getActivity().getApplicationContext());
                            onCameraChanged(rotateButton);
                        }
                    }).start();

                }
            });
        }
        else
        {
            rotateButton.setVisibility(View.GONE);
        }

        // Must run after mPreview exists, because it registers the face listener on it.
        setSelfieStickers();
    }

    /**
     * Called from the switch thread; it returns quietly if the fragment has lost its view or
     * activity meanwhile, leaving the rotate button disabled.
     */
    private void onCameraChanged(final View v)
    {
        if (getActivity() == null || getActivity().isFinishing() || getView() == null)
        {
            return;
        }
        // View work is moved to the UI thread. setFlashMode here also advances the flash mode one
        // step, just as a flash-button click does.
        getActivity().runOnUiThread(new Runnable() {

            @Override
            public void run()
            {
                mPreview.updatePreviewFrame();
                setFlashMode();
                v.setEnabled(true);
            }
        });
    }

    /**
     * Set selfie stickers.
     */
    private void setSelfieStickers()
    {
        // Does nothing outside selfie-sticker mode; otherwise it hides rotate and flash, shows the
        // silhouette and starts listening for faces.
        ReportManagerAPI.debug(TAG, "setSelfieStickers. mCameraMode=" + mCameraMode);

        // Show face recognition
        if (mCameraMode == CameraMode.SELFIE_STICKER)
        {
            View rotateBtn = getView().findViewById(R.id.camera_rotate_button);
            rotateBtn.setVisibility(View.GONE);

            // Hide flash button
            final RelativeLayout flashButton = (RelativeLayout) getView().findViewById(
                    R.id.camera_flash_button);
            flashButton.setVisibility(View.GONE);

            // Show face silhouette
            mFaceSilhouetteLayout.setVisibility(View.VISIBLE);
            mFaceSilhouetteTooltip.setVisibility(View.VISIBLE);
            mFaceSilhouette.setVisibility(View.VISIBLE);

            // Initial face state with no detected faces
            mFaceSilhouette.post(new Runnable() {
                // Runs after layout with an empty face array: with face recognition this shows the
                // unsuccessful state and disables capture, and without it this computes the
                // default points and enables capture.
                @Override
                public void run()
                {
                    updateFace(new Face[]
                    {});
                }
            });

            // Set face recognition result handler.
            mPreview.setFaceDetectorListener(new IFaceDetector() {
                @Override
                public void onFaceDetection(Face[] faces)
                {
                    // Each detection result goes straight to updateFace, which uses only the first
                    // face.
                    ReportManagerAPI.debug(TAG, "onFaceDetection. faces=" + faces.length);
                    updateFace(faces);
                }
            });
        }
    }

    /**
     * Configure camera flash mode and UI.
     */
    private void setFlashMode()
    {
        // Advances the flash through AUTO to ON, ON to OFF and OFF to AUTO, setting the icon of
        // the new mode; comparison ignores case, and any other mode leaves both icon and mode
        // unchanged.
        if (getView() != null)
        {
            final RelativeLayout flashButton = (RelativeLayout) getView().findViewById(
                    R.id.camera_flash_button);

            // The button is made INVISIBLE rather than GONE, so it keeps its place in the layout.
            if (!mCamera.hasCameraFlash(getActivity()))
            {
                flashButton.setVisibility(View.INVISIBLE);
            }
            else
            {
                // A null mode means the camera offers no flash modes, so the button is hidden just
                // as when there is no flash hardware.
                String flashMode = mCamera.getFlashMode();
                if (flashMode == null)
                {
                    flashButton.setVisibility(View.INVISIBLE);
                }
                else
                {
                    flashButton.setVisibility(View.VISIBLE);

                    // Get current flash mode and switch to next
                    if (flashMode.equalsIgnoreCase(Parameters.FLASH_MODE_AUTO))
                    {
                        // Enable flash on
                        mCameraFlashIcon.setImageResource(BaseActivity.getAttributeId(R.attr.cameraFlashOn));
                        mCamera.setFlashMode(Parameters.FLASH_MODE_ON);
                    }
                    else if (flashMode.equalsIgnoreCase(Parameters.FLASH_MODE_ON))
                    {
                        // Enable flash off
                        mCameraFlashIcon.setImageResource(BaseActivity.getAttributeId(R.attr.cameraFlashOff));
                        mCamera.setFlashMode(Parameters.FLASH_MODE_OFF);
                    }
                    else if (flashMode.equalsIgnoreCase(Parameters.FLASH_MODE_OFF))
                    {
                        // Enable flash auto
                        mCameraFlashIcon.setImageResource(BaseActivity.getAttributeId(R.attr.cameraFlashAuto));
                        mCamera.setFlashMode(Parameters.FLASH_MODE_AUTO);
                    }

                }
            }
        }
    }

    /**
     * Sets the photo preview view.
     */
    private void setPreviewView()
    {
        // The flag is set first so Back already leaves preview mode while the image is still
        // loading.
        mPreviewMode = true;
        hideCameraButtons();
        updatePhotoPreview();
        createPhotoEffectsList();

        // Selfie-sticker mode uses the footer's retake and edit actions; the other modes enable
        // the header's right-hand actions and keep the footer hidden.
        if (mCameraMode == CameraMode.SELFIE_STICKER)
        {
            mFooterBar.setDisplayShowActionsRightEnabled(true);
            mFooterBar.setDisplayShowActionsLeftEnabled(true);
            mFooterBar.setVisibility(View.VISIBLE);
        }
        else
        {
            mHeaderBar.setDisplayShowActionsRightEnabled(true);
            mFooterBar.setVisibility(View.GONE);
        }
    }

    /**
     * Configure header action bar.
     */
    private void setHeaderBar()
    {
        // The back action title is the camera string; the display option value is passed as is.
        mHeaderBar.setDisplayOptions(3);
        mHeaderBar.setBackAction(getBackAction().setTitle(getString(R.string.camera)));
        ActionBar.ActionsTransaction transaction = mHeaderBar.newActionsTransaction();

        // Selfie-sticker mode adds no header actions. Otherwise filters is always added, edit only
        // when mHasPhotoEdit is true, and done in every mode but SKETCH_IMAGE.
        if (mCameraMode != CameraMode.SELFIE_STICKER)
        {
            transaction.addAction(getCameraFiltersAction());
            if (mHasPhotoEdit)
            {
                transaction.addAction(getCameraEditIcon());
            }
            if (mCameraMode != CameraMode.SKETCH_IMAGE)
            {
                transaction.addAction(getCameraDoneIcon());
            }
            transaction.commit();
        }

        // The bar is built even when hidden, so its actions exist but cannot be reached.
        if (mHideActionBars)
        {
            mHeaderBar.setVisibility(View.GONE);
        }
    }

    /**
     * Remove active camera buttons. Used when setting the bar mode to preview
     */
    private void hideCameraButtons()
    {
        // Hide buttons
        getView().findViewById(R.id.camera_take_picture_button).setVisibility(View.INVISIBLE);
        // INVISIBLE keeps the buttons' layout space, so the bar does not reflow in preview mode.
        getView().findViewById(R.id.camera_rotate_button).setVisibility(View.INVISIBLE);
        getView().findViewById(R.id.camera_flash_button).setVisibility(View.INVISIBLE);

        // Change footer bar background transparent
        getView().findViewById(R.id.camera_footer_layout).setBackgroundResource(
                android.R.color.transparent);

        // The focus indicator would otherwise stay drawn over the captured image.
        mAutoFocusImageView.setVisibility(View.GONE);
    }

    /***
     * Initialize fragment footer actions bar.
     */
    private void setFooterBar()
    {
        // Only selfie-sticker mode has footer actions: retake on the left and edit in the main
        // slot.
        if (mCameraMode == CameraMode.SELFIE_STICKER)
        {
            mFooterBar.setDisplayOptions(40);
            mFooterBar.newActionsLeftTransaction().addAction(getCameraRetakeIcon()).commit();
            mFooterBar.newActionsTransaction().addAction(getCameraSelfieStickerEditIcon()).commit();
        }
    }

    /**
     * Return the bar content to camera display mode.
     */
    private void backToCamera()
    {
        // Update preview mode to false
        mPreviewMode = false;

        // Restart preview
        if (mCamera != null && mCamera.sCamera != null)
        {
            // Restarts the camera preview only if a camera object is present, then undoes what
            // setPreviewView and the capture click changed: header actions, footer, touch
            // listener, preview image and buttons.
            mCamera.sCamera.startPreview();
        }
        // Turns off the header's right-hand actions that setPreviewView enabled.
        mHeaderBar.setDisplayShowActionsRightEnabled(false);
        mFooterBar.setVisibility(View.GONE);

        // Restore touch listener
        mPreviewContainer.setOnTouchListener(mTouchToFocusListener);

        // Liberate GPU imageView retained images
        mPhotoFiltersToolBox.setVisibility(View.INVISIBLE);
        mPreviewContainer.setVisibility(View.VISIBLE);
        // The GPU view drops its image before the bitmap is recycled further down, so it no longer
        // draws pixels that have been freed.
        mImageViewPreviewCamera.deleteImage();
        mImageViewPreviewCamera.setVisibility(View.GONE);

        // Show camera buttons
        final RelativeLayout takePictureButton = (RelativeLayout) getView().findViewById(
                R.id.camera_take_picture_button);
        final RelativeLayout flashButton = (RelativeLayout) getView().findViewById(
                R.id.camera_flash_button);
        final RelativeLayout rotateButton = (RelativeLayout) getView().findViewById(
                R.id.camera_rotate_button);

        // Re-enables what the capture click disabled; visibility is then decided again from the
        // cached camera availability.
        takePictureButton.setVisibility(View.VISIBLE);
        takePictureButton.setEnabled(true);
        flashButton.setEnabled(true);
        rotateButton.setEnabled(true);

        if (mHasFrontCamera && mHasBackCamera)
        {
            rotateButton.setVisibility(View.VISIBLE);
        }
        else
        {
            rotateButton.setVisibility(View.GONE);
        }

        // The flash button is shown again only when hardware flash exists; otherwise it keeps the
        // INVISIBLE state set by hideCameraButtons.
        if (mCamera.hasCameraFlash(getActivity().getApplicationContext()))
        {
            flashButton.setVisibility(View.VISIBLE);
        }

        // Restore footer bar background
        getView().findViewById(R.id.camera_footer_layout).setBackgroundResource(
                BaseActivity.getAttributeId(R.attr.cameraBgCamera));

        // Liberate preview bitmap pixels
        if (mImagePreviewBitmap != null)
        {
            mImagePreviewBitmap.recycle();
            mImagePreviewBitmap = null;
        }

        // Update selfie stickers
        if (mCameraMode == CameraMode.SELFIE_STICKER)
        {
            // The face listener was removed at capture time, so it is registered again before face
            // recognition restarts.
            setSelfieStickers();
            mPreview.startFaceRecognition();
        }
    }

    /**
     * Creates a dialog error message.
     */
    private void createDialogErrorMessage()
    {
        // Shown when a capture yields no usable file path; its one Cancel button dismisses it and
        // returns to the camera, which re-enables the buttons the capture click disabled.
        DialogParams params = new DialogParams.Builder(
                DialogParams.CustomDialogType.DIALOG_BUTTONS, DialogParams.PriorityLevel.PRIORITY_LOW)
                .dialogId("Camera failed")
                .title(getActivity().getString(R.string.camera_title))
                .message(getActivity().getString(R.string.camera_save_photo_failed))
                .icon(BaseActivity.getAttributeId(R.attr.customDialogSharePhoto))
                .persistent(true)
                .addButton(WmcApplication.getContext().getString(R.string.dialog_cancel),
                        CustomDialogMenuButton.ButtonType.BUTTON_NEUTRAL, new ICustomDialogAction() {
                            @Override
                            public void onSelection(DialogFragment dialog)
                            {
                                DialogManager.dismissDialog(dialog);
                                backToCamera();
                            }
                        }).build();
        DialogManager.createDialog(params);
    }

    /**
     * Update the preview with the captured file.
     */
    private void updatePhotoPreview()
    {
        // The GPU view is raised above the camera preview; in selfie-sticker mode the silhouette
        // is raised over it with the success drawable and no tooltip.
        mPreviewContainer.bringChildToFront(mImageViewPreviewCamera);
        // Replace sketch silhouette
        if (mCameraMode == CameraMode.SELFIE_STICKER)
        {
            mPreviewContainer.bringChildToFront(mFaceSilhouetteLayout);
            mFaceSilhouetteLayout.setVisibility(View.VISIBLE);
            mFaceSilhouetteTooltip.setVisibility(View.GONE);
            mFaceSilhouette.setVisibility(View.VISIBLE);
            mFaceSilhouette.setBackgroundResource(BaseActivity.getAttributeId(R.attr.imageViewSelfieStickerSilhouetteSuccess));
        }

        /*
         * Load the saved file into the image view and apply the default filter
         */
        final String filePath = Utils.getFilePath(mCaptureUri);
        // The first decode happens on the calling thread; the posted block runs after layout, so
        // the container size is known if the fallback decode is needed.
        mImagePreviewBitmap = BitmapUtils.getBitmapFromAsset(getActivity(), filePath);
        mImageViewPreviewCamera.post(new Runnable() {
            @Override
            public void run()
            {
                // Render GPUImage filtered bitmap
                if (mImagePreviewBitmap != null)
                {
                    mImageViewPreviewCamera.setImage(mImagePreviewBitmap);
                    mImageViewPreviewCamera.setVisibility(View.VISIBLE);
                }
                else
                {
                    // Fallback when the first decode yields null: the file is decoded again into a
                    // square bounded by the container's shorter side with its EXIF rotation, so a
                    // 1080x1920 container gives bounds of 1080x1080.
                    int minSize = Math.min(mPreviewContainer.getWidth(),
                            mPreviewContainer.getHeight());
                    mImagePreviewBitmap = BitmapUtils.getScaledBitmapWithRotation(filePath, minSize, minSize,
                            BitmapUtils.getExifImageRotation(filePath));
                    mImageViewPreviewCamera.setScaleType(GPUImage.ScaleType.CENTER_INSIDE);
                    mImageViewPreviewCamera.setImage(mImagePreviewBitmap);
                    mImageViewPreviewCamera.setVisibility(View.VISIBLE);
                }

                // Apply default filter
                applyFilter(0);

                // Set camera preview invisible
                mPreviewContainer.setVisibility(View.GONE);

                // The container is GONE, so only the GPU view shows; layout and redraw are forced
                // so the change appears at once.
                mPreviewContainer.requestLayout();
                mPreviewContainer.invalidate();
            }
        });
    }

    /**
     * Set the list of photo preview filters.
     */
    private void createPhotoEffectsList()
    {
        // Called on every entry into preview mode; it sets the same adapter and a new click
        // listener each time.
        HorizontalListView hlv = ((HorizontalListView) mPhotoFiltersToolBox
                .findViewById(R.id.camera_toolbox_list));
        hlv.setAdapter(mPhotoFilterAdapter);
        hlv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id)
            {
                // A tap applies the filter at that position, which also becomes the selection the
                // save and sketch actions receive.
                applyFilter(position);
            }
        });
    }

    /**
     * Apply filter to image view.
     * @param position filter position.
     */
    private void applyFilter(int position)
    {
        // Creates the adapter lazily in case this runs before setUiComponents has made one.
        if (mPhotoFilterAdapter == null)
        {
            mPhotoFilterAdapter = new PhotoFilterAdapter(getActivity());
        }
        // The adapter marks the selected item, the effect is applied to the GPU view from the
        // adapter's item, and the position is stored in mBitmapPhotoEffect so the edit and done
        // actions know which filter was chosen.
        mPhotoFilterAdapter.setSelectedPosition(position);
        mBitmapPhotoEffect.applyPhotoEffect(mImageViewPreviewCamera,
                mPhotoFilterAdapter.getItem(position));
        mBitmapPhotoEffect.setFilterPosition(position);
    }

    /**
     * Change toolbox visibility,
     * @param toolbox the view of the tool box.
     */
    private void changeToolBoxVisibility(View toolbox)
    {
        // Only VISIBLE counts as shown, so after backToCamera sets the toolbox INVISIBLE the next
        // toggle shows it again.
        if (toolbox.getVisibility() == View.VISIBLE)
        {
            // Hiding and showing each play their own animation; the view is GONE when hidden, so
            // it takes no space.
            Animation anim = AnimationUtils.loadAnimation(getActivity(), 2130968606);
            toolbox.startAnimation(anim);
            toolbox.setVisibility(View.GONE);
        }
        else
        {
            Animation anim = AnimationUtils.loadAnimation(getActivity(), 2130968604);
            toolbox.startAnimation(anim);
            toolbox.setVisibility(View.VISIBLE);
        }
    }

    /*
     * -----------------------------------------------------------
     * Action bar actions
     * -----------------------------------------------------------
     */

    /**
     * Used by back action bar (<-).
     */
    private Action getBackAction()
    {
        // Same branching as the Back key: in preview mode return to the camera, otherwise finish
        // the activity.
        return new Action("Back").setAction(new Action.IAction() {
            @Override
            public void execute()
            {
                if (mPreviewMode)
                {
                    backToCamera();
                }
                else
                {
                    getActivity().finish();
                }
            }
        });

    }

    /**
     * Used by filters action bar.
     */
    private Action getCameraFiltersAction()
    {
        // Stored in an inherited field; toggles the filter toolbox.
        mCameraFiltersAction = new Action("Camera filters")
                .setIcon(BaseActivity.getAttributeId(R.attr.actionBarCameraFiltersIcon))
                .setTitle(R.string.camera_filters).setAction(new Action.IAction() {
                    @Override
                    public void execute()
                    {
                        changeToolBoxVisibility(mPhotoFiltersToolBox);
                    }
                });
        return mCameraFiltersAction;
    }

    /**
     * Used by action bar next.
     */
    private Action getCameraEditIcon()
    {
        // Only NONE mode shows the edit icon and title; every other mode uses the done icon and
        // title for this action.
        boolean edit = mCameraMode == CameraMode.NONE;
        mCameraEditAction = new Action("Edit").setIcon(
                BaseActivity.getAttributeId(edit ? R.attr.actionBarCameraEditIcon
                        : R.attr.actionBarCameraDoneBottomIcon)).setTitle(
                edit ? R.string.camera_edit : R.string.camera_done).setAction(new Action.IAction() {
            @Override
            public void execute()
            {
                // Starts the save task with the capture Uri, the effect holding the chosen filter
                // and the EDIT action.
                CameraPhotoFragmentSaveTask cameraPhotoFragmentSaveTask = new CameraPhotoFragmentSaveTask(
                		CameraPhotoFragment.this, mCaptureUri, mBitmapPhotoEffect, SketchValues.SketchPhotoAction.EDIT);
                cameraPhotoFragmentSaveTask.execute();
            }
        });
        return mCameraEditAction;
    }

    /**
     * Used by selfie sticker edit icon.
     */
    private Action getCameraSelfieStickerEditIcon()
    {
        // This action is created only in selfie-sticker mode, where mCameraMode is never NONE, so
        // it always shows the done icon and title.
        boolean edit = mCameraMode == CameraMode.NONE;
        mCameraEditAction = new Action("Edit").setIcon(
                BaseActivity.getAttributeId(edit ? R.attr.actionBarCameraEditIcon
                        : R.attr.actionBarCameraDoneBottomIcon)).setTitle(
                edit ? R.string.camera_edit : R.string.camera_done).setAction(new Action.IAction() {
            @Override
            public void execute()
            {
                // The sketch editor is started only while the fragment is still in a valid state;
                // otherwise a warning is logged and nothing happens.
                if (!Utils.isFragmentValid(CameraPhotoFragment.this))
                {
                    ReportManagerAPI.warn(TAG, "invalid fragment state");
                    return;
                }
                ReportManagerAPI.debug(TAG, "start sticker editor");
                // Passes the capture Uri and the effect with its chosen filter to the sketch
                // editor.
                IntentCreator.Multimedia.startSketch(CameraPhotoFragment.this, mCaptureUri,
                        mBitmapPhotoEffect);
            }
        });
        return mCameraEditAction;
    }

    /**
     * Used by done action bar.
     */
    private Action getCameraDoneIcon()
    {
        mCameraDoneAction = new Action("Done")
                .setIcon(BaseActivity.getAttributeId(R.attr.actionBarCameraDoneIcon))
                .setTitle(R.string.camera_done).setAction(new Action.IAction() {
                    @Override
                    public void execute()
                    {
                    	// Same save task as the edit action, but with the DONE action.
                    	CameraPhotoFragmentSaveTask cameraPhotoFragmentSaveTask = new CameraPhotoFragmentSaveTask(
                    			CameraPhotoFragment.this, mCaptureUri, mBitmapPhotoEffect, SketchValues.SketchPhotoAction.DONE);
                    	cameraPhotoFragmentSaveTask.execute();
                    }
                });
        return mCameraDoneAction;
    }

    /**
     * Used by footer's left action button.
     */
    private Action getCameraRetakeIcon()
    {
        // Stored in the inherited delete-action field; it is the footer's left action in
        // selfie-sticker mode.
        mCameraDeleteAction = new Action("Delete").setIcon(
                BaseActivity.getAttributeId(R.attr.actionBarCameraRetakeIcon)).setTitle(R.string.camera_retake)
                .setAction(new Action.IAction() {

                    @Override
                    public void execute()
                    {
                        // Remove the captured image
                        getActivity().getContentResolver().delete(mCaptureUri, null, null);
                        // The captured file is deleted through the content resolver before the
                        // screen returns to the camera.
                        backToCamera();
                    }
                });
        return mCameraDeleteAction;
    }

    /**
     * Required by PreviewCallback; frames are not processed here.
     */
    @Override
    public void onPreviewFrame(byte[] data, android.hardware.Camera camera)
    {
        // Not used
    }

    /**
     * On face detection update silhouette recognition image and text and take picture enabled state.
     * @param faces detected faces
     */
    private void updateFace(Face[] faces)
    {
        // Looks up the view through getView(), so it must only run while the view exists.
        final RelativeLayout takePictureButton = (RelativeLayout) getView().findViewById(
                R.id.camera_take_picture_button);

        // Check if does not have face recognition capabilities
        if (!mCamera.hasFaceRecognition())
        {
            // Face points from the silhouette position, in the driver's face space
            calculateDefaultFacePoints();

            // Update face silhouette
            mFaceSilhouette
                    .setBackgroundResource(BaseActivity.getAttributeId(R.attr.imageViewSelfieStickerSilhouetteSuccess));
            mFaceSilhouetteTooltip
                    .setBackgroundResource(BaseActivity.getAttributeId(R.attr.imageViewSelfieStickerSilhouetteTooltipSuccess));
            mFaceSilhouetteTooltip.setText(R.string.selfie_sticker_face_detected);

            // Set take picture button state
            if (!takePictureButton.isEnabled() || !takePictureButton.isClickable())
            {
                setTakePictureButtonEnable(true);
            }
        }
        else
        {
            // With face recognition available, only the first detected face is used; its rectangle
            // is copied into mFacePoints as reported.
            if (faces.length > 0)
            {
                mFacePoints.set(faces[0].rect);

                // Update face silhouette
                mFaceSilhouette
                        .setBackgroundResource(BaseActivity.getAttributeId(R.attr.imageViewSelfieStickerSilhouetteSuccess));
                mFaceSilhouetteTooltip
                        .setBackgroundResource(BaseActivity.getAttributeId(R.attr.imageViewSelfieStickerSilhouetteTooltipSuccess));
                mFaceSilhouetteTooltip.setText(R.string.selfie_sticker_face_detected);

                // Set take picture button state
                if (!takePictureButton.isEnabled() || !takePictureButton.isClickable())
                {
                    setTakePictureButtonEnable(true);
                }
            }
            else
            {
                // Update face silhouette
                mFaceSilhouette
                        .setBackgroundResource(BaseActivity.getAttributeId(R.attr.imageViewSelfieStickerSilhouetteUnsuccessful));
                mFaceSilhouetteTooltip
                        .setBackgroundResource(BaseActivity.getAttributeId(R.attr.imageViewSelfieStickerSilhouetteTooltipUnsuccessful));
                mFaceSilhouetteTooltip.setText(R.string.selfie_sticker_face_not_detected);

                // Set take picture button state
                if (takePictureButton.isEnabled() || takePictureButton.isClickable())
                {
                    // The button is changed only when its state differs, avoiding a redundant
                    // pressed-state toggle on every detection.
                    setTakePictureButtonEnable(false);
                }

                // Default face points from the silhouette position
                calculateDefaultFacePoints();
            }
        }
    }

    /**
     * Set camera picture button state enable.
     * @param enable whether a picture can be taken
     */
    private void setTakePictureButtonEnable(boolean enable)
    {
        // A disabled button is also made non-clickable and drawn pressed; enabling clears all
        // three.
        final RelativeLayout takePictureButton = (RelativeLayout) getView().findViewById(
                R.id.camera_take_picture_button);
        takePictureButton.setEnabled(enable);
        takePictureButton.setClickable(enable);
        takePictureButton.setPressed(!enable);
    }

    /**
     * Get face points.
     * @return face points.
     */
    public RectF getFacePoints()
    {
        // Returns the live instance, so callers see later updates from updateFace unless they copy
        // it.
        return mFacePoints;
    }

    /**
     * Calculate default face points based on face silhouette position. Used when no face is detected.
     */
    private void calculateDefaultFacePoints()
    {
        // Maps the silhouette's on-screen rectangle into the same coordinate space as detected
        // faces, so mFacePoints has one meaning in both cases.
        Rect faceRectangle = null;
        Rect silhouetteRectangle = new Rect();
        Rect previewRectangle = new Rect();
        // Global visible rectangles place the silhouette and the preview on the same screen
        // coordinates, so their difference is the silhouette's offset inside the preview.
        mFaceSilhouette.getGlobalVisibleRect(silhouetteRectangle);
        mPreview.getPreviewGlobalVisibleRect(previewRectangle);

        // Calculate silhouette view coordinates based on the custom preview fragment coordinates
        int facePointLeft = Math.abs(silhouetteRectangle.left - previewRectangle.left);
        // Width and height come from the view itself, not the visible rectangle, so a partly
        // clipped silhouette still gives its full size.
        int facePointTop = Math.abs(silhouetteRectangle.top - previewRectangle.top);
        int facePointRight = facePointLeft + mFaceSilhouette.getWidth();
        int facePointBottom = facePointTop + mFaceSilhouette.getHeight();
        faceRectangle = new Rect(facePointLeft, facePointTop, facePointRight, facePointBottom);

        Matrix matrix = new Matrix();
        // transform the coordinate from view's to driver's
        matrix.postTranslate(-(mPreview.getPreviewWidth() / 2f),
                -(mPreview.getPreviewHeight() / 2f));
        // Preview pixels are shifted to the centre and scaled so 0..width maps to -1000..1000. For
        // a 1000x2000 preview with the silhouette at 250,500 sized 500x1000, the result is
        // -500,-500,500,500.
        matrix.postScale(2000f / mPreview.getPreviewWidth(),
                2000f / mPreview.getPreviewHeight());

        // The mapped result is written into mFacePoints in place, so holders of the reference
        // returned by getFacePoints see it.
        mFacePoints.set(faceRectangle);
        matrix.mapRect(mFacePoints);
        matrix.reset();
    }

    /**************************************************************************
     * BEGIN - Commons mCamera API calls
     **************************************************************************/

    /**
     * Start take picture callback.
     */
    public void takePhoto(CameraPhoto.Listener pictureCallback)
    {
        // Public capture path that reports through a caller's listener; it works only after
        // onCameraReady has set the ready flag.
        ReportManagerAPI.debug(TAG, "start take picture, camera: " + mCamera
                + " is camera ready: " + mIsCameraReady);

        synchronized (mIsCameraReady)
        {
            if (mCamera != null && mIsCameraReady)
            {
                // Same rotation rule as the capture button. Media size is set here, but the camera
                // mode is not, unlike in the button's path.
                int rotation = Math.abs(getLastOrientation());
                if (mHasBackCamera && DeviceUtils.isTablet() && isDefaultOrientationLand())
                {
                    rotation += 90;
                }
                
                ReportManagerAPI.debug(TAG, "take picture, rotation: " + rotation + "callback: "
                        + pictureCallback + " mediaSize:" + mMediaSize);
                mCamera.setMediaSize(mMediaSize);
                mCamera.takePicture(rotation, pictureCallback);
            }
            else
            {
                ReportManagerAPI.warn(TAG, "invalid camera state, impossible to take photo");
                // When the camera is missing or not ready, the caller's listener gets null instead
                // of a Uri.
                if (pictureCallback != null)
                {
                    pictureCallback.onResult(null);
                }
            }
        }

    }

    /**
     * Release camera resource.
     */
    public void releaseCamera()
    {
        // Does nothing when the camera was never created.
        if (mCamera != null)
        {
            mCamera.releaseCamera();
        }
    }

    /**
     * Switch to back camera.
     */
    public void switchToBackCamera()
    {
        // Runs on the caller's thread; the preview frame is refreshed only when the preview
        // exists.
        if (mCamera != null)
        {
            mCamera.switchToBackCamera();
            if (mPreview != null)
            {
                mPreview.updatePreviewFrame();
            }
        }
    }

    /**
     * Switch to front camera.
     */
    public void switchToFrontCamera()
    {
        // Mirror of switchToBackCamera for the front camera.
        if (mCamera != null)
        {
            mCamera.switchToFrontCamera();
            if (mPreview != null)
            {
                mPreview.updatePreviewFrame();
            }
        }
    }

    /*--------------------------------------------------------------------------
     * END - Commons mCamera API calls
     *--------------------------------------------------------------------------*/

    /**
     * Controls whether the flash button is displayed or not.
     */
    private void verifyCameraFlash()
    {
        // Called from onCameraReady. The button is GONE without flash hardware; with hardware it
        // is enabled, wired to setFlashMode and made INVISIBLE when the camera reports no flash
        // mode.
        if (!mCamera.hasCameraFlash(getActivity().getApplicationContext()))
        {
            mFlashButton.setVisibility(View.GONE);
        }
        else
        {
            mFlashButton.setEnabled(true);
            mFlashButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v)
                {
                    setFlashMode();
                }
            });

            // Hide the flash button if no flash mode is available
            if (mCamera.getFlashMode() == null)
            {
                mFlashButton.setVisibility(View.INVISIBLE);
            }

        }
    }

    /**
     * Sets the ready flag that takePhoto checks, then sets up the flash button now that camera
     * capabilities can be read.
     */
    @Override
    public void onCameraReady()
    {
        ReportManagerAPI.debug(TAG, "on camera ready");

        synchronized (mIsCameraReady)
        {
            mIsCameraReady = true;
        }
        // check the flash lite capabilities
        verifyCameraFlash();
    }
}
