// Stand-in for the device's GL surfaces (video calls and video shares draw into one): like every
// SurfaceView's on the device, its holder has a surface (DeviceSurfaceView); Robolectric's own
// GLSurfaceView shadow extends its plain SurfaceView shadow, which DeviceSurfaceView replaces.
// Registered in robolectric.properties.
package com.calmetra.device;

import android.opengl.GLSurfaceView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** A GLSurfaceView on the device: a DeviceSurfaceView; pausing and resuming its GL thread do nothing here. */
@Implements(GLSurfaceView.class)
public class DeviceGLSurfaceView extends DeviceSurfaceView {

    @Implementation
    protected void onPause() {
    }

    @Implementation
    protected void onResume() {
    }
}
