package com.norvaria.headlines.utils;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

/**
 * The Google account on the phone, which can confirm the user when the unlock password is
 * forgotten.
 */
public class AccountHelper {
    /** Google Play services, which owns the Google account the recovery flow confirms. */
    public static final String accountPackage = "com.google.android.gms";

    private static final String GOOGLE_ACCOUNT_TYPE = "com.google";

    /** The first Google account on the phone; null when there is none. */
    public static Account getAccount(Context context) {
        Account[] accounts = AccountManager.get(context).getAccountsByType(GOOGLE_ACCOUNT_TYPE);
        if (accounts != null && accounts.length > 0) {
            return accounts[0];
        }
        return null;
    }
}
