package com.calmetra.wmc.calls.cb;

import com.dortatra.wcl.CallDefinitions;

/**
 * Call quality controller result event listener
 */
public interface ICallsQualityController {

    /**
     * Method called when exists a call quality strength change
     *
     * @param s      bars value to show
     * @param result bars max value to show
     * @param text   score text
     * @param score  mean opinion score
     */
    void onStrengthChange(int s, int result, String text, CallDefinitions.MeanOpinionScore score);
}
