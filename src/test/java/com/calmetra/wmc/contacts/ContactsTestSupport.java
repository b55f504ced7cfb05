package com.calmetra.wmc.contacts;

import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.TextView;

import com.calmetra.wmc.Host;

import it.fastweb.tryllo.R;

import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * The user's steps the contacts tests share, from the app's start: the device's contacts, the
 * home tabs and pages, the contacts settings, touches and scrolling, and what the screen shows.
 */
public final class ContactsTestSupport {

    public static final String ANNA = "+391234567";
    public static final String BRUNO = "+397654321";

    private ContactsTestSupport() {
    }

    /** Anna Verdi and Bruno Neri on the device; the app started from the launcher to its home screen. */
    public static Activity start() {
        Host.addContact("Anna Verdi", ANNA);
        Host.addContact("Bruno Neri", BRUNO);
        return Host.start();
    }

    /** Taps the view on screen (latest dialog first) that shows text. */
    public static Activity tap(String text) {
        return tap(shown(text));
    }

    /** Taps the action bar's action actionId (an icon) on screen. */
    public static Activity tapAction(String actionId) {
        View action = root().findViewWithTag(actionId);
        if (action == null) {
            action = Host.top().getWindow().getDecorView().findViewWithTag(actionId);
        }
        assertNotNull("no action " + actionId + " on screen", action);
        return tap(action);
    }

    /** A finger's tap at the view's centre ({@link Host#touch}), and settles. */
    public static Activity tap(View view) {
        Host.touch(view, 0);
        return Host.settle();
    }

    /** Waits, as the user looks on, until a view on screen reads text (the app's background work ends). */
    public static View waitFor(String text) {
        for (int turn = 0; turn < 20 && onScreen(text) == null; turn++) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            Host.settle();
        }
        return shown(text);
    }

    /** The view on screen (latest dialog first) that shows text. */
    public static View shown(String text) {
        View view = onScreen(text);
        assertNotNull("nothing on screen reads \"" + text + "\"", view);
        return view;
    }

    /** The view in sight that shows text (not one on a pager's page out of sight); or null. */
    private static View onScreen(String text) {
        return Host.find(root(), view -> Host.reads(text).test(view) && inSight(view));
    }

    /** Whether the view is shown with some of it on the screen. */
    private static boolean inSight(View view) {
        return view.isShown() && view.getGlobalVisibleRect(new Rect());
    }

    /** Taps a home tab: "Recent", "Contacts", "Calls" or "More". */
    public static Activity tab(String name) {
        return tap(Host.top().findViewById(R.id.tab_host).findViewWithTag(name));
    }

    /** Taps the title of the Contacts tab's page at index (All, RCS, Favourites). */
    public static Activity page(int index) {
        return tap(((ViewGroup) Host.top().findViewById(R.id.tabs)).getChildAt(index));
    }

    /** More > Contacts: the contacts settings. */
    public static Activity contactsSettings() {
        tab("More");
        return tap("Contacts");
    }

    /** Taps the contacts setting that reads title, scrolling the list to it first. */
    public static Activity setting(String title) {
        return tap(scrollTo(title));
    }

    /** Types text into the field with id on screen. */
    public static void type(int id, String text) {
        EditText field = (EditText) Host.top().findViewById(id);
        assertNotNull("no field on screen", field);
        field.setText(text);
        Host.settle();
    }

    /** Types text into the editor's field that the label reads for (a number, an email, the alias). */
    public static void typeInRow(String label, String text) {
        View row = shown(label);
        while (row.findViewById(R.id.value) == null) {
            row = (View) row.getParent();
        }
        ((EditText) row.findViewById(R.id.value)).setText(text);
        Host.settle();
    }

    /** The back key. */
    public static Activity back() {
        Host.top().onBackPressed();
        return Host.settle();
    }

    /** Drags the list on screen upwards, a screen at a time, until a view reads text. */
    public static View scrollTo(String text) {
        for (int drag = 0; drag < 10 && onScreen(text) == null; drag++) {
            View list = Host.find(Host.top().getWindow().getDecorView(),
                    view -> view instanceof AbsListView && inSight(view));
            assertNotNull("no list on screen", list);
            Host.swipe(list, 0, 4 - list.getHeight());
            Host.settle();
        }
        return shown(text);
    }

    /** The texts the screen shows (latest dialog, else the activity), in the order they are laid out. */
    public static List<String> shown() {
        List<String> texts = new ArrayList<>();
        collect(root(), texts);
        return texts;
    }

    /** The screen's root view: the latest dialog's, else the activity's. */
    private static View root() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView() : Host.top().getWindow().getDecorView();
    }

    private static void collect(View view, List<String> texts) {
        if (!inSight(view)) {
            return;
        }
        if (view instanceof TextView) {
            texts.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
