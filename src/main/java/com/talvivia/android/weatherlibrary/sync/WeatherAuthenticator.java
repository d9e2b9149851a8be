/*
 * Gives the sync framework an authenticator for the weather account type without holding any
 * credentials. WeatherAuthenticatorService builds one instance and returns its binder, and the
 * account framework reaches these overrides through that binder. Editing properties, tokens, token
 * labels, credential updates and feature checks all throw UnsupportedOperationException. Adding an
 * account and confirming credentials return null instead.
 */
package com.talvivia.android.weatherlibrary.sync;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.NetworkErrorException;
import android.content.Context;
import android.os.Bundle;

/**
 * The authenticator of the weather account type. The account has no password or token: the
 * sync framework only needs the type to exist, so every operation is unsupported.
 */
public class WeatherAuthenticator extends AbstractAccountAuthenticator {

    public WeatherAuthenticator(Context context) {
        // The context is only passed to the base class, which builds the binder that getIBinder
        // later returns.
        super(context);
    }

    @Override
    public Bundle editProperties(AccountAuthenticatorResponse response, String accountType) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Bundle addAccount(AccountAuthenticatorResponse response, String accountType, String authTokenType,
                             String[] requiredFeatures, Bundle options) throws NetworkErrorException {
        // Returns null rather than throwing, so a request to add this account type through the
        // account framework ends without a result Bundle.
        return null;
    }

    @Override
    public Bundle confirmCredentials(AccountAuthenticatorResponse response, Account account, Bundle options)
            throws NetworkErrorException {
        return null;
    }

    @Override
    public Bundle getAuthToken(AccountAuthenticatorResponse response, Account account, String authTokenType,
                               Bundle options) throws NetworkErrorException {
        throw new UnsupportedOperationException();
    }

    @Override
    public String getAuthTokenLabel(String authTokenType) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Bundle updateCredentials(AccountAuthenticatorResponse response, Account account, String authTokenType,
                                    Bundle options) throws NetworkErrorException {
        throw new UnsupportedOperationException();
    }

    @Override
    public Bundle hasFeatures(AccountAuthenticatorResponse response, Account account, String[] features)
            throws NetworkErrorException {
        throw new UnsupportedOperationException();
    }
}
