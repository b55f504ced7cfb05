/*
 * Turns the two OS power-off broadcasts into a numeric mode for PlatformService.onOSShutdown: 0
 * for the standard shutdown action and 1 for quick-boot power-off, ignoring any other action. The
 * receiver only builds its filter, and the caller registers it using getIntents().
 */
package com.dortatra.wcl.sdk.platform;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

class ShutdownBroadcastReceiver extends BroadcastReceiver {

	/** The following strings describe the shutdown mode that has been used to initiate the shutdown. */
	private static final String ANDROID_INTENT_ACTION_SHUTDOWN = "android.intent.action.ACTION_SHUTDOWN";
	private static final String ANDROID_INTENT_ACTION_QUICKBOOT_POWEROFF = "android.intent.action.QUICKBOOT_POWEROFF";

	private PlatformService service;
	
	/**
	 * Built once in the constructor; every getIntents() call returns this same filter object.
	 */
	private IntentFilter intents;
	
	public ShutdownBroadcastReceiver( PlatformService service, Context context) {
		this.service = service;
		
		intents = new IntentFilter();
		intents.addAction( ANDROID_INTENT_ACTION_SHUTDOWN);
		intents.addAction( ANDROID_INTENT_ACTION_QUICKBOOT_POWEROFF);
	}
	
	@Override
	public void onReceive( Context context, Intent intent) {
		if (intent.getAction().equals( ANDROID_INTENT_ACTION_SHUTDOWN)) {
			// The mode number is the only thing that distinguishes the two actions for the
			// service; the context and intent are not passed on.
			onOSShutdown( context, intent, 0);
		} else if (intent.getAction().equals( ANDROID_INTENT_ACTION_QUICKBOOT_POWEROFF)) {
			onOSShutdown( context, intent, 1);
		}
	}
	
	private void onOSShutdown( Context context, Intent intent, int mode)
	{
		service.onOSShutdown( mode);
	}
	
	public IntentFilter getIntents() {
		return intents;
	}
}
