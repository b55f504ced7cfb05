package com.calmetra.wmc.contacts.sync;

import android.accounts.Account;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.SyncResult;
import android.os.Bundle;

import com.dortatra.wcl.ReportManagerAPI;

/**
 * Define a sync adapter for the app.
 * <p>
 * The sync itself only logs the request.
 */
public class ContactSyncAdapter extends AbstractThreadedSyncAdapter {

	/**
	 * Constructor.
	 * 
	 * @param context The context
	 */
	public ContactSyncAdapter(Context context) {
		// true asks the platform to auto-initialize this adapter.
		super(context, true);
		ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, "ContactSyncAdapter",
				"adapter created");
	}

	/*
	 * (non-Javadoc)
	 * @see
	 * android.content.AbstractThreadedSyncAdapter#onPerformSync(android.accounts.Account,
	 * android.os.Bundle, java.lang.String, android.content.ContentProviderClient,
	 * android.content.SyncResult)
	 */
	@Override
	public void onPerformSync(Account account, Bundle extras, String authority,
			ContentProviderClient provider, SyncResult syncResult) {
		// No data is read or written and syncResult is left untouched, so each sync ends without
		// errors.
		ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, "ContactSyncAdapter",
				"Synchronizing contacts called");
	}

}
