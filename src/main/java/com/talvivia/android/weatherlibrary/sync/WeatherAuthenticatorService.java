/*
 * Binds the account framework to a WeatherAuthenticator that is created once per service instance
 * in onCreate.
 */
package com.talvivia.android.weatherlibrary.sync;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Hands the weather authenticator to the account framework.
 */
public class WeatherAuthenticatorService extends Service {
    private WeatherAuthenticator authenticator;

    @Override
    public void onCreate() {
        authenticator = new WeatherAuthenticator(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Relies on onCreate having set authenticator; the framework always runs onCreate before
        // any onBind.
        return authenticator.getIBinder();
    }
}
