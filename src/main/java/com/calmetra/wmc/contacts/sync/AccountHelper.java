/*
 * Makes sure one account of the app's account type exists in the system AccountManager.
 * ensureAccountExists creates it on the first call and switches on automatic contacts sync for it.
 * It looks accounts up by type and adds the shared sAccount only when none is found.
 * checkSyncStatus only logs the resulting sync setting.
 */
package com.calmetra.wmc.contacts.sync;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentResolver;

import com.dortatra.wcl.ReportManagerAPI;
import com.calmetra.wmc.WmcApplication;
import com.calmetra.wmc.utils.Values;

/**
 * Helper class to ensure the Contacts account exists on the system.
 */
public abstract class AccountHelper {

    /**
     * Shared account object that is both added and given the sync setting. Its type string must
     * stay the same as the one passed to getAccountsByType, or the existence check would never
     * find it.
     */
    private static Account sAccount = new Account(Values.ACCOUNT_NAME, "it.fastweb.tryllo");

    /**
     * Create the contacts account in case it does not exist already
     *
     * @return true when the account is created
     */
    public static boolean ensureAccountExists() {
        boolean accountCreated = false;
        AccountManager accountManager = AccountManager.get(WmcApplication.getContext());
        Account[] accounts = accountManager.getAccountsByType("it.fastweb.tryllo");
        // Any existing account of this type counts, whatever its name, so a false result does not
        // mean the account is missing.
        if (accounts.length > 0) {
            ReportManagerAPI.debug("AccountHelper", "Account already exists");
        } else {
            // Add account explicitly
            boolean added = accountManager.addAccountExplicitly(sAccount, Values.ACCOUNT_PASS, null);
            if (added) {
                ReportManagerAPI.debug("AccountHelper", "Account created");
                ContentResolver.setSyncAutomatically(sAccount, "com.android.contacts", true);
                checkSyncStatus();
                accountCreated = true;
            } else {
                ReportManagerAPI.warn("AccountHelper", "Account could not be created");
            }
        }
        return accountCreated;
    }

    private static void checkSyncStatus() {
        final boolean enabled = ContentResolver.getSyncAutomatically(sAccount, "com.android.contacts");
        ReportManagerAPI.debug("AccountHelper",
                "checkSyncStatus: enabled? " + enabled);
    }
}
