package com.norvaria.headlines.utils;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

/**
 * The Google account of the phone, with which a forgotten lock password can be reset.
 */
public class AccountHelper {

    /** The app that shows the account's sign-in check; the lock screen lets it through. */
    public static final String accountPackage = "com.google.android.gms";

    /** The first Google account on the phone, or null. */
    public static Account getAccount(Context context) {
        try {
            Account[] accounts = AccountManager.get(context).getAccountsByType("com.google");
            return accounts.length > 0 ? accounts[0] : null;
        } catch (SecurityException e) {
            return null;
        }
    }
}
