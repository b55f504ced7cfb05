package com.calmetra.wmc.media;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import com.calmetra.wmc.Host;
import com.calmetra.wmc.chats.ChatSteps;
import com.calmetra.wmc.store.StoreManager;
import com.dortatra.wcl.Entry;
import com.dortatra.wcl.FileTransferEntry;
import com.dortatra.wcl.FileTransferInfo;
import com.dortatra.wcl.stub.Engine;
import com.dortatra.wcl.stub.Network;

import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/** The steps the media tests share: the user's way from the app's start to the media screens. */
public final class MediaSteps {

    /** Anna's number. */
    public static final String ANNA = "+393331112222";

    private MediaSteps() {
    }

    /** The app started from the launcher up to the home screen. */
    public static Activity start() throws Exception {
        return Host.start();
    }

    /**
     * From the app's start, Anna's chat: she is a device contact whose phone has chat and file
     * transfer; Contacts, her row, Chat.
     */
    public static Activity openChat() throws Exception {
        Host.addContact("Anna Rossi", ANNA);
        start();
        Network.peerCapabilities(ANNA, "RCSEENABLED", "RCSIM", "RCSIM-FT", "RCSIM-FT-HTTP");
        Host.settle();
        tap("Contacts");
        tap("Rossi");
        return tap("Chat");
    }

    /** A picture on the phone's storage at path (under its root): a PNG of one colour, 40 x 30. */
    public static File pictureOnThePhone(String path, int color) throws IOException {
        File picture = new File(Environment.getExternalStorageDirectory(), path);
        picture.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(picture)) {
            out.write(png(color));
        }
        return picture;
    }

    /** A picture of one colour, 40 x 30, as a PNG file holds it. */
    public static byte[] png(int color) {
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    /** In a chat: the Share action, then the share menu's item. */
    public static Activity share(String item) {
        ChatSteps.tapAction("Share");
        return tap(item);
    }

    /**
     * In a chat: Share, Sticker, Get more stickers; the package installed by its store row's Free
     * button (the details page's Install: StoreUpdateTest); back to the sticker packages.
     */
    public static Activity installFromChat(String name) throws Exception {
        share("Sticker");
        tap("Get more stickers");
        waitFor(() -> rowsOf(Host.top()) == 3);
        tap(name, "Free");
        waitFor(() -> Host.find("Uninstall") != null);
        return back();
    }

    /** Types text into the text field on screen (the latest one shown). */
    public static Activity type(String text) {
        List<View> fields = new ArrayList<>();
        views(Host.top().getWindow().getDecorView(), EditText.class, fields);
        ((EditText) fields.get(fields.size() - 1)).setText(text);
        return Host.settle();
    }

    /** A finger taps the row at position of the list in front (the dialog's first), scrolled to it. */
    public static Activity tapRow(int position) {
        AbsListView list = lists().get(0);
        list.setSelection(position);
        Host.settle();
        return ChatSteps.tap(list.getChildAt(position - list.getFirstVisiblePosition()));
    }

    /** A finger taps the item at position of the grid or list viewId on screen. */
    public static Activity tapItem(int viewId, int position) {
        AdapterView<?> list = (AdapterView<?>) Host.top().findViewById(viewId);
        return ChatSteps.tap(list.getChildAt(position - list.getFirstVisiblePosition()));
    }

    /** The files the app has sent (the engine's outgoing transfers), oldest first. */
    public static List<FileTransferInfo> sentFiles() {
        List<FileTransferInfo> sent = new ArrayList<>();
        for (Entry entry : Engine.get().history()) {
            if (entry instanceof FileTransferEntry && !entry.isIncoming()) {
                sent.add(((FileTransferEntry) entry).getData());
            }
        }
        return sent;
    }

    /** From the app's start: More, the Others group (titled More), In-app store; waits for the catalogue. */
    public static Activity openStore() throws Exception {
        start();
        tap("More");
        tap("More");
        tap("Store");
        waitFor(() -> !StoreManager.getInstance().isLoading() && rowsOf(Host.top()) > 0);
        return Host.top();
    }

    /**
     * Taps what shows text as a user does: a list's row (the list scrolled to it, the dialog's
     * lists first), else the view on screen. Returns the activity on screen once settled.
     */
    public static Activity tap(String text) {
        return tap(text, text);
    }

    /** Taps what shows text in the list's row that shows inRow (e.g. the row's button), as tap(text). */
    public static Activity tap(String inRow, String text) {
        for (AbsListView list : lists()) {
            for (int i = 0; i < list.getCount(); i++) {
                View item = list.getAdapter().getView(i, null, list);
                if (Host.find(item, inRow) == null || Host.find(item, text) == null) {
                    continue;
                }
                list.setSelection(i);
                Host.settle();
                return Host.click(Host.find(list.getChildAt(i - list.getFirstVisiblePosition()), text));
            }
        }
        if (Host.find(text) == null) {
            throw new AssertionError("nothing on screen reads \"" + text + "\": " + Host.top().getClass().getSimpleName()
                    + texts(Host.top().getWindow().getDecorView(), new StringBuilder()));
        }
        return Host.click(text);
    }

    private static StringBuilder texts(View view, StringBuilder out) {
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
            out.append(" | ").append(((TextView) view).getText());
        } else if (view instanceof ViewGroup && view.getVisibility() == View.VISIBLE) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), out);
            }
        }
        return out;
    }

    /** The user presses Back. */
    public static Activity back() {
        Host.top().onBackPressed();
        return Host.settle();
    }

    /** Waits (the app's background work running) until condition holds. */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 100 && !condition.call(); i++) {
            Thread.sleep(50);
            Host.settle();
        }
        assertTrue("timed out", condition.call());
    }

    /** How many rows the first list on the activity's screen shows. */
    public static int rowsOf(Activity activity) {
        List<AbsListView> found = new ArrayList<>();
        lists(activity.getWindow().getDecorView(), found);
        return found.isEmpty() ? 0 : found.get(0).getCount();
    }

    private static List<AbsListView> lists() {
        List<AbsListView> found = new ArrayList<>();
        if (ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()) {
            lists(ShadowDialog.getLatestDialog().getWindow().getDecorView(), found);
        }
        lists(Host.top().getWindow().getDecorView(), found);
        return found;
    }

    private static void views(View view, Class<?> kind, List<View> found) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (kind.isInstance(view)) {
            found.add(view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                views(((ViewGroup) view).getChildAt(i), kind, found);
            }
        }
    }

    private static void lists(View view, List<AbsListView> found) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof AbsListView && ((AbsListView) view).getAdapter() != null) {
            found.add((AbsListView) view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                lists(((ViewGroup) view).getChildAt(i), found);
            }
        }
    }
}
