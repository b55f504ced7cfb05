/*
 * Hosts a camera screen in one container, adding a video fragment or a photo fragment depending on
 * the camera-mode string in the launching intent. After recreation it reattaches to whichever
 * fragment the fragment manager restored. While resumed it listens for call events, and it
 * finishes itself when the call identified by the intent's call URI disconnects or terminates.
 * Pausing stops any video recording, and key-up events go to the hosted fragment first.
 */
package com.calmetra.wmc.media.camera;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;

import com.dortatra.wcl.Call;
import com.dortatra.wcl.URI;
import com.dortatra.wcl.URIUtils;
import com.calmetra.wmc.BaseActivity;
import com.calmetra.wmc.BaseFragment;
import com.calmetra.wmc.calls.CallsCSManager;
import com.calmetra.wmc.calls.CallsManager;
import com.calmetra.wmc.calls.cb.ICallStateOngoing;
import com.calmetra.wmc.calls.entities.WmcCall;

import it.fastweb.tryllo.R;

/**
 * Activity responsible for display a camera fragment.
 */
public class CameraRecorderActivity extends BaseActivity implements CallsCSManager.ICallCSStateChanged, ICallStateOngoing {
    private CameraVideoFragment mCameraRecorderFragment;
    private CameraPhotoFragment mCameraPhotoFragment;

    private URI mCurrentCallUri = null;

    public CameraRecorderActivity() {
        // Sets the TAG field inherited from BaseActivity.
        TAG = "CameraRecorderActivity";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // Window features must be requested before any content is set, so this comes before
        // setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.camera_layout);
        // After a recreation the fragment manager restores the fragment, and the fragment fields
        // are taken from it.
        if (savedInstanceState == null) {

            // The intent must carry extras with the mode string. Any value other than the video
            // constant, compared ignoring case, selects the photo fragment.
            if (getIntent().getExtras().getString("it.fastweb.tryllo.intent.extra.CAMERA_MODE").equalsIgnoreCase("it.fastweb.tryllo.intent.extra.CAMERA_VIDEO")) {
                mCameraRecorderFragment = new CameraVideoFragment();
                mCameraRecorderFragment.setArguments(getIntent().getExtras());
                getSupportFragmentManager().beginTransaction()
                        .add(R.id.container, mCameraRecorderFragment).commit();
            } else {
                mCameraPhotoFragment = new CameraPhotoFragment();
                mCameraPhotoFragment.setArguments(getIntent().getExtras());
                getSupportFragmentManager().beginTransaction()
                        .add(R.id.container, mCameraPhotoFragment).commit();
            }

        } else {
            // After recreation only the field matching the restored fragment is set, and the other
            // stays null.
            final Object restored = getSupportFragmentManager().findFragmentById(R.id.container);
            if (restored instanceof CameraVideoFragment) {
                mCameraRecorderFragment = (CameraVideoFragment) restored;
            } else if (restored instanceof CameraPhotoFragment) {
                mCameraPhotoFragment = (CameraPhotoFragment) restored;
            }
        }
        // When no call URI is supplied, both call handlers return without acting.
        mCurrentCallUri = (URI) getIntent().getSerializableExtra("it.fastweb.tryllo.intent.extra.EXTRA_CALL_URI");
    }

    @Override
    protected void onResume() {
        super.onResume();

        enableFullScreenIfNecessary();
        // Subscriptions made here are undone in onPause, so call events only arrive while the
        // activity is in the foreground.
        CallsManager.getInstance().subscribeCallStateOngoingEvent(this);
        CallsCSManager.getInstance().subscribeCallCSStateChangedEvent(this);
    }

    @Override
    protected void onPause() {
        super.onPause();

        CallsManager.getInstance().unsubscribeCallStateOngoingEvent(this);
        CallsCSManager.getInstance().unsubscribeCallCSStateChangedEvent(this);

        if (mCameraRecorderFragment != null) {
            // Recording is stopped on every pause of a video screen.
            mCameraRecorderFragment.stopRecording();
        }
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {

        final BaseFragment fragment = getFragment();
        // The fragment gets the key first, and only unhandled keys reach the default handling.
        final boolean processed = fragment != null && fragment.handleKeyUp(keyCode);
        return processed ? true : super.onKeyUp(keyCode, event);
    }

    private BaseFragment getFragment() {
        return (BaseFragment) getSupportFragmentManager().findFragmentById(R.id.container);
    }

    public void enableFullScreenIfNecessary() {
        // Each branch adds one flag and clears the other, so this method never leaves both
        // fullscreen flags set. An ongoing CS call keeps the window out of fullscreen.
        if (!CallsCSManager.getInstance().isOnCsCall()) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        } else {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }

    public void forceCameraRelease() {
        // Only the photo fragment is released here; a video fragment is left untouched.
        if (mCameraPhotoFragment != null) {
            mCameraPhotoFragment.releaseCamera();
        }
    }

    public void finishActivity() {
        // Both branches finish the activity, and recording is stopped first only when the activity
        // is not already finishing and a video fragment exists.
        if (!isFinishing() && mCameraRecorderFragment != null) {
            mCameraRecorderFragment.stopRecording();
            this.finish();
        } else {
            this.finish();
        }
    }

    @Override
    public void onCallEstablished(Call.State status) {
    }

    @Override
    public void onCallTerminated(Call currentCall) {
        if (mCurrentCallUri != null) {
            // Takes the peer from the manager's current call rather than from the call passed in.
            URI uri = CallsManager.getInstance().getCurrentCall().getPeer();
            if (URIUtils.compare(uri, mCurrentCallUri)) finishActivity();
        }
    }

    @Override
    public void onCallStateUpdate(WmcCall wmcCall) {

        if (mCurrentCallUri != null) {
            // Finishes on disconnection when there is no CS call, or when the CS call's peer
            // matches the stored URI.
            if (CallsCSManager.getInstance().getCurrentCSCall() == null
                    || URIUtils.compare(CallsCSManager.getInstance().getCurrentCSCall().getPeer(), mCurrentCallUri)) {

                if (wmcCall.getState() == Call.State.STATE_DISCONNECTED) finishActivity();
            }
        }
    }
}
