/*
 * Base for call and conference entities that remembers which camera is selected, starting with the
 * front camera until setCameraId changes it.
 */
package com.calmetra.wmc.calls.entities;

import com.dortatra.wcl.sdk.platform.video.VideoCaptureAPI;

public class WmcBaseCall {

    private VideoCaptureAPI.CameraFacing mCameraId;

    public WmcBaseCall() {
        mCameraId = VideoCaptureAPI.CameraFacing.FrontCamera;
    }

    public void setCameraId(VideoCaptureAPI.CameraFacing id) {
        mCameraId = id;
    }

    public VideoCaptureAPI.CameraFacing getCameraId() {
        return mCameraId;
    }

}
