package com.calmetra.wmc;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import com.dortatra.wcl.stub.Network;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import it.fastweb.tryllo.R;


/**
 * The user's steps the start-and-shell tests share, on the real views of the screen on top (see
 * {@link Host}): scrolling a list to a row and tapping it, opening a settings group,
 * swiping a pager, and the first launch up to the one-time code.
 */
public final class ShellSteps {

    private ShellSteps() {
    }

    /**
     * Clicks the view reading text in the screen's list (scrolled to it; a row as a touch on it
     * does), or else anywhere on screen ({@link Host#click}). Settles.
     */
    public static Activity tap(String text) {
        View view = scrollTo(text);
        while (!view.isClickable() && view.getParent() instanceof View && !(view.getParent() instanceof AdapterView)) {
            view = (View) view.getParent();
        }
        if (!view.isClickable() && view.getParent() instanceof AdapterView) {
            AdapterView<?> list = (AdapterView<?>) view.getParent();
            int position = list.getPositionForView(view);
            list.performItemClick(view, position, list.getItemIdAtPosition(position));
        } else {
            view.performClick();
        }
        return Host.settle();
    }

    /**
     * The view reading text in the list on screen (latest dialog first), scrolling the list to it;
     * with no such row, the view reading text anywhere on screen.
     */
    public static View scrollTo(String text) {
        View root = ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                ? ShadowDialog.getLatestDialog().getWindow().getDecorView() : Host.top().getWindow().getDecorView();
        AdapterView<?> list = list(root);
        View found = list == null ? null : reading(list, text);
        for (int position = 0; found == null && list != null && position < list.getCount(); position++) {
            list.setSelection(position);
            Host.settle();
            found = reading(list, text);
        }
        found = found != null ? found : Host.find(text);
        if (found == null) {
            throw new AssertionError("nothing on screen reads \"" + text + "\"");
        }
        return found;
    }

    private static View reading(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = reading(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static AdapterView<?> list(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view instanceof AdapterView) {
            return (AdapterView<?>) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            AdapterView<?> found = list(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** From home: the More tab, then each settings row titled so, in turn. */
    public static Activity openSettings(String... titles) {
        Host.click("More");
        for (String title : titles) {
            tap(title);
        }
        return Host.top();
    }

    /** The check box of the settings row titled title, scrolled into view. */
    public static TextView checkBox(String title) {
        View row = scrollTo(title);
        while (row.findViewById(R.id.cb_settings_row_mark) == null) {
            row = (View) row.getParent();
        }
        return (TextView) row.findViewById(R.id.cb_settings_row_mark);
    }

    /** Types text in the field of the dialog on screen. */
    public static void typeInDialog(String text) {
        editText(ShadowDialog.getLatestDialog().getWindow().getDecorView()).setText(text);
    }

    private static EditText editText(View view) {
        if (view instanceof EditText) {
            return (EditText) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            EditText found = editText(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Touches the screen (latest dialog first) with the finger where it reads text, and lifts it. Settles. */
    public static Activity touch(String text) {
        Host.touch(Host.find(text), 0);
        return Host.settle();
    }

    /** Swipes the view from right to left with the finger, as to turn a page. Settles. */
    public static void swipeLeft(View view) {
        long down = SystemClock.uptimeMillis();
        float y = view.getHeight() / 2f;
        float[] xs = {view.getWidth() * 0.9f, view.getWidth() * 0.7f, view.getWidth() * 0.4f, view.getWidth() * 0.1f};
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, xs[0], y, 0));
        for (int i = 1; i < xs.length; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(down, down + 20 * i, MotionEvent.ACTION_MOVE, xs[i], y, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(down, down + 100, MotionEvent.ACTION_UP, xs[xs.length - 1], y, 0));
        Host.settle();
    }

    /**
     * The host's part: the version of the app installed on the device (an upgrade installs a
     * higher one over it). (To move into {@link Host}.)
     */
    public static void installedVersion(int versionCode) {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionCode = versionCode;
    }

    /** The user leaves the app with the back key from the screen on top and opens it again from the launcher. */
    public static Activity relaunch() {
        Host.top().onBackPressed();
        Host.settle();
        Application app = RuntimeEnvironment.getApplication();
        return Host.launch(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
    }

    /**
     * A new user's first launch from the launcher: the phone number typed and confirmed. Returns
     * the screen asking for the one-time code the network sent.
     */
    public static Activity launchAndGiveTheNumber() {
        Host.prepare();
        Application app = RuntimeEnvironment.getApplication();
        Host.launch(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        send("3331234567");
        return Host.click("Yes");
    }

    /** Types text in the provisioning screen's field and sends it. Settles. */
    public static Activity send(String text) {
        ((TextView) Host.top().findViewById(R.id.input_message)).setText(text);
        return Host.click("Continue");
    }

    /** A new user's first launch up to the screen after provisioning (the welcome wizard). */
    public static Activity launchAsNewUser() {
        launchAndGiveTheNumber();
        return send(Network.receivedOtp());
    }
}
