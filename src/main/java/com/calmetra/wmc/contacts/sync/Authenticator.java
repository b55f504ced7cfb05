/*
 * Account authenticator for the app's sync account. addAccount accepts one fixed account type and
 * answers with an intent that starts AuthenticatorActivity, passing along the caller's response
 * object so the activity can report back later. Any other account type gets an error bundle with
 * the bad-arguments code instead. The remaining callbacks only log at trace level and return null.
 * The context is kept only to build that intent.
 */
package com.calmetra.wmc.contacts.sync;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.accounts.NetworkErrorException;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.dortatra.wcl.ReportManagerAPI;

/**
 * This class is an implementation of AbstractAccountAuthenticator for
 * adding the application's sync account.
 */
public class Authenticator extends AbstractAccountAuthenticator {

    // @formatter:off
    // The Context of this Authenticator
    private final Context mContext;
    // @formatter:on

    public Authenticator(Context context) {
        // AbstractAccountAuthenticator requires the context in its constructor.
        super(context);
        mContext = context;
        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, "Authenticator",
                "Account authenticator created");
    }

    /**
     * The user has requested to add a new account to the system. For a supported account type we
     * return an intent that launches the activity which adds the account; otherwise an error bundle.
     */
    @Override
    public Bundle addAccount(AccountAuthenticatorResponse response, String accountType,
                             String authTokenType, String[] requiredFeatures, Bundle options) throws NetworkErrorException {
        ReportManagerAPI.log(
                ReportManagerAPI.LogLevel.LL_DEBUG,
                "Authenticator",
                "addAccount: " + "accountType=" + accountType + ", tokenType=" + authTokenType);
        // The constant sits on the left, so a null accountType takes the error branch instead of
        // throwing.
        if (!"it.fastweb.tryllo".equals(accountType)) {
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_ERROR, "Authenticator",
                    "Invalid account type!");
            Bundle result = new Bundle();
            // A bundle holding KEY_ERROR_CODE and KEY_ERROR_MESSAGE makes AccountManager report
            // the request as failed with ERROR_CODE_BAD_ARGUMENTS.
            result.putInt(AccountManager.KEY_ERROR_CODE, AccountManager.ERROR_CODE_BAD_ARGUMENTS);
            result.putString(AccountManager.KEY_ERROR_MESSAGE, "Invalid account type");
            return result;
        }
        final Intent intent = new Intent(mContext, AuthenticatorActivity.class);
        // Handing over the response lets AuthenticatorActivity, an AccountAuthenticatorActivity,
        // deliver its result to the waiting AccountManager call when it finishes.
        intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);
        final Bundle bundle = new Bundle();
        // Returning KEY_INTENT tells AccountManager to launch that activity rather than treat
        // addAccount as complete.
        bundle.putParcelable(AccountManager.KEY_INTENT, intent);
        return bundle;
    }

    /*
     * (non-Javadoc)
     * @see android.accounts.AbstractAccountAuthenticator#confirmCredentials(
     * android.accounts.AccountAuthenticatorResponse, android.accounts.Account, android.os.Bundle)
     */
    @Override
    public Bundle confirmCredentials(AccountAuthenticatorResponse response, Account account,
                                     Bundle options) throws NetworkErrorException {
        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_TRACE, "Authenticator",
                "confirmCredentials");
        // Only logs; no credential check is performed and no bundle is returned.
        return null;
    }

    /*
     * (non-Javadoc)
     * @see android.accounts.AbstractAccountAuthenticator#editProperties(
     * android.accounts.AccountAuthenticatorResponse, java.lang.String)
     */
    @Override
    public Bundle editProperties(AccountAuthenticatorResponse response, String accountType) {
        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_TRACE, "Authenticator", "editProperties");
        return null;
    }

    /*
     * (non-Javadoc)
     * @see android.accounts.AbstractAccountAuthenticator#getAuthToken(
     * android.accounts.AccountAuthenticatorResponse, android.accounts.Account, java.lang.String,
     * android.os.Bundle)
     */
    @Override
    public Bundle getAuthToken(AccountAuthenticatorResponse response, Account account,
                               String authTokenType, Bundle options) throws NetworkErrorException {
        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_TRACE, "Authenticator", "getAuthToken");
        // No token is issued; the call only logs and returns null.
        return null;
    }

    /*
     * (non-Javadoc)
     * @see android.accounts.AbstractAccountAuthenticator#getAuthTokenLabel(java.lang.String)
     */
    @Override
    public String getAuthTokenLabel(String authTokenType) {
        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_TRACE, "Authenticator", "getAuthTokenLabel");
        // Returns null for every token type, so callers get no label.
        return null;
    }

    /*
     * (non-Javadoc)
     * @see android.accounts.AbstractAccountAuthenticator#hasFeatures(
     * android.accounts.AccountAuthenticatorResponse, android.accounts.Account, java.lang.String[])
     */
    @Override
    public Bundle hasFeatures(AccountAuthenticatorResponse response, Account account,
                              String[] features) throws NetworkErrorException {
        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_TRACE, "Authenticator", "hasFeatures");
        return null;
    }

    /*
     * (non-Javadoc)
     * @see android.accounts.AbstractAccountAuthenticator#updateCredentials(
     * android.accounts.AccountAuthenticatorResponse, android.accounts.Account, java.lang.String,
     * android.os.Bundle)
     */
    @Override
    public Bundle updateCredentials(AccountAuthenticatorResponse response, Account account,
                                    String authTokenType, Bundle options) throws NetworkErrorException {
        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_TRACE, "Authenticator",
                "updateCredentials");
        return null;
    }

}
