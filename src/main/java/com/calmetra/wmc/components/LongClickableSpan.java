/*
 * Clickable text span that subclasses extend with a long-click handler.
 */
package com.calmetra.wmc.components;

import android.text.style.ClickableSpan;
import android.view.View;

public abstract class LongClickableSpan extends ClickableSpan {

    public abstract void onLongClick(View widget);
}
