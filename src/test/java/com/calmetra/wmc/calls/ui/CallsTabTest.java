package com.calmetra.wmc.calls.ui;

import static com.calmetra.wmc.calls.CallsTestSupport.ANNA;
import static com.calmetra.wmc.calls.CallsTestSupport.BRUNO;
import static com.calmetra.wmc.calls.CallsTestSupport.engineCall;
import static com.calmetra.wmc.calls.CallsTestSupport.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.Fragment;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.dortatra.wcl.Call;
import com.dortatra.wcl.stub.Network;
import com.calmetra.wmc.TabNavActivity;
import com.calmetra.wmc.calls.CallsTestSupport;
import com.calmetra.wmc.calls.ui.dialer.CallsDialerFragment;
import com.calmetra.wmc.recent.RecentEntryCall;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import it.fastweb.tryllo.R;

/**
 * The Calls tab of the home screen: its call log page shows the engine's calls, and its dialer
 * starts a call to the number typed.
 */
@RunWith(RobolectricTestRunner.class)
public class CallsTabTest {

    private TabNavActivity mActivity;

    @Before
    public void setUp() {
        CallsTestSupport.freshRegisteredEngine();
        Network.peerCapabilities(ANNA, "RCSEENABLED", "RCSIM", "IPCALL");
        // A missed call from Bruno
        Network.incomingCall(BRUNO, false);
        settle();
        Network.peerEndsCall(BRUNO);
        settle();

        mActivity = Robolectric.buildActivity(TabNavActivity.class).setup().get();
        settle();
        mActivity.findViewById(R.id.tab_host).findViewWithTag("Calls").performClick();
        settle();
    }

    private CallsPagerFragment callsTab() {
        CallsPagerFragment tab = (CallsPagerFragment) mActivity.getSupportFragmentManager().findFragmentByTag("Calls");
        assertNotNull(tab);
        return tab;
    }

    private <T extends Fragment> T page(Class<T> kind, int index) {
        for (Fragment fragment : callsTab().getChildFragmentManager().getFragments()) {
            if (kind.isInstance(fragment) && fragment.getArguments().getInt("it.fastweb.tryllo.intent.extra.INDEX", -1) == index) {
                return kind.cast(fragment);
            }
        }
        throw new AssertionError("no page " + index);
    }

    /** The job: the Calls tab opens on the call log, which holds the engine's missed call. */
    @Test
    public void callsTabShowsTheEnginesCallLog() {
        assertEquals(CallsPagerFragment.PAGE_CALL_LOG, callsTab().getViewPager().getCurrentItem());
        CallsLogFragment log = page(CallsLogFragment.class, CallsPagerFragment.PAGE_CALL_LOG);
        ListAdapter rows = ((ListView) log.getView().findViewById(R.id.calllog_list)).getAdapter();
        RecentEntryCall row = (RecentEntryCall) rows.getItem(0);
        assertEquals(BRUNO, row.getCallEntry().getPeer().getUsername());
        assertTrue(row.getCallEntry().isMissed());
    }

    /** The job: a number typed on the dialer is called with the call button. */
    @Test
    public void dialerCallsTypedNumber() {
        callsTab().switchToDialer(ANNA);
        settle();
        assertEquals(CallsPagerFragment.PAGE_DIALER, callsTab().getViewPager().getCurrentItem());
        CallsDialerFragment dialer = page(CallsDialerFragment.class, CallsPagerFragment.PAGE_DIALER);
        dialer.getView().findViewById(R.id.bt_call).performClick();
        settle();
        Call call = engineCall(ANNA);
        assertNotNull(call);
        assertFalse(call.getIncoming());
    }
}
