package com.calmetra.wmc.calls;

import android.opengl.GLSurfaceView;

import com.calmetra.device.DeviceSurfaceView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The device's GL surfaces (video calls and video shares draw into one): like every SurfaceView
 * on the device its holder has a surface (DeviceSurfaceView); Robolectric's own GLSurfaceView
 * shadow extends its plain SurfaceView shadow, which the host's replaces. Given to the test
 * classes that draw video. TODO the host registers it with DeviceSurfaceView.
 */
@Implements(GLSurfaceView.class)
public class DeviceGLSurfaceView extends DeviceSurfaceView {

    @Implementation
    protected void onPause() {
    }

    @Implementation
    protected void onResume() {
    }
}
