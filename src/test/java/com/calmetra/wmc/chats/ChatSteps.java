package com.calmetra.wmc.chats;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.provider.Telephony;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.EditText;

import com.calmetra.wmc.Host;
import com.dortatra.wcl.Entry;
import com.dortatra.wcl.stub.Engine;

import org.robolectric.shadows.ShadowTelephony;

import androidx.test.platform.app.InstrumentationRegistry;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import it.fastweb.tryllo.R;

/** The user's steps the chat tests share: touches on what the screen shows, typing, and what the engine holds. */
public final class ChatSteps {

    private ChatSteps() {
    }

    /**
     * The app from the launcher to the home screen. The app asks the system to be the default SMS
     * app and the user accepts the system's prompt, which reports the app as default from then on
     * (the host's part, played here until the shared Host does it).
     */
    public static Activity start() {
        Activity home = Host.start();
        for (Intent intent : Host.startedElsewhere()) {
            if (Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT.equals(intent.getAction())) {
                ShadowTelephony.ShadowSms.setDefaultSmsPackage(intent.getStringExtra(Telephony.Sms.Intents.EXTRA_PACKAGE_NAME));
                InstrumentationRegistry.getInstrumentation().callActivityOnPause(home);
                InstrumentationRegistry.getInstrumentation().callActivityOnResume(home);
            }
        }
        return Host.settle();
    }

    /** Taps the view on screen (or in the dialog) that shows text, as a finger does. */
    public static Activity tap(String text) {
        return tap(shown(text));
    }

    /** Touches the view down and up at its centre. */
    public static Activity tap(View view) {
        touch(view, 0);
        return Host.settle();
    }

    /** Taps the action bar's action actionId (an icon) on screen. */
    public static Activity tapAction(String actionId) {
        View action = visibleWithTag(Host.top().getWindow().getDecorView(), actionId);
        assertNotNull("no action " + actionId + " on screen", action);
        return tap(action);
    }

    /** Presses the device's menu key (the screen's overflow actions) and taps the action titled text. */
    public static Activity menu(String text) {
        Host.top().getWindow().getDecorView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        Host.top().getWindow().getDecorView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
        Host.settle();
        return tap(text);
    }

    /** Holds a finger on the view that shows text until it counts as a long press. */
    public static Activity longPress(String text) {
        touch(shown(text), ViewConfiguration.getLongPressTimeout() + 100);
        return Host.settle();
    }

    /** Types text into the chat's input field and taps send. */
    public static Activity send(String text) {
        ((EditText) Host.top().findViewById(R.id.chat_input_edittext)).setText(text);
        Host.top().findViewById(R.id.btn_chat_input_send).performClick();
        return Host.settle();
    }

    /** The view on screen (latest dialog first) that shows text. */
    public static View shown(String text) {
        View view = Host.find(text);
        assertNotNull("nothing on screen reads \"" + text + "\"", view);
        return view;
    }

    /** The engine's history entries of kind, oldest first. */
    public static <T extends Entry> List<T> history(Class<T> kind) {
        List<T> result = new ArrayList<>();
        for (Entry entry : Engine.get().history()) {
            if (kind.isInstance(entry)) {
                result.add(kind.cast(entry));
            }
        }
        return result;
    }

    private static View visibleWithTag(View view, Object tag) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (tag.equals(view.getTag())) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = visibleWithTag(((ViewGroup) view).getChildAt(i), tag);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static void touch(View view, long holdMillis) {
        View root = view.getRootView();
        int[] at = new int[2];
        view.getLocationInWindow(at);
        float x = at[0] + view.getWidth() / 2f;
        float y = at[1] + view.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        root.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        if (holdMillis > 0) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(holdMillis));
        }
        root.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
    }
}
