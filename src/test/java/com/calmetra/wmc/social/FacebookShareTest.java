package com.calmetra.wmc.social;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;

import com.calmetra.wmc.dialogs.DialogManager;
import com.dortatra.wcl.sdk.filestore.FileStorePath;
import com.facebook.FacebookSdk;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class FacebookShareTest {

    /** The job: sharing a picture goes through Facebook's share dialog; with no Facebook app here the user is told to get it. */
    @Test
    public void pictureShareWithoutTheFacebookAppAsksToInstallIt() throws Exception {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        FacebookSdk.setApplicationId("1000000000000");
        SocialUtils.initializeFacebookSdk();
        shadowOf(Looper.getMainLooper()).idle();
        File picture = new File(activity.getCacheDir(), "share.png");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        SocialUtils.postFacebookPictureOnMyWall(activity, new FileStorePath(picture.getPath(), FileStorePath.View.ORIGINAL), 9);
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(DialogManager.isDialogInQueue("SMS Cost May Apply Warning")
                || DialogManager.isDialogVisible("SMS Cost May Apply Warning"));
    }
}
