/*
 * Tablet variant of CallsTab whose constructors all end in the three-argument super constructor;
 * it sets up no view of its own.
 */
package com.calmetra.wmc.calls.ui.tablet;

import android.content.Context;
import android.util.AttributeSet;

import com.calmetra.wmc.calls.ui.CallsTab;

/**
 * Calls tab for tablet.
 */
public class CallsTabletTab extends CallsTab {

    public CallsTabletTab(Context context) {
        this(context, null);
    }

    public CallsTabletTab(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CallsTabletTab(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void initView() {

    }

    @Override
    public void show() {
        // Calling show always throws.
        throw new UnsupportedOperationException("Not supported yet");
    }

}
