/*
 * A FrameLayout that takes every touch and checks exactly one of a supplied list of compound
 * buttons, based on where the finger is on screen. The first touch builds one hit rectangle per
 * button from its screen location, widened by 60 pixels above and below. Pressing down, or
 * dragging over a rectangle, checks that button and unchecks all the others.
 */
package com.calmetra.wmc.survey;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.CompoundButton;
import android.widget.FrameLayout;

import java.util.ArrayList;

public class SurveyFrameTouchRadio extends FrameLayout {

    /**
     * Cleared after the first touch, so the rectangles are computed once for each view instance.
     */
    private boolean createRects = true;
    private ArrayList<CompoundButton> llRadio;
    private ArrayList<Rect> llRect;

    public SurveyFrameTouchRadio(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public ArrayList<CompoundButton> getLlRadio() {
        return this.llRadio;
    }

    /**
     * This must be called before the first touch, since createRects reads the list.
     */
    public void setRadioList(ArrayList<CompoundButton> answerCompoundButtonList) {
        this.llRadio = answerCompoundButtonList;
    }

    private void createRects() {
        llRect = new ArrayList<Rect>();
        int[] loc = new int[2];
        for (int i = 0; i < llRadio.size(); i++) {
            llRadio.get(i).getLocationOnScreen(loc);
            Rect rect =
                    new Rect(loc[0], loc[1] - 60, (loc[0] + llRadio.get(i).getWidth()), (loc[1] + llRadio.get(i).getHeight() + 60));
            llRect.add(rect);
        }
    }

    @Override
    public boolean onTouchEvent(final MotionEvent event) {
        if (createRects) {
            createRects();
            createRects = false;
        }

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:

                // There is no break here, so where the padded rectangles of neighbouring buttons
                // overlap, the last matching button stays checked.
                for (int i = 0; i < llRect.size(); i++) {
                    if (llRect.get(i).contains((int) event.getRawX(), (int) event.getRawY())) {
                        // unmark others

                        unselectOthers(i);

                    }
                }

                break;

            case MotionEvent.ACTION_MOVE:

                // While dragging, the loop stops at the first match, so in overlaps the earlier
                // button is chosen.
                for (int i = 0; i < llRect.size(); i++) {
                    if (llRect.get(i).contains((int) event.getRawX(), (int) event.getRawY())) {
                        // unmark others

                        unselectOthers(i);
                        break;

                    }
                }
                break;
            case MotionEvent.ACTION_UP:
                break;
            default:
                break;

        }

        // Returning true consumes every event, so this view keeps getting the MOVE events of the
        // gesture.
        return true;
    }

    /**
     * Checks the button at index i and unchecks every other; an out-of-range index unchecks all of
     * them.
     */
    private void unselectOthers(int i) {
        int count = 0;
        for (CompoundButton r : llRadio) {
            if (count == i) {
                r.setChecked(true);
            } else {
                r.setChecked(false);
            }

            count += 1;

        }
    }
}
