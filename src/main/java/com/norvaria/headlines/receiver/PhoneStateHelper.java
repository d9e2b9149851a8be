/*
 * Turns call state into a Boolean that observers can watch: true while a call is ringing or off
 * the hook, false when idle. One PhoneStateListener is attached to TelephonyManager when the first
 * observer arrives and detached with LISTEN_NONE when the last one leaves.
 */
package com.norvaria.headlines.receiver;

import android.content.Context;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import java.util.Observable;
import java.util.Observer;

public class PhoneStateHelper extends Observable {

	private static PhoneStateHelper instance;
	private TelephonyManager telephonyManager;
	private CallStateListener callListener;
	static final Object LOCK = new Object();

	/**
	 * Only the first caller's context is used to build the instance.
	 */
	public static PhoneStateHelper getInstance(Context context) {
		synchronized (LOCK) {
			if (instance == null) {
				instance = new PhoneStateHelper(context);
			}

			return instance;
		}
	}

	private PhoneStateHelper(Context context) {
		// The context is used only to fetch the telephony service and is not stored.
		telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		callListener = new CallStateListener();
	}

	@Override
	public void addObserver(Observer observer) {
		super.addObserver(observer);
		if (countObservers() > 0 && !callListener.isListening()) {
			callListener.startListening(telephonyManager);
		}
	}

	@Override
	public synchronized void deleteObserver(Observer observer) {
		super.deleteObserver(observer);
		if (countObservers() == 0 && callListener.isListening()) {
			callListener.stopListening(telephonyManager);
		}
	}

	class CallStateListener extends PhoneStateListener {

		private boolean listening = false;

		public void startListening(TelephonyManager telephonyManager) {
			telephonyManager.listen(this, LISTEN_CALL_STATE);
			listening = true;
		}

		public void stopListening(TelephonyManager telephonyManager) {
			telephonyManager.listen(this, LISTEN_NONE);
			listening = false;
		}

		public boolean isListening() {
			return listening;
		}

		@Override
		public void onCallStateChanged(int state, String incomingNumber) {
			// setChanged runs for every state, but only the three known states lead to a
			// notification.
			setChanged();
			switch (state) {
			case TelephonyManager.CALL_STATE_IDLE:
				notifyObservers(false);
				break;
			// Ringing and off hook are both reported as being in a call.
			case TelephonyManager.CALL_STATE_OFFHOOK:
			case TelephonyManager.CALL_STATE_RINGING:
				notifyObservers(true);
				break;
			}
		}

	}
}
