/*
 * Overlay service that builds a new CallCSOverlayView for any requested ID and returns the
 * notification builder unchanged; CSOverlayState lists show, hide and destroy.
 */
package com.calmetra.wmc.calls.ui;

import android.support.v4.app.NotificationCompat;

import com.calmetra.wmc.overlayengine.OverlayService;
import com.calmetra.wmc.overlayengine.OverlayView;

public class CallCSOverlayService extends OverlayService {

    public enum CSOverlayState {
        SHOW,
        HIDE,
        DESTROY
    }

    @Override
    public NotificationCompat.Builder buildNotification(NotificationCompat.Builder builder) {
        return builder;
    }

    @Override
    public OverlayView build(int id) {
        return new CallCSOverlayView(getApplicationContext());
    }
}
