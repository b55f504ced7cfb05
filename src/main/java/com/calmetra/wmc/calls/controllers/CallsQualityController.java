/*
 * Turns call-quality events into view updates. resume registers this object with the CallsManager
 * singleton as a call-quality listener and pause removes it, so the two calls are paired to avoid
 * leaving it subscribed. Each onStrengthChange callback hands the mean opinion score to
 * setSignalUI, which maps it to an icon theme attribute and a text colour. Both are then passed to
 * the view with the level text and the score. If no view was given, the update is only logged as a
 * warning.
 */
package com.calmetra.wmc.calls.controllers;

import com.dortatra.wcl.CallDefinitions.MeanOpinionScore;
import com.dortatra.wcl.ReportManagerAPI;
import com.calmetra.wmc.calls.CallsManager;
import com.calmetra.wmc.calls.cb.ICallsQuality;
import com.calmetra.wmc.calls.cb.ICallsQualityController;
import com.calmetra.wmc.utils.CompatibilityUtils;

import it.fastweb.tryllo.R;

public class CallsQualityController implements ICallsQuality {

    /* Class TAG */
    private static String TAG = "CallsQualityController";

    /**
     * The Calls view.
     */
    private ICallsQualityController mView;

    /**
     * Instantiates a new CallsQualityController
     *
     * @param view the view
     */
    public CallsQualityController(ICallsQualityController view) {
        // The view is set only here, so a null view stays null for the life of the controller.
        mView = view;
    }

    /**
     * Subscribes to call quality events.
     */
    public void resume() {
        CallsManager.getInstance().subscribeCallQualityEvent(this);
    }

    /**
     * Unsubscribes from call quality events.
     */
    public void pause() {
        CallsManager.getInstance().unsubscribeCallQualityEvent(this);
    }

    /**
     * Picks exactly one icon attribute and one colour per score and always reaches the view check
     * with both set. A null score would throw a NullPointerException at the switch.
     */
    private void setSignalUI(MeanOpinionScore quality, String levelAsString) {

        int resourceVerticalId;
        int strengthTextColor;

        switch (quality) {
            case MEAN_OPINION_SCORE_UNKNOWN:
                resourceVerticalId = R.attr.iconQualityUnknown;
                strengthTextColor = CompatibilityUtils.getColor(R.color.red_custom);
                break;
            case MEAN_OPINION_SCORE_BAD:
                resourceVerticalId = R.attr.iconQualityBad;
                strengthTextColor = CompatibilityUtils.getColor(R.color.colorAccent);
                break;
            case MEAN_OPINION_SCORE_POOR:
                resourceVerticalId = R.attr.iconQualityPoor;
                strengthTextColor = CompatibilityUtils.getColor(R.color.orange_custom);
                break;
            case MEAN_OPINION_SCORE_FAIR:
                resourceVerticalId = R.attr.iconQualityFair;
                strengthTextColor = CompatibilityUtils.getColor(R.color.yellow_custom);
                break;
            case MEAN_OPINION_SCORE_GOOD:
            // GOOD falls through to EXCELLENT, so both scores show the same good icon and green
            // text.
            case MEAN_OPINION_SCORE_EXCELLENT:
                resourceVerticalId = R.attr.iconQualityGood;
                strengthTextColor = CompatibilityUtils.getColor(R.color.green_custom);
                break;
            // Any score not listed above is shown the same way as BAD.
            default:
                resourceVerticalId = R.attr.iconQualityBad;
                strengthTextColor = CompatibilityUtils.getColor(R.color.colorAccent);
        }

        // With no view the update is dropped and only a warning is logged.
        if (mView != null)
            mView.onStrengthChange(resourceVerticalId, strengthTextColor, levelAsString, quality);
        else
            ReportManagerAPI.warn(TAG, "onUpdateCallFailed | View no longer visible");
    }

    /**
     * Reached through the registration made in resume; the work is done entirely by setSignalUI.
     */
    @Override
    public void onStrengthChange(MeanOpinionScore meanOpinionScore, String levelAsString) {
        setSignalUI(meanOpinionScore, levelAsString);
    }

}
