/*
 * Callback interface with a single no-argument method, onCameraReady, that returns nothing.
 */
package com.calmetra.wmc.media.camera;

public interface IOnCameraReady {

    public void onCameraReady();

}
