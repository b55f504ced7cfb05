package com.calmetra.wmc.chats;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Environment;
import android.provider.Telephony;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.calmetra.wmc.Host;
import com.dortatra.wcl.ChatMessage;
import com.dortatra.wcl.ChatMessageEntry;
import com.dortatra.wcl.Entry;
import com.dortatra.wcl.URI;
import com.dortatra.wcl.stub.Network;
import com.dortatra.wcl.stub.Engine;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTelephony;


import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import it.fastweb.tryllo.R;

/** The user's steps the chat tests share: touches on what the screen shows, typing, and what the engine holds. */
public final class ChatSteps {

    /**
     * The device's default SMS app once the user chose it: kept for the whole test class, as the
     * app's own settings are (they live in process-wide singletons), so a later start finds them agreeing.
     */
    private static String sDefaultSmsApp;

    private ChatSteps() {
    }

    /**
     * The app from the launcher to the home screen. The app asks the system to be the default SMS
     * app and the user accepts the system's prompt.
     */
    public static Activity start() {
        return start(true);
    }

    /** The app from the launcher to the home screen; the user accepts or declines the default SMS app prompt. */
    public static Activity start(boolean acceptSmsPrompt) {
        if (sDefaultSmsApp != null && acceptSmsPrompt) {
            ShadowTelephony.ShadowSms.setDefaultSmsPackage(sDefaultSmsApp);
        }
        Host.declinesSmsPrompt = !acceptSmsPrompt;
        Host.start();
        Host.declinesSmsPrompt = false;
        return settle();
    }

    /** Host.settle(), the user dismissing an app guide overlay shown over the screen; the default SMS app noted. */
    public static Activity settle() {
        Activity top = Host.settle();
        Dialog guide = ShadowDialog.getLatestDialog();
        if (guide != null && guide.isShowing() && guide.findViewById(R.id.app_guide_item_label) != null) {
            // an app guide overlay: the user reads it and touches the screen to dismiss it
            Host.touch(guide.getWindow().getDecorView(), 0);
            top = Host.settle();
        }
        String sms = Telephony.Sms.getDefaultSmsPackage(RuntimeEnvironment.getApplication());
        sDefaultSmsApp = sms != null ? sms : sDefaultSmsApp;
        return top;
    }

    /** A contact on the device whose number the network reports as an RCS user with chat and file transfer. */
    public static URI rcsContact(String name, String number) {
        Host.addContact(name, number);
        Network.peerCapabilities("tel:" + number, "RCSEENABLED", "RCSIM", "RCSIM-FT", "RCSIM-FT-HTTP");
        return new URI("tel:" + number);
    }

    /** A picture (a small solid PNG) the user keeps in the device's Pictures folder; its bytes. */
    public static byte[] pictureOnDevice(String name) {
        Bitmap picture = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        picture.eraseColor(0xff3366cc);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        picture.compress(Bitmap.CompressFormat.PNG, 100, png);
        return fileOnDevice("Pictures", name, png.toByteArray());
    }

    /** A file the user keeps in a folder of the device's storage; its bytes. */
    public static byte[] fileOnDevice(String folder, String name, byte[] content) {
        File dir = new File(Environment.getExternalStorageDirectory(), folder);
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, name))) {
            out.write(content);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return content;
    }

    /** The engine's last one-to-one message whose text is content. */
    public static ChatMessage message(String content) {
        ChatMessage found = null;
        for (ChatMessageEntry entry : history(ChatMessageEntry.class)) {
            if (content.equals(entry.getData().getContent())) {
                found = entry.getData();
            }
        }
        assertNotNull("no message \"" + content + "\"", found);
        return found;
    }

    /** Taps the view on screen (or in the dialog) that shows text, as a finger does. */
    public static Activity tap(String text) {
        return tap(shown(text));
    }

    /** Touches the view down and up at its centre. */
    public static Activity tap(View view) {
        Host.touch(reachable(view), 0);
        return settle();
    }

    /** The view, once an app guide overlay over it is dismissed (Host refuses a view a dialog covers). */
    private static View reachable(View view) {
        settle();
        return view;
    }

    /** Scrolls the screen's list up with a finger until a view showing text is on screen, then taps it. */
    public static Activity scrollToAndTap(String text) {
        for (int swipe = 0; swipe < 8 && Host.find(text) == null; swipe++) {
            View list = Host.find(Host.top().getWindow().getDecorView(), view -> view instanceof AbsListView && view.getHeight() > 0);
            assertNotNull("no list on screen to scroll", list);
            Host.swipe(list, 0, -list.getHeight() * 0.6f);
            settle();
        }
        return tap(text);
    }

    /** Taps the action bar's action actionId (an icon) on screen. */
    public static Activity tapAction(String actionId) {
        View action = Host.find(Host.top().getWindow().getDecorView(), view -> actionId.equals(view.getTag()));
        assertNotNull("no action " + actionId + " on screen", action);
        return tap(action);
    }

    /** Presses the device's menu key (the screen's overflow actions) and taps the action titled text. */
    public static Activity menu(String text) {
        Host.top().getWindow().getDecorView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        Host.top().getWindow().getDecorView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
        settle();
        return tap(text);
    }

    /** The number on the home screen's tab titled title. */
    public static String tabCount(String title) {
        return ((TextView) ((View) Host.find(title).getParent()).findViewById(R.id.tab_unread_count)).getText().toString();
    }

    /** The notifications the app has posted, oldest first. */
    public static List<Notification> notifications() {
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        return Shadows.shadowOf(manager).getAllNotifications();
    }

    /** The newest notification the app has posted. */
    public static Notification latestNotification() {
        List<Notification> all = notifications();
        assertTrue(!all.isEmpty());
        return all.get(all.size() - 1);
    }

    /** Presses the device's back key. */
    public static Activity back() {
        Host.top().getWindow().getDecorView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        Host.top().getWindow().getDecorView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        return settle();
    }

    /** Holds a finger on the view that shows text until it counts as a long press. */
    public static Activity longPress(String text) {
        Host.touch(reachable(shown(text)), ViewConfiguration.getLongPressTimeout() + 100);
        return settle();
    }

    /** Types text into the chat's input field and, once the screen shows the send button, taps it. */
    public static Activity send(String text) {
        ((EditText) Host.top().findViewById(R.id.chat_input_edittext)).setText(text);
        settle();
        Host.click(reachable(Host.top().findViewById(R.id.btn_chat_input_send)));
        return settle();
    }

    /**
     * Types only spaces: a touch on Send sends nothing; the field emptied, the quick share icons
     * show again and Send hides.
     */
    public static void sendBlank() {
        EditText input = (EditText) Host.top().findViewById(R.id.chat_input_edittext);
        int entries = Engine.get().history().size();
        input.setText("   ");
        settle();
        tap(Host.top().findViewById(R.id.btn_chat_input_send));
        assertEquals(entries, Engine.get().history().size());
        input.setText("");
        settle();
        assertTrue(Host.top().findViewById(R.id.chat_input_quickshare_actions_wrapper).isShown());
        assertFalse(Host.top().findViewById(R.id.btn_chat_input_send).isShown());
    }

    /** Opens the chat's emoticon keyboard, turns to its emoticons page (tab "2") and taps the first emoticon. */
    public static Activity pickEmoticon() {
        tap(Host.top().findViewById(R.id.chat_input_emoticon_button));
        tap("2");
        View emoticons = Host.find(Host.top().findViewById(R.id.emoticonsGridPager),
                view -> view instanceof GridView && ((GridView) view).getChildCount() > 0);
        assertNotNull("no emoticons on screen", emoticons);
        return tap(((ViewGroup) emoticons).getChildAt(0));
    }

    /** The view on screen (latest dialog first) that shows text; a button before a title reading the same. */
    public static View shown(String text) {
        View view = Host.find(text);
        assertNotNull("nothing on screen reads \"" + text + "\"", view);
        View button = Host.find(view.getRootView(), Host.reads(text).and(View::isClickable));
        return button != null ? button : view;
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
}
