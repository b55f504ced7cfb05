/*
 * Receives background bitmaps to display and removes a temporary preview image when asked.
 */
package com.calmetra.wmc.chats.controllers;

import android.graphics.Bitmap;

public interface ChatBackgroundControllerCallback {

    void applyBackgroundImage(Bitmap bitmapImage);

    void removeCurrentTemporaryBackGroundImage();

}
