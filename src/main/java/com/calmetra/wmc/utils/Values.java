package com.calmetra.wmc.utils;

import android.net.Uri;
import android.os.Environment;

import java.io.File;

/**
 * Constant values shared by several parts of the application.
 */
public final class Values {

    /** Name of the app's sync account. */
    public static final String ACCOUNT_NAME = "Tryllo";

    /** Password of the app's sync account (the account holds no secret). */
    public static final String ACCOUNT_PASS = "";

    /** Where the camera writes the picture it is asked to take. */
    public static Uri outputFileUri = Uri.fromFile(new File(
            Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "camera_picture.jpg"));

    private Values() {
    }
}
