package com.calmetra.wmc.calls;

import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.TextView;

import com.calmetra.wmc.Host;
import com.dortatra.wcl.Call;
import com.dortatra.wcl.CallEngine;
import com.dortatra.wcl.URI;
import com.dortatra.wcl.stub.Network;

import org.robolectric.RuntimeEnvironment;


/**
 * The steps the call tests share: the app started from the launcher on a device holding
 * two contacts whose owners use RCS clients (the network's peers), the user's touches on the call
 * screens, and what the engine holds.
 */
public final class CallsTestSupport {

    public static final String ANNA = "+391234567";
    public static final String BRUNO = "+397654321";

    private CallsTestSupport() {
    }

    /** Anna Verdi and Bruno Neri in the device's contacts, both with IP calls, video, shares and call composer; the app at home. */
    public static Activity start() {
        Host.addContact("Anna Verdi", ANNA);
        Host.addContact("Bruno Neri", BRUNO);
        for (String peer : new String[]{ANNA, BRUNO}) {
            Network.peerCapabilities(peer, "RCSEENABLED", "RCSIM", "IPCALL", "VIDEO", "GSMAIMAGESHARE", "GSMAVIDEOSHARE",
                    "CALLCOMPOSER");
        }
        return Host.start();
    }

    /** peer calls this device (voice) and the user answers on the incoming call screen: the ongoing call screen. */
    public static Activity answerCallFrom(String peer) {
        Network.incomingCall(peer, false);
        Host.settle();
        return click(it.fastweb.tryllo.R.id.b_ingoing_call_answer);
    }

    /** Clicks the view id shown by the activity on screen, and settles. */
    public static Activity click(int id) {
        View view = Host.top().findViewById(id);
        assertNotNull("not on screen: " + name(id), view);
        if (!view.isShown()) {
            throw new AssertionError("not shown: " + name(id));
        }
        return Host.click(view);
    }

    /** Touches the middle of the view id (down and up), as a finger does, and settles. */
    public static Activity tap(int id) {
        return touch(Host.top().findViewById(id), 50);
    }

    /** Taps the action bar's action actionId (an icon) on screen, and settles. */
    public static Activity tapAction(String actionId) {
        View action = Host.top().getWindow().getDecorView().findViewWithTag(actionId);
        assertNotNull("no action " + actionId + " on screen", action);
        return touch(action, 50);
    }

    /** Holds a finger on the row of the list id that shows text until it counts as a long press, and settles. */
    public static Activity longPress(int listId, String text) {
        View shown = shownView(Host.top().findViewById(listId), text);
        assertNotNull("nothing on screen reads \"" + text + "\"", shown);
        return touch(shown, ViewConfiguration.getTapTimeout() + ViewConfiguration.getLongPressTimeout() + 200);
    }

    /** Drags a finger up the list id by its own height, so the rows below come into view, and settles. */
    public static Activity scrollDown(int id) {
        View list = Host.top().findViewById(id);
        Host.swipe(list, 0, 4 - list.getHeight());
        return Host.settle();
    }

    private static Activity touch(View view, long holdMillis) {
        Host.touch(view, holdMillis);
        return Host.settle();
    }


    /** The view under view, shown and with a size, that shows text; or null. */
    private static View shownView(View view, String text) {
        return view.isShown() ? Host.find(view, Host.reads(text).and(each -> each.getWidth() > 0 && each.getHeight() > 0)) : null;
    }

    /** Whether the list id on screen shows a row with text. */
    public static boolean listShows(int id, String text) {
        View list = Host.top().findViewById(id);
        assertNotNull("not on screen: " + name(id), list);
        return list.isShown() && shownView(list, text) != null;
    }

    /** Whether the page the pager id shows (the one scrolled into view) shows text. */
    public static boolean pageShows(int pagerId, String text) {
        ViewGroup pager = (ViewGroup) Host.top().findViewById(pagerId);
        for (int i = 0; i < pager.getChildCount(); i++) {
            if (pager.getChildAt(i).getLeft() == pager.getScrollX()) {
                return shownView(pager.getChildAt(i), text) != null;
            }
        }
        return false;
    }

    /** The text the view id on screen shows. */
    public static String text(int id) {
        TextView view = (TextView) Host.top().findViewById(id);
        assertNotNull("not on screen: " + name(id), view);
        return view.getText().toString();
    }

    /** Whether the view id is on screen (and shown). */
    public static boolean shown(int id) {
        View view = Host.top().findViewById(id);
        return view != null && view.isShown();
    }

    /** The call the engine holds with peer, or null. */
    public static Call engineCall(String peer) {
        return CallEngine.get().findCall(new URI(peer));
    }

    private static String name(int id) {
        return RuntimeEnvironment.getApplication().getResources().getResourceEntryName(id);
    }
}
