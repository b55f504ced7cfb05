/*
 * Tracks the phone's cellular call state from Android telephony broadcasts and reports each change
 * to native code through onCellularCallStateChanged, together with whether the tracked call is
 * incoming, outgoing or one of several overlapping calls. The constructor seeds the state from
 * TelephonyManager, and the two receivers handed out by the getters then read and write the same
 * fields. The outgoing-call receiver records the dialed number while idle so that the next OFFHOOK
 * broadcast can report it as outgoing. Once a second call appears, mWaitForIdle holds the MULTIPLE
 * label until the phone returns to idle.
 */
package com.dortatra.wcl.sdk.platform;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.PhoneNumberUtils;
import android.telephony.TelephonyManager;

import com.dortatra.wcl.COMLib;
import com.dortatra.wcl.ReportManagerAPI;

public class CellularCallManager
{

	/**
	 * These values equal TelephonyManager's CALL_STATE_IDLE, CALL_STATE_RINGING and
	 * CALL_STATE_OFFHOOK (0, 1, 2), which the ringing test in mCellularCallReceiver relies on when
	 * it compares a converted state with CALL_STATE_RINGING.
	 */
	public static final int CELLULAR_CALL_STATE_IDLE = 0;
	public static final int CELLULAR_CALL_STATE_RINGING = 1;
	public static final int CELLULAR_CALL_STATE_OFFHOOK = 2;
	
	/**
	 * Call kind passed to the native callback; MULTIPLE is sent when a second call overlaps the
	 * first, and again for the idle report that ends that sequence.
	 */
	public static final int CELLULAR_CALL_INCOMING = 0;
	public static final int CELLULAR_CALL_OUTGOING = 1;
	public static final int CELLULAR_CALL_MULTIPLE = 2;

	/**
	 * Number of the tracked call; it is null when no number is known or once calls overlap.
	 */
	private String mActiveNumber = null;
	private boolean mActiveIncoming = false;
	private int mState = CELLULAR_CALL_STATE_IDLE;
	/**
	 * Set when a second call is detected and cleared only by the transition to IDLE; while it is
	 * set, further extra calls are not reported.
	 */
	private boolean mWaitForIdle = false;

	/**
	 * Reading the current call state lets a call already in progress be handled as such by the
	 * first broadcast; no number is known at this point, so mActiveNumber stays null.
	 */
	public CellularCallManager()
	{
		TelephonyManager telephonyManager = (TelephonyManager)(COMLib.getContext()).getSystemService(Context.TELEPHONY_SERVICE); 
		int callState = telephonyManager.getCallState();
		switch (callState)
		{
			case TelephonyManager.CALL_STATE_RINGING:
				mState = CELLULAR_CALL_STATE_RINGING;
				break;
			case TelephonyManager.CALL_STATE_OFFHOOK:
				mState = CELLULAR_CALL_STATE_OFFHOOK;
				break;
			default:
				mState = CELLULAR_CALL_STATE_IDLE;
				break;
		}
	}

	/**
	 * Each call passes the new state, the call kind and PhoneNumberUtils.extractNetworkPortion of
	 * the stored number.
	 */
	private native void onCellularCallStateChanged(int state, int activeCall, String activeNumber);

	private final BroadcastReceiver mOutgoingCellularCallReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent) 
		{
			// Snapshot of the state before this broadcast; every branch below is chosen from it.
			int currState = mState;
			String number = intent.getStringExtra(Intent.EXTRA_PHONE_NUMBER);
			ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_INFO, "CellularCallManager", 
				"enter state | mState=" + mState + ", activeNumber=" + mActiveNumber + 
				", activeIncoming=" + mActiveIncoming+ ", waitForIdle=" + mWaitForIdle); 
			ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_INFO, "CellularCallManager", 
				"outgoing call | number=" + number);
			switch (currState)
			{
				// Only the number is recorded; mState stays IDLE, so the OFFHOOK broadcast that
				// follows reports this number as OUTGOING.
				case CELLULAR_CALL_STATE_IDLE:
					mActiveNumber = number;
					mActiveIncoming = false;
					break;

				// Example: while off-hook on a call to A, dialing A again returns without any
				// change, but dialing B reports MULTIPLE once and sets mWaitForIdle. The early
				// return also skips the leave log.
				case CELLULAR_CALL_STATE_OFFHOOK:
					// a new outgoing number while already off-hook means multiple calls
					if (!mWaitForIdle && (mActiveNumber==null || !mActiveNumber.equals(number)))
					{
						mWaitForIdle = true;
						mActiveNumber = null;
						mActiveIncoming = false;
						onCellularCallStateChanged(CELLULAR_CALL_STATE_OFFHOOK, CELLULAR_CALL_MULTIPLE, PhoneNumberUtils.extractNetworkPortion(mActiveNumber));
					}
					else
						return;
					break;
			
				// Dialing while a call is ringing counts as two calls, so the state moves straight
				// to OFFHOOK.
				case CELLULAR_CALL_STATE_RINGING:
					mWaitForIdle = true;
					mActiveNumber = null;
					mActiveIncoming = false;
					onCellularCallStateChanged(CELLULAR_CALL_STATE_OFFHOOK, CELLULAR_CALL_MULTIPLE, PhoneNumberUtils.extractNetworkPortion(mActiveNumber));
					mState = CELLULAR_CALL_STATE_OFFHOOK;
					break;

				
				default:
					ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_INFO, "CellularCallManager", 
						"unexpected state | mState=" + mState); 
					break;
			}
			ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_INFO, "CellularCallManager", 
				"leave state | mState=" + mState + ", activeNumber=" + mActiveNumber + 
				", activeIncoming=" + mActiveIncoming+ ", waitForIdle=" + mWaitForIdle); 
		}
	};

	/**
	 * Null or unrecognised strings yield -1, which reaches the default branch of the state switch
	 * and returns without changing anything.
	 */
	private static int convert(String state)
	{
		int ret = -1;
		if (state!=null)
		{
			if (state.equals(TelephonyManager.EXTRA_STATE_IDLE))
				ret = CELLULAR_CALL_STATE_IDLE;
			else if (state.equals(TelephonyManager.EXTRA_STATE_RINGING))
				ret = CELLULAR_CALL_STATE_RINGING;
			else if (state.equals(TelephonyManager.EXTRA_STATE_OFFHOOK))
				ret = CELLULAR_CALL_STATE_OFFHOOK;
		}
		return ret;
	}

	
	private final BroadcastReceiver mCellularCallReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent) 
		{
			int currState = mState;
			int state = convert(intent.getStringExtra(TelephonyManager.EXTRA_STATE));
			// The incoming number is read only for RINGING; every other state stores null.
			String incomingNumber = (state == TelephonyManager.CALL_STATE_RINGING) ? 
				intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER) : null;
			
			ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_INFO, "CellularCallManager", 
				"enter state | mState=" + mState + ", activeNumber=" + mActiveNumber + 
				", activeIncoming=" + mActiveIncoming + ", waitForIdle=" + mWaitForIdle); 
			ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_INFO, "CellularCallManager", 
				"call state changed | state=" + state + 
				", incomingNumber=" + incomingNumber);

			// A number saved by the outgoing receiver is kept only if OFFHOOK follows; a dial
			// broadcast followed by IDLE or RINGING discards it.
			if (currState == CELLULAR_CALL_STATE_IDLE && mActiveNumber!=null && 
				state != CELLULAR_CALL_STATE_OFFHOOK)
			{
				// If there happens to be a leftover, clear the saved number.
				mActiveNumber = null;
			}

			switch (state)
			{
				case CELLULAR_CALL_STATE_RINGING:
					switch (currState)
					{
						// Idle to ringing starts a new incoming call with the ringing number.
						case CELLULAR_CALL_STATE_IDLE:
							mActiveIncoming = true;
							mActiveNumber = incomingNumber;
							onCellularCallStateChanged(state, CELLULAR_CALL_INCOMING, PhoneNumberUtils.extractNetworkPortion(mActiveNumber));
							mState = state;
							break;

						// A different number while already ringing is reported as the old call
						// going idle, then the new one ringing; mState stays RINGING. Example: A
						// rings, then B rings, giving IDLE for A and RINGING for B.
						case CELLULAR_CALL_STATE_RINGING:
							if(mActiveNumber==null ? incomingNumber==null : mActiveNumber.equals(incomingNumber))
							{
								// ringing on the same number
								return;
							}
							onCellularCallStateChanged(CELLULAR_CALL_STATE_IDLE, CELLULAR_CALL_INCOMING, PhoneNumberUtils.extractNetworkPortion(mActiveNumber));
							mActiveNumber = incomingNumber;
							mActiveIncoming = true;
							onCellularCallStateChanged(CELLULAR_CALL_STATE_RINGING, CELLULAR_CALL_INCOMING, PhoneNumberUtils.extractNetworkPortion(mActiveNumber));
							break;
		
						// A call ringing while another is off-hook (call waiting) is reported once
						// as MULTIPLE.
						case CELLULAR_CALL_STATE_OFFHOOK:
							if (!mWaitForIdle)
							{
								mWaitForIdle = true;
								mActiveNumber = null;
								mActiveIncoming = false;
								onCellularCallStateChanged(state, CELLULAR_CALL_MULTIPLE, PhoneNumberUtils.extractNetworkPortion(mActiveNumber));
							}
							else
								return;
							break;
						default:
							ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_INFO, "CellularCallManager", 
								"unexpected state | mState=" + mState); 
							return;
					}
					break;

				case CELLULAR_CALL_STATE_OFFHOOK:
					switch (currState)
					{
						// Reports the number saved by the outgoing receiver, which is null if no
						// dial broadcast preceded this state.
						case CELLULAR_CALL_STATE_IDLE:
							onCellularCallStateChanged(state, CELLULAR_CALL_OUTGOING, 
								PhoneNumberUtils.extractNetworkPortion(mActiveNumber));
							mState = state;
							break;

						// A ringing call was answered, so the same incoming number is reported as
						// off-hook.
						case CELLULAR_CALL_STATE_RINGING:
							onCellularCallStateChanged(state, CELLULAR_CALL_INCOMING, PhoneNumberUtils.extractNetworkPortion(mActiveNumber));
							mState = state;
							break;

						case CELLULAR_CALL_STATE_OFFHOOK:
							break;

						default:
							ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_INFO, "CellularCallManager", 
								"unexpected state | mState=" + mState); 
							return;
					}
					break;

				case CELLULAR_CALL_STATE_IDLE:
					if (currState != CELLULAR_CALL_STATE_IDLE)
					{
						// Example: RINGING, OFFHOOK, IDLE reports INCOMING at every step; if a
						// second call arrived in between, the IDLE report is MULTIPLE with a null
						// number. All fields are then reset for the next call.
						int activeCall = !mWaitForIdle ? 
							(mActiveIncoming ? CELLULAR_CALL_INCOMING : CELLULAR_CALL_OUTGOING) :
							CELLULAR_CALL_MULTIPLE;
						onCellularCallStateChanged(state, activeCall, PhoneNumberUtils.extractNetworkPortion(mActiveNumber));
						mWaitForIdle = false;
						mActiveNumber = null;
						mActiveIncoming = false;
						mState = state;
					}
					else
						return;
					break;

				default:
					ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_INFO, "CellularCallManager", 
						"unexpected state | state=" + intent.getStringExtra(TelephonyManager.EXTRA_STATE)); 
					return;
			}
			ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_INFO, "CellularCallManager", 
				"leave state | mState=" + mState + ", activeNumber=" + mActiveNumber + 
				", activeIncoming=" + mActiveIncoming + ", waitForIdle=" + mWaitForIdle); 
		}
	};
	
	/**
	 * The same instance is returned on every call, so registering and unregistering use the same
	 * object.
	 */
	public BroadcastReceiver getCellularCallReceiver()
	{
		return mCellularCallReceiver;
	}
	
	public BroadcastReceiver getOutgoingCellularCallReceiver()
	{
		return mOutgoingCellularCallReceiver;
	}
}
