/*
 * Creates the account that the weather sync adapter runs under and sets up its syncing through
 * ContentResolver for that account and AUTHORITY. It can run on every app start: once the account
 * exists, addAccountExplicitly returns false and the whole setup is skipped.
 */
package com.talvivia.android.weatherlibrary.sync;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.Context;
import android.os.Bundle;

/**
 * The account the weather sync adapter runs under. The weather provider, its authenticator and
 * its sync service use the account type and authority given here.
 */
public class AccountSyncHelper {
    public static final String ACCOUNT_TYPE = "com.talvivia.android.weatherlibrary";
    public static final String AUTHORITY = "com.talvivia.android.weatherlibrary.sync.weather";
    public static final String ACCOUNT_NAME = "Weather";

    /**
     * Seconds between two periodic syncs: every 3 hours.
     */
    public static final long SYNC_INTERVAL = 3 * 60 * 60;

    /**
     * Adds the weather account once. A new account is made syncable for the weather authority,
     * syncs on network changes and periodically, and runs a first sync at once.
     */
    public static void setUpSyncAccount(Context context) {
        AccountManager accountManager = AccountManager.get(context);
        Account account = new Account(ACCOUNT_NAME, ACCOUNT_TYPE);
        // False means the account is already there, and with it its sync settings.
        if (accountManager.addAccountExplicitly(account, null, null)) {
            // Syncable 1 lets the sync adapter run for this account and authority.
            ContentResolver.setIsSyncable(account, AUTHORITY, 1);
            ContentResolver.setSyncAutomatically(account, AUTHORITY, true);
            // The period is SYNC_INTERVAL, 10800 seconds; the empty bundle adds no extras to
            // periodic syncs.
            ContentResolver.addPeriodicSync(account, AUTHORITY, Bundle.EMPTY, SYNC_INTERVAL);

            Bundle extras = new Bundle();
            // MANUAL makes the first sync ignore the automatic-sync setting, and EXPEDITED puts it
            // ahead of queued syncs, so it runs now.
            extras.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
            extras.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);
            ContentResolver.requestSync(account, AUTHORITY, extras);
        }
    }
}
