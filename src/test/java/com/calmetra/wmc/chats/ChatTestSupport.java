package com.calmetra.wmc.chats;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.calmetra.wmc.dialogs.DialogManager;
import com.dortatra.wcl.Entry;
import com.dortatra.wcl.stub.Engine;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import it.fastweb.tryllo.R;

/** What the chat part's tests share: letting the app settle, reading the engine, picking a dialog option. */
public final class ChatTestSupport {

    private ChatTestSupport() {
    }

    public static void settle() {
        for (int i = 0; i < 4; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        }
    }

    /** The engine's history entries of the given class and type bits, oldest first. */
    public static <T extends Entry> List<T> history(Class<T> kind, int type) {
        List<T> result = new ArrayList<>();
        for (Entry entry : Engine.get().history()) {
            if (kind.isInstance(entry) && (entry.getType() & type) != 0) {
                result.add(kind.cast(entry));
            }
        }
        return result;
    }

    /** Clicks the item titled title of the list dialog dialogId; false when there is none. */
    public static boolean chooseOption(String dialogId, String title) {
        ListView list = (ListView) DialogManager.getDialog(dialogId).getView().findViewById(R.id.list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (hasText(row, title)) {
                list.performItemClick(row, i, i);
                settle();
                return true;
            }
        }
        return false;
    }

    private static boolean hasText(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (hasText(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }
}
