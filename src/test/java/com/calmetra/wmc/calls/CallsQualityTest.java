package com.calmetra.wmc.calls;

import static com.calmetra.wmc.calls.CallsTestSupport.ANNA;
import static com.calmetra.wmc.calls.CallsTestSupport.settle;
import static org.junit.Assert.assertEquals;

import com.dortatra.wcl.CallDefinitions;
import com.dortatra.wcl.URI;
import com.dortatra.wcl.stub.Network;
import com.calmetra.wmc.calls.cb.ICallsQuality;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/**
 * Call quality: the network's measure of the call in progress reaches the call screen as a score
 * and its label.
 */
@RunWith(RobolectricTestRunner.class)
public class CallsQualityTest {

    private final List<String> mLabels = new ArrayList<>();
    private final List<CallDefinitions.MeanOpinionScore> mScores = new ArrayList<>();

    @Before
    public void setUp() {
        CallsTestSupport.freshRegisteredEngine();
        Network.incomingCall(ANNA, false);
        settle();
        CallsManager.getInstance().answerCall(new URI(ANNA));
        settle();
        CallsQualityManager.getInstance().subscribeCallQualityEvent(new ICallsQuality() {
            @Override
            public void onStrengthChange(CallDefinitions.MeanOpinionScore score, String txt) {
                mScores.add(score);
                mLabels.add(txt);
            }
        });
        mScores.clear();
        mLabels.clear();
    }

    /** The job: the quality the network measures is shown with its label. */
    @Test
    public void measuredQualityIsShown() {
        Network.callQuality(ANNA, CallDefinitions.MeanOpinionScore.MEAN_OPINION_SCORE_POOR,
                CallDefinitions.MeanOpinionScore.MEAN_OPINION_SCORE_UNKNOWN);
        settle();
        assertEquals(CallDefinitions.MeanOpinionScore.MEAN_OPINION_SCORE_POOR, mScores.get(0));
        assertEquals(" POOR", mLabels.get(0));
    }

    /** An unknown score is not shown. */
    @Test
    public void unknownScoreIsDropped() {
        Network.callQuality(ANNA, CallDefinitions.MeanOpinionScore.MEAN_OPINION_SCORE_UNKNOWN,
                CallDefinitions.MeanOpinionScore.MEAN_OPINION_SCORE_UNKNOWN);
        settle();
        assertEquals(0, mScores.size());
    }
}
