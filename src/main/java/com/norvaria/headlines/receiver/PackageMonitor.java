/*
 * Tells observers when apps are installed or removed, through one lazily registered receiver for
 * package added and removed broadcasts. The first addObserver registers the receiver against the
 * application context, and deleting the last observer unregisters it. Each broadcast reaches
 * observers only as a Boolean, true for an install and false otherwise. The package name is not
 * passed on.
 */
package com.norvaria.headlines.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.util.Observable;
import java.util.Observer;

public class PackageMonitor extends Observable {
	private static PackageMonitor instance;
	
	private Context context;
	private PackageReceiver receiver;
	
	private PackageMonitor(Context context) {
		receiver = new PackageReceiver();
		this.context = context.getApplicationContext();
	}
	
	/**
	 * The first caller's context builds the single instance; arguments passed later are not used.
	 */
	public static PackageMonitor getInstance(Context context) {
		if (instance == null) {
			instance = new PackageMonitor(context);
		}
		
		return instance;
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
	
	private class PackageReceiver extends BroadcastReceiver {
		
		private boolean registered;
		
		public PackageReceiver() {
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
				filter.addAction(Intent.ACTION_PACKAGE_ADDED);
				filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
				// Package broadcasts carry a package: data URI, and a filter without this scheme
				// would match none of them.
				filter.addDataScheme("package");
				filter.setPriority(1000);
				
				context.registerReceiver(this, filter);
				registered = true;
			}
		}
		
		@Override
		public void onReceive(Context context, Intent intent) {
			setChanged();
			// Any action other than package added, removal included, yields false.
			boolean isAdd = Intent.ACTION_PACKAGE_ADDED.equals(intent.getAction());
			notifyObservers(isAdd);
		}
	}
}
