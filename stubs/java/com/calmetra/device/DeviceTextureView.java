// Stand-in for the device's hardware-accelerated drawing of a TextureView: Robolectric draws no
// frames, and a TextureView never gets its SurfaceTexture. Registered in robolectric.properties.
package com.calmetra.device;

import android.graphics.SurfaceTexture;
import android.view.TextureView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowTextureView;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import static org.robolectric.util.reflector.Reflector.reflector;

/**
 * Stand-in for a TextureView on the device: once laid out at a size, its first frame gives it its
 * SurfaceTexture and its listener is told the texture is available, as the hardware renderer does.
 */
@Implements(TextureView.class)
public class DeviceTextureView extends ShadowTextureView {

    @RealObject
    private TextureView mView;

    @Implementation
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        reflector(TextureViewReflector.class, mView).onSizeChanged(width, height, oldWidth, oldHeight);
        if (width > 0 && height > 0) {
            mView.post(new Runnable() {
                @Override
                public void run() {
                    firstFrame();
                }
            });
        }
    }

    private void firstFrame() {
        if (mView.getSurfaceTexture() != null || !mView.isAttachedToWindow()) {
            return;
        }
        SurfaceTexture texture = new SurfaceTexture(false);
        ReflectionHelpers.setField(mView, "mSurface", texture);
        TextureView.SurfaceTextureListener listener = mView.getSurfaceTextureListener();
        if (listener != null) {
            listener.onSurfaceTextureAvailable(texture, mView.getWidth(), mView.getHeight());
        }
    }

    @ForType(TextureView.class)
    interface TextureViewReflector {
        @Direct
        void onSizeChanged(int width, int height, int oldWidth, int oldHeight);
    }
}
