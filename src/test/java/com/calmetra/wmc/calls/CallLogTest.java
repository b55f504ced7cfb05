package com.calmetra.wmc.calls;

import static com.calmetra.wmc.calls.CallsTestSupport.ANNA;
import static com.calmetra.wmc.calls.CallsTestSupport.BRUNO;
import static com.calmetra.wmc.calls.CallsTestSupport.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.FragmentActivity;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.dortatra.wcl.HistoryDefinitions;
import com.dortatra.wcl.URI;
import com.dortatra.wcl.stub.Network;
import com.calmetra.wmc.BaseActivity;
import com.calmetra.wmc.calls.ui.CallsLogFragment;
import com.calmetra.wmc.recent.RecentEntryCall;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import it.fastweb.tryllo.R;

/**
 * The call log pages of the Calls tab show the calls the engine's history holds.
 */
@RunWith(RobolectricTestRunner.class)
public class CallLogTest {

    @Before
    public void setUp() {
        CallsTestSupport.freshRegisteredEngine();
        // One answered call and one missed call
        Network.incomingCall(ANNA, false);
        settle();
        CallsManager.getInstance().answerCall(new URI(ANNA));
        settle();
        Network.peerEndsCall(ANNA);
        settle();
        Network.incomingCall(BRUNO, false);
        settle();
        Network.peerEndsCall(BRUNO);
        settle();
    }

    /** An activity of the app to host the page. */
    public static class Host extends BaseActivity {
    }

    private static ListAdapter showLog(HistoryDefinitions.CallsFilter filter) {
        FragmentActivity activity = Robolectric.buildActivity(Host.class).setup().get();
        CallsLogFragment fragment = CallsLogFragment.newInstance(filter, 1);
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        settle();
        return ((ListView) fragment.getView().findViewById(R.id.calllog_list)).getAdapter();
    }

    /** The job: the missed calls page lists the missed call only. */
    @Test
    public void missedCallsPageListsMissedCall() {
        ListAdapter adapter = showLog(HistoryDefinitions.CallsFilter.MISSED);
        RecentEntryCall row = (RecentEntryCall) adapter.getItem(0);
        assertTrue(row.getCallEntry().isMissed());
        assertEquals(BRUNO, row.getCallEntry().getPeer().getUsername());
        for (int i = 1; i < adapter.getCount(); i++) {
            assertTrue(!(adapter.getItem(i) instanceof RecentEntryCall));
        }
    }

    /** The call log page lists every call, newest first. */
    @Test
    public void callLogListsAllCalls() {
        ListAdapter adapter = showLog(HistoryDefinitions.CallsFilter.TERMINATED);
        assertEquals(BRUNO, ((RecentEntryCall) adapter.getItem(0)).getCallEntry().getPeer().getUsername());
        assertEquals(ANNA, ((RecentEntryCall) adapter.getItem(1)).getCallEntry().getPeer().getUsername());
    }
}
