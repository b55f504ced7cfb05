package com.calmetra.wmc;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import com.calmetra.wmc.provisioning.ProvisioningActivity;
import com.dortatra.wcl.stub.Network;

import it.fastweb.tryllo.R;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/**
 * The start: does the host's part and no more. Robolectric creates the Application from the
 * manifest; this starts the launcher activity, lets the main looper run, starts each activity the
 * app asks for (to the activity on top where the intent says single-top), types what the user
 * types where the app waits for it, and when the app settles prints the activity on screen with its visible texts and
 * saves a screenshot to target/start.png. Run with: mvn test -Pstart
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartExample {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The user's part at the system's permission prompt: every permission the app asks for is granted.
        shadowOf(app).grantPermissions(app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        ActivityController<? extends Activity> controller = null;
        for (int hops = 0; intent != null && hops < 12; hops++) {
            System.out.println("start: " + intent);
            if (controller != null && intent.getComponent().getClassName().equals(controller.get().getClass().getName())
                    && (intent.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0) {
                controller.newIntent(intent);
            } else {
                Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
                controller = Robolectric.buildActivity(cls, intent).setup();
            }
            intent = settle(controller.get());
            if (intent == null && userTurn(controller.get())) {
                intent = settle(controller.get());
            }
        }
        Activity onScreen = controller.get();
        System.out.println("on screen: " + onScreen.getClass().getName());
        View root = onScreen.getWindow().getDecorView().getRootView();
        printTexts(root);
        File png = new File("target/start.png");
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + png.getAbsolutePath());
    }

    /**
     * The user's part where the app waits for the user: on the provisioning screen, the phone
     * number, then the one-time code that the network sent by SMS. Returns whether it typed anything.
     */
    private static boolean userTurn(Activity activity) {
        if (!(activity instanceof ProvisioningActivity)) {
            return false;
        }
        String code = Network.receivedOtp();
        ((TextView) activity.findViewById(R.id.input_message)).setText(code == null ? "3331234567" : code);
        activity.findViewById(R.id.btn_send).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        if (code == null && ShadowDialog.getLatestDialog() != null) {
            ShadowDialog.getLatestDialog().findViewById(R.id.tv_positive_button).performClick();
        }
        System.out.println("user typed: " + (code == null ? "the phone number" : "the one-time code"));
        return true;
    }

    /** Runs the main looper (and its delayed work, up to a minute of app time) until the app starts another activity. */
    private static Intent settle(Activity activity) {
        for (int second = 0; second < 60; second++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (next == null) {
                next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            }
            if (next != null && next.getComponent() != null) {
                return next;
            }
            if (activity.isFinishing()) {
                return null;
            }
        }
        return null;
    }

    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  text: " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
