// Stand-in for the device's surfaces: Robolectric's SurfaceView holder has no Surface, where on a
// device every SurfaceView's holder has one. Registered in robolectric.properties.
package com.calmetra.device;

import android.view.Surface;
import android.view.SurfaceView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSurfaceView;

/** Stand-in for a SurfaceView's holder on the device: Robolectric's holder, holding the view's Surface. */
@Implements(SurfaceView.class)
public class DeviceSurfaceView extends ShadowSurfaceView {

    private final Holder mHolder = new Holder();

    @Implementation
    @Override
    protected Holder getHolder() {
        return mHolder;
    }

    @Override
    public FakeSurfaceHolder getFakeSurfaceHolder() {
        return mHolder;
    }

    /** The holder with the view's surface. */
    public static class Holder extends FakeSurfaceHolder {
        private final Surface mSurface = new Surface();

        @Override
        public Surface getSurface() {
            return mSurface;
        }
    }
}
