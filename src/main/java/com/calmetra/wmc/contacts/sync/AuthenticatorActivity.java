/*
 * After a one-second delay posted from onCreate, adds the sync account explicitly and turns on
 * automatic contacts sync for it. It then reports the account name and type, or an error bundle,
 * as the authenticator result before finishing. Implementing Handler.Callback routes the delayed
 * message to handleMessage on the thread that created the handler.
 */
package com.calmetra.wmc.contacts.sync;

import android.accounts.Account;
import android.accounts.AccountAuthenticatorActivity;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract;

import com.dortatra.wcl.ReportManagerAPI;
import com.calmetra.wmc.utils.Values;

/**
 * Activity which adds the sync account to the account manager after a short delay.
 */
public class AuthenticatorActivity extends AccountAuthenticatorActivity implements Handler.Callback {

    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        // The message is a trigger only: its what value 0 is never checked in handleMessage.
        new Handler(this).sendEmptyMessageDelayed(0, 1000);
    }

    @Override
    public boolean handleMessage(Message message) {
        final Account account = new Account(Values.ACCOUNT_NAME, "it.fastweb.tryllo");
        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, "AccountSyncActivity", "Adding account to account manager...");
        // addAccountExplicitly returns false when the account already exists or cannot be added,
        // which leads to the error branch below.
        boolean res = AccountManager.get(this).addAccountExplicitly(account, Values.ACCOUNT_PASS,
                null);
        if (res) {
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_INFO, "AccountSyncActivity",
                    "Account successfully added");
            // Automatic sync is enabled only for a newly added account.
            ContentResolver.setSyncAutomatically(account, ContactsContract.AUTHORITY, true);

            final Intent intent = new Intent();
            intent.putExtra(AccountManager.KEY_ACCOUNT_NAME, account.name);
            intent.putExtra(AccountManager.KEY_ACCOUNT_TYPE, account.type);
            // AccountAuthenticatorActivity passes this bundle to the response from
            // Authenticator.addAccount when the activity finishes.
            this.setAccountAuthenticatorResult(intent.getExtras());
            this.setResult(RESULT_OK, intent);
        } else {
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_WARN, "AccountSyncActivity",
                    "Failed to add account");
            Bundle result = new Bundle();
            result.putInt(AccountManager.KEY_ERROR_CODE, AccountManager.ERROR_CODE_BAD_REQUEST);
            result.putString(AccountManager.KEY_ERROR_MESSAGE, "Failed to add account");
            this.setAccountAuthenticatorResult(result);
        }

        // Runs in both branches, so the result set above is always delivered.
        finish();
        return true;
    }
}
