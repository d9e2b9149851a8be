/*
 * Tracks whether the screen is on and spreads that state two ways. Observers get a Boolean, and
 * the app receives a broadcast with SCREEN_ON_OFF_ACTION whose Boolean extra, keyed by the same
 * string, holds the state; BatteryHelper listens for that broadcast. The receiver for system
 * screen on/off is registered with the first observer and unregistered with the last one. Because
 * of this, the static screenOn field and the custom broadcast update only while something is
 * observing.
 */
package com.norvaria.headlines.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.util.Observable;
import java.util.Observer;

public class ScreenStateHelper extends Observable {

	private static ScreenStateHelper instance;
	private ScreenReceiver receiver;
	private Context context;
	private static final Object LOCK = new Object();
	/**
	 * A static copy of the latest state that can be read without an instance; it starts as true.
	 */
	public static boolean screenOn = true;
	public static final String SCREEN_ON_OFF_ACTION = "com.norvaria.headlines.action.custome_scrren_on_off";
	private Intent screenIntent;

	private ScreenStateHelper(Context context) {
		receiver = new ScreenReceiver();
		this.context = context.getApplicationContext();
		// One Intent is reused, and each broadcast overwrites its extra.
		screenIntent = new Intent(SCREEN_ON_OFF_ACTION);
	}

	public static ScreenStateHelper getInstance(Context context) {
		synchronized (LOCK) {
			if (instance == null) {
				instance = new ScreenStateHelper(context);
			}

			return instance;
		}
	}

	@Override
	public void addObserver(Observer observer) {
		super.addObserver(observer);
		if (countObservers() > 0 && !receiver.isRegistered()) {
			receiver.register(context);
		}
	}

	@Override
	public synchronized void deleteObserver(Observer observer) {
		super.deleteObserver(observer);
		if (countObservers() == 0 && receiver.isRegistered()) {
			receiver.unregister(context);
		}
	}

	class ScreenReceiver extends BroadcastReceiver {

		private boolean registered;
		
		public ScreenReceiver() {
			registered = false;
		}
		
		public boolean isRegistered() {
			return registered;
		}
		
		public void unregister(Context context) {
			if (context != null) {
				context.unregisterReceiver(this);
				registered = false;
			}
		}
		
		public void register(Context context) {
			if (context != null) {
				IntentFilter filter = new IntentFilter();
				filter.addAction(Intent.ACTION_SCREEN_ON);
				filter.addAction(Intent.ACTION_SCREEN_OFF);
				filter.setPriority(1000);

				context.registerReceiver(this, filter);
				registered = true;
			}
		}
		
		@Override
		public void onReceive(Context context, Intent intent) {
			setChanged();
			// Any action other than screen on, which here means screen off, sets false.
			screenOn = Intent.ACTION_SCREEN_ON.equals(intent.getAction());
			notifyObservers(screenOn);

			screenIntent.putExtra(SCREEN_ON_OFF_ACTION, screenOn);
			// Sent after local observers have already been notified.
			ScreenStateHelper.this.context.sendBroadcast(screenIntent);
		}
	}

}
