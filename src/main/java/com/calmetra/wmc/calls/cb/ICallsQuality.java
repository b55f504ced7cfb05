package com.calmetra.wmc.calls.cb;

import com.dortatra.wcl.CallDefinitions;

/**
 * Call quality result event listener
 */
public interface ICallsQuality {

    /**
     * From CallsQualityManagerImpl, txt is an upper-cased label with a leading space.
     */
    void onStrengthChange(CallDefinitions.MeanOpinionScore score, String txt);
}
