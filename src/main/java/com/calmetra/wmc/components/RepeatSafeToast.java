/*
 * Shows toasts but drops a message that equals the most recently queued one. Each shown message is
 * recorded with its display time in a static list. A Timer removes the entry after that time plus
 * the time of every entry already queued, approximating when the toast queue finishes it. All list
 * access goes through static synchronized methods, so callers and timer threads share one lock.
 */
package com.calmetra.wmc.components;

import android.content.Context;
import android.text.TextUtils;
import android.util.Pair;
import android.widget.Toast;

import com.dortatra.wcl.ReportManagerAPI;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;

public class RepeatSafeToast {

    private static ArrayList<Pair<Object, Integer>> sMessageMap = new ArrayList<>();
    private static synchronized void add(Object msg, int timer) {
        sMessageMap.add(new Pair<>(msg, timer));
    }

    private static synchronized void remove(Object msg) {
        if (!sMessageMap.isEmpty()) {
            Iterator<Pair<Object, Integer>> it = sMessageMap.iterator();
            while (it.hasNext()) {
                Pair<Object, Integer> pair = it.next();
                // Removes every entry equal to the message, not just the first one.
                if (pair.first.equals(msg)) {
                    it.remove();
                }
            }
        }
    }

    private static synchronized boolean contains(Object msg) {
        // Only the newest entry is compared, so a message that matches an older queued entry is
        // shown again.
        return !sMessageMap.isEmpty() && sMessageMap.get(sMessageMap.size() - 1).first.equals(msg);
    }

    private static synchronized int getCurrentQueueDuration() {
        int duration = 0;
        Iterator<Pair<Object, Integer>> it = sMessageMap.iterator();
        while(it.hasNext()) {
            duration += it.next().second;
        }
        return duration;
    }

    public static synchronized void show(Context context, String msg, int duration) {
        if (!TextUtils.isEmpty(msg) && duration >= 0) {
            if (contains(msg)) {
                ReportManagerAPI.debug("RepeatSafeToast", "message already in queue");
            } else {
                // Duration 0 maps to 2400 ms and any positive value to 3900 ms. Example: a short
                // toast on an empty queue gives 2400, and a long one queued behind it gives 3900 +
                // 2400 = 6300.
                int timerDuration = (duration == 0 ? 2400 : 3900) + getCurrentQueueDuration();
                add(msg, (duration == 0 ? 2400 : 3900));
                Toast.makeText(context, msg, duration).show();
                // A new Timer, with its own thread, is created for each shown message.
                Timer t = new Timer();
                t.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        remove(msg);
                    }
                }, timerDuration);
            }
        } else {
            ReportManagerAPI.warn("RepeatSafeToast", "invalid toast params, msg: " + msg + " duration: "+ duration);
        }

    }
}
