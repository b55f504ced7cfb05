package com.calmetra.wmc.calls.ui;

import android.app.Dialog;
import android.content.Context;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import it.fastweb.tryllo.R;

/**
 * Full screen dialog whose window shows the black screen layout
 */
public class CallsDimScreenDialog extends Dialog {

    /**
     * Public constructor
     *
     * @param context the {@link Context}
     */
    public CallsDimScreenDialog(Context context) {
        /* Apply the dialog theme in full screen mode */
        super(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);

        /* We need to set now the parameters for the dialog window */
        setParams();
    }

    /**
     * Method used to set the params and properties for the dialog window
     */
    private void setParams() {
        final Window dialogWindow = getWindow();
        // All setup is skipped without a window. requestFeature must run before setContentView
        // adds content.
        if (dialogWindow != null) {
            // No window title
            dialogWindow.requestFeature(Window.FEATURE_NO_TITLE);

            // Application window type
            dialogWindow.setType(WindowManager.LayoutParams.TYPE_APPLICATION);

            dialogWindow.addFlags(WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH);
            // Touches outside the window pass to windows behind it. FLAG_WATCH_OUTSIDE_TOUCH
            // additionally reports them as outside events.
            dialogWindow.addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
            // Turn the screen on
            dialogWindow.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
            // Show over the lock screen
            dialogWindow.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
            dialogWindow.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);

            // Start by setting the background to transparent
            dialogWindow.setBackgroundDrawableResource(android.R.color.transparent);

            // Set the black background layout
            setContentView(R.layout.call_black_screen);

            // Fill the screen width
            WindowManager.LayoutParams layoutParams = dialogWindow.getAttributes();
            // Only the width is forced to full screen; the height keeps the theme's value.
            layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
            layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
            dialogWindow.setAttributes(layoutParams);
        }
    }
}
