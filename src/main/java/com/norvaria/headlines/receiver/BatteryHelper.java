/*
 * Shares one battery-and-screen state holder across the app. Adding the first observer registers a
 * broadcast receiver for battery changes and for the app's own screen on/off broadcast, and
 * removing the last observer unregisters it. Each battery broadcast overwrites a single mutable
 * BatteryStatus. While the screen is considered on, the receiver saves plug type, level and status
 * to BatteryPrefs and then passes that same object to every observer. Screen broadcasts only flip
 * the flag, so a screen-on broadcast resends the latest battery status, while updates that arrive
 * with the screen off are kept in memory but neither saved nor sent.
 */
package com.norvaria.headlines.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

import com.norvaria.headlines.prefs.BatteryPrefs;

import java.util.Observable;
import java.util.Observer;

public class BatteryHelper extends Observable {

	private static BatteryHelper instance;

	private static final Object LOCK = new Object();

	private BatteryReceiver receiver;
	private Context context;
	private BatteryStatus status;
	private BatteryPrefs settings;
	private boolean screenOn;

	/**
	 * The application context is kept so the long-lived singleton holds no shorter-lived context.
	 * The status starts as not plugged, unknown and level 70, so an observer that reads it before
	 * the first broadcast still sees defined values.
	 */
	private BatteryHelper(Context context) {
		screenOn = true;
		receiver = new BatteryReceiver();
		status = new BatteryStatus();
		this.context = context.getApplicationContext();
		settings = BatteryPrefs.getInstance(this.context);

		// init default value
		status.plugType = 0;
		status.status = BatteryManager.BATTERY_STATUS_UNKNOWN;
		status.level = 70;
	}

	/**
	 * Only the first caller's context builds the instance; contexts passed later are ignored.
	 */
	public static BatteryHelper getInstance(Context context) {
		synchronized (LOCK) {
			if (instance == null) {
				instance = new BatteryHelper(context);

			}

			return instance;
		}
	}

	@Override
	public void addObserver(Observer observer) {
		super.addObserver(observer);
		// Registers only when going from no receiver to one. Battery changes are a sticky
		// broadcast, so registering delivers the current reading right away.
		if (countObservers() > 0 && !receiver.isRegistered()) {
			receiver.register(context);
		}
	}

	@Override
	public synchronized void deleteObserver(Observer observer) {
		super.deleteObserver(observer);
		// Unregisters only once no observers remain.
		if (countObservers() == 0 && receiver.isRegistered()) {
			receiver.unregister(context);
		}
	}

	private class BatteryReceiver extends BroadcastReceiver {

		private boolean registered;

		public BatteryReceiver() {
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
				filter.addAction(Intent.ACTION_BATTERY_CHANGED);
				filter.addAction(ScreenStateHelper.SCREEN_ON_OFF_ACTION);

				context.registerReceiver(this, filter);
				registered = true;
			}
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			if (ScreenStateHelper.SCREEN_ON_OFF_ACTION.equals(intent.getAction())) {
				// The extra is keyed by the action string itself, and a missing extra counts as
				// screen on.
				screenOn = intent.getBooleanExtra(ScreenStateHelper.SCREEN_ON_OFF_ACTION, true);
			} else {
				status.plugType = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0);
				status.status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_UNKNOWN);
				// Missing extras fall back to the same defaults the constructor sets.
				status.level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 70);
			}

			if (screenOn) {
				// Observable sends nothing unless setChanged runs before notifyObservers.
				setChanged();
				settings.putInt("PLUGGED_STATUS", status.plugType);
				settings.putInt("BATTERY_LEVEL", status.level);
				settings.putInt("BATTERY_STATUS", status.status);

				// Observers receive the shared status object, which the next broadcast overwrites
				// in place.
				notifyObservers(status);
			}
		}
	}

	public static class BatteryStatus {

		public int status;
		public int plugType;
		public int level;

		@Override
		public String toString() {
			// The level is left out of this text.
			return "status:" + status + ", plugType:" + plugType;
		}
	}
}
