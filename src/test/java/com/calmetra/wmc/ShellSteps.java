package com.calmetra.wmc;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.view.View;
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
        return Host.click(scrollTo(text));
    }

    /**
     * The view reading text in the list on screen (latest dialog first), scrolling the list to it;
     * with no such row, the view reading text anywhere on screen.
     */
    public static View scrollTo(String text) {
        View root = ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                ? ShadowDialog.getLatestDialog().getWindow().getDecorView() : Host.top().getWindow().getDecorView();
        AdapterView<?> list = (AdapterView<?>) Host.find(root, view -> view instanceof AdapterView);
        View found = Host.find(list, text);
        for (int position = 0; found == null && list != null && position < list.getCount(); position++) {
            list.setSelection(position);
            Host.settle();
            found = Host.find(list, text);
        }
        found = found != null ? found : Host.find(text);
        if (found == null) {
            throw new AssertionError("nothing on screen reads \"" + text + "\"");
        }
        return found;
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
        ((EditText) Host.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), view -> view instanceof EditText)).setText(text);
    }

    /** Touches the screen (latest dialog first) with the finger where it reads text, and lifts it. Settles. */
    public static Activity touch(String text) {
        Host.touch(Host.find(text), 0);
        return Host.settle();
    }

    /** Swipes the view from right to left with the finger, as to turn a page. Settles. */
    public static void swipeLeft(View view) {
        Host.swipe(view, -view.getWidth() * 0.8f, 0);
        Host.settle();
    }

    /**
     * The host's part: the version of the app installed on the device (an upgrade installs a
     * higher one over it).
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

    /** A new user's first launch up to the screen after provisioning (the welcome wizard), Wi-Fi calling put off. */
    public static Activity launchAsNewUser() {
        launchAndGiveTheNumber();
        send(Network.receivedOtp());
        return Host.click("Not now");
    }
}
