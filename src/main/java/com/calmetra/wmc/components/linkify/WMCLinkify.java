/*
 * Collects matches of the platform's web, email and phone patterns, in that order, into one list
 * of non-overlapping spans, then puts a ClickableSpan on each of them in a spannable form of the
 * text. When two matches overlap, the longer one stays, and on equal length the earlier one wins.
 * Each click asks the optional action first. If the action declines, the link opens through a
 * URLSpan whose scheme is chosen by the link type.
 */
package com.calmetra.wmc.components.linkify;

import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.text.util.Linkify;
import android.util.Patterns;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Makes the links of a text view clickable (web addresses, e-mail addresses, phone numbers,
 * chosen by the android.text.util.Linkify mask bits); a click goes first to the action, which may
 * handle it, and otherwise opens the link as usual.
 */
public class WMCLinkify {

    /**
     * Not instantiable; the class has only static methods.
     */
    private WMCLinkify() {
    }

    /**
     * @param text   the text view
     * @param mask   Linkify.WEB_URLS, EMAIL_ADDRESSES, PHONE_NUMBERS (ALL for all)
     * @param action gets each click first (null: links open as usual)
     * @return true when a link was found
     */
    public static boolean addLinks(TextView text, int mask, final IWMCLinkifyAction action) {
        CharSequence content = text.getText();
        // Empty or null text leaves the view unchanged and reports no links.
        if (content == null || content.length() == 0) {
            return false;
        }
        List<LinkSpec> links = new ArrayList<>();
        if ((mask & Linkify.WEB_URLS) != 0) {
            gather(links, content, Patterns.WEB_URL, Linkify.WEB_URLS);
        }
        if ((mask & Linkify.EMAIL_ADDRESSES) != 0) {
            gather(links, content, Patterns.EMAIL_ADDRESS, Linkify.EMAIL_ADDRESSES);
        }
        if ((mask & Linkify.PHONE_NUMBERS) != 0) {
            gather(links, content, Patterns.PHONE, Linkify.PHONE_NUMBERS);
        }
        if (links.isEmpty()) {
            return false;
        }
        // Spannable text gets its spans in place; other text is copied into a SpannableString.
        Spannable spannable = content instanceof Spannable ? (Spannable) content : new SpannableString(content);
        for (final LinkSpec link : links) {
            final String url = link.url;
            final int type = link.linkType;
            spannable.setSpan(new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    // A null action, or one that returns false, lets the link open as usual.
                    if (action == null || !action.onLinkActionClick(url, type)) {
                        new URLSpan(target(url, type)).onClick(widget);
                    }
                }
            }, link.start, link.end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        text.setText(spannable);
        // Without LinkMovementMethod, taps would not reach the spans.
        text.setMovementMethod(LinkMovementMethod.getInstance());
        return true;
    }

    private static void gather(List<LinkSpec> links, CharSequence content, Pattern pattern, int type) {
        Matcher matcher = pattern.matcher(content);
        while (matcher.find()) {
            int start = matcher.start();
            int end = matcher.end();
            // Phone matches shorter than 5 characters, such as "1234", are skipped.
            if (type == Linkify.PHONE_NUMBERS && end - start < 5) {
                continue;
            }
            boolean overlaps = false;
            List<LinkSpec> shorter = new ArrayList<>();
            for (LinkSpec other : links) {
                if (start < other.end && end > other.start) {
                    // A new match at 5..25 that overlaps a kept one at 0..20 is dropped, since the
                    // kept one is just as long.
                    if (other.end - other.start >= end - start) {
                        overlaps = true;
                        break;
                    }
                    // Shorter overlapping links are removed only if no kept link beats the new
                    // match.
                    shorter.add(other);
                }
            }
            if (!overlaps) {
                links.removeAll(shorter);
                LinkSpec link = new LinkSpec();
                // The matched text as written, formatting included, is what the click handler and
                // target get.
                link.url = matcher.group();
                link.linkType = type;
                link.start = start;
                link.end = end;
                links.add(link);
            }
        }
    }

    private static String target(String url, int type) {
        switch (type) {
            case Linkify.EMAIL_ADDRESSES:
                return "mailto:" + url;
            case Linkify.PHONE_NUMBERS:
                return "tel:" + url;
            default:
                return url.contains("://") ? url : "http://" + url;
        }
    }
}
